package atws.shared.activity.wheeleditor;

public class WheelEditorBase {
}
