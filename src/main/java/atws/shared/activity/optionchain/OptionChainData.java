package atws.shared.activity.optionchain;

public class OptionChainData {
}
