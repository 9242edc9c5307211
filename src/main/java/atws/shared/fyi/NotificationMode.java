package atws.shared.fyi;

public class NotificationMode {
}
