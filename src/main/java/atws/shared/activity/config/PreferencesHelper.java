/*
 * Binds behaviour to preferences found through a ConfigCallbacks screen: resetting suppressed
 * messages, choosing a language with a restart prompt, and showing the version. It holds the one
 * open restart dialog so that cancelLogin can dismiss it from outside.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.Toast;

import app.control.Control;
import app.core.AppLog;

import atws.shared.R;
import atws.shared.activity.login.LanguageHelper;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.BasePersistentStorage;
import atws.shared.localization.AppResources;

public class PreferencesHelper {

    public static String AUTOLOGOUT_DELAY_KEY = "AUTOLOGOUT_DELAY";
    public static String EXPRESS_LOGIN_KEY = "EXPRESS_LOGIN";

    private final ConfigCallbacks settings;
    /**
     * The open restart dialog, or null; it is cleared on restart and by cancelLogin.
     */
    private LanguageHelper.RestartDialog activeLogin;

    private static Control getControl() {
        return Control.getInstance();
    }

    public PreferencesHelper(ConfigCallbacks configFragment) {
        this.settings = configFragment;
    }

    public void bindSuppressedMessages() {
        final Preference suppressed = settings.findPreference("SUPPRESSED_MESSAGES");
        // The preference may be absent from the screen, and then no listener is bound;
        // updateVersionSummary makes the same check.
        if (suppressed != null) {
            suppressed.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    getControl().clearHalted();
                    BasePersistentStorage.resetSession();
                    Toast.makeText(
                            settings.getActivity(),
                            AppResources.getString(R.string.MSG_RESET),
                            Toast.LENGTH_SHORT)
                            .show();
                    // Returning false lets the preference's default click handling continue.
                    return false;
                }
            });
        }
    }

    public void bindLanguagePreference(ListPreference lang, final Context context) {
        LanguageHelper.setupLanguagePreference(lang);
        final ListPreference finalLang = lang;
        lang.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // oldVal holds the newly chosen value, which is saved to ApplicationSettings
                // before setupLanguagePreference runs again; the result of that call is passed to
                // the restart dialog.
                String oldVal = (String) newValue;
                AppLog.warn("LANG selected " + oldVal);
                ApplicationSettings.instance.setLanguage(oldVal);
                final String engValue = LanguageHelper.setupLanguagePreference(finalLang);
                activeLogin = new LanguageHelper.RestartDialog(context, engValue) {
                    @Override
                    public void onRestart() {
                        dismissDialog();
                        // Clearing the field after dismissal keeps a later cancelLogin from
                        // dismissing the same dialog again.
                        activeLogin = null;
                    }
                };
                activeLogin.showDialog();
                // Returning false rejects the change on the ListPreference itself, since the
                // choice is already stored in ApplicationSettings.
                return false;
            }
        });
    }

    public void cancelLogin() {
        if (activeLogin != null) {
            activeLogin.dismissDialog();
            activeLogin = null;
        }
    }

    public void updateVersionSummary() {
        Preference version = settings.findPreference("VERSION");
        if (version != null) {
            version.setSummary(ApplicationSettings.instance.getVersion());
        }
    }
}
