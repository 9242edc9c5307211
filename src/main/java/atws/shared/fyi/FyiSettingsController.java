package atws.shared.fyi;

public class FyiSettingsController {
}
