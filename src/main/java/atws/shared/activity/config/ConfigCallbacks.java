package atws.shared.activity.config;

import android.app.Activity;
import android.preference.Preference;

/**
 * Settings screen built from preferences, which the preferences helper fills in and which hears
 * back from the settings dialogs.
 */
public interface ConfigCallbacks {
    Activity getActivity();

    Preference findPreference(CharSequence key);

    void setTimezoneSummary(String summary);

    void onAcctMgmt();
}
