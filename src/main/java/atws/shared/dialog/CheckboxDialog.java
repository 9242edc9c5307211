package atws.shared.dialog;

public class CheckboxDialog {
}
