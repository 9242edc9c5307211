package atws.shared.activity.optionchain;

public interface OptionChainListener {
}
