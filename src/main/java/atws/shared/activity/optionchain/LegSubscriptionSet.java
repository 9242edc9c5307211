package atws.shared.activity.optionchain;

public class LegSubscriptionSet {
}
