/*
 * Fills EditTextPreference fields from application settings and ignores a null preference.
 */
package atws.shared.activity.watchlist;

import android.support.v7.preference.EditTextPreference;

import atws.shared.persistent.ApplicationSettings;

import app.control.Control;

import app.core.StringUtils;

public class PreferenceTextUtils {

    public static void fillDefaultText(EditTextPreference pref) {
        // Only demo builds get a default: the last farm value, passed through
        // StringUtils.maskWords.
        if (pref != null && Control.isDemoBuild()) {
            pref.setText(StringUtils.maskWords(ApplicationSettings.instance.getLastFarm()));
        }
    }

    public static void fillText(EditTextPreference pref) {
        if (pref != null) {
            pref.setText(ApplicationSettings.instance.getServerBuildAndRev());
        }
    }
}
