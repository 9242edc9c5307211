package atws.shared.fyi;

public interface FyiSettingsCallback {
}
