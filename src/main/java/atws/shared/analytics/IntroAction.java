package atws.shared.analytics;

/**
 * The action of an intro notification, shown in its FYI row.
 */
public interface IntroAction extends IntroDetails {
}
