package atws.activity.menu;

/**
 * Notified before the user navigates away from the activity via the navigation menu.
 */

public interface NavigateAwayListener {

    /**
     * Called by navigation menu before user navigates away from activity.
     * @param runnable action that performs the navigation.
     */
    void navigateAway(Runnable runnable);
}
