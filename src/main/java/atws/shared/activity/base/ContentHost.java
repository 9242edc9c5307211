package atws.shared.activity.base;

/**
 * Marks an activity whose content is hosted with the navigation menu attached.
 */
public interface ContentHost {
}
