/*
 * Host callbacks: the activity, account management, removing a preference by key, and the timezone
 * summary.
 */
package atws.shared.activity.config;

import android.app.Activity;

public interface ConfigHost {
    Activity getActivity();

    void onAcctMgmt();

    boolean removePreference(String key);

    void setTimezoneSummary(String summary);
}
