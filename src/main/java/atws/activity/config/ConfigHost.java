package atws.activity.config;

import android.support.v7.preference.Preference;

/**
 * Host that owns the configuration preferences.
 */
public interface ConfigHost extends atws.shared.activity.config.ConfigHost {

    /**
     * Returns null when no preference has the key, so callers check the result before using it.
     */
    Preference findPreference(CharSequence key);
}
