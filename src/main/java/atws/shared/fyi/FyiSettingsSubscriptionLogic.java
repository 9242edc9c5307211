package atws.shared.fyi;

public class FyiSettingsSubscriptionLogic {
}
