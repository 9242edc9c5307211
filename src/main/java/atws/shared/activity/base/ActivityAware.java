package atws.shared.activity.base;

import android.app.Activity;

/**
 * Told when an activity is attached to or detached from it.
 */
public interface ActivityAware {
    void attachActivity(Activity activity);

    void detachActivity(Activity activity);
}
