package atws.shared.fyi;

/**
 * The tabs of the notification screen.
 */
public enum NotificationMode {
    FYI,
    BULLETIN,
    TWS_PUSH
}
