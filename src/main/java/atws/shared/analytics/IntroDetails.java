package atws.shared.analytics;

/**
 * What an FYI row shows below an intro notification.
 */
public interface IntroDetails extends ExtraViewProvider {
}
