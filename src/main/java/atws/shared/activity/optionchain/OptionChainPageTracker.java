package atws.shared.activity.optionchain;

public class OptionChainPageTracker {
}
