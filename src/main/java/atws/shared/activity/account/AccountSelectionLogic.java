package atws.shared.activity.account;

public class AccountSelectionLogic {
}
