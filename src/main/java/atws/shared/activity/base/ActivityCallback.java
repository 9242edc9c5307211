package atws.shared.activity.base;

import android.app.Activity;

/**
 * Listener of an activity collapse: tells when the collapse may stop and hears when it is done.
 */
public interface ActivityCallback {
    /**
     * @return true when the collapse is done at this activity
     */
    boolean handleDone(Activity activity);

    void onCollapsed(Activity activity, boolean done);
}
