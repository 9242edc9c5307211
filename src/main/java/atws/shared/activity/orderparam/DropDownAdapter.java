package atws.shared.activity.orderparam;

public class DropDownAdapter {
}
