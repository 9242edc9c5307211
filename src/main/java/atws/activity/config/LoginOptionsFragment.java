/*
 * Extends the production login options with development and push settings: it re-stores several
 * booleans, inflates R.xml.login_options, then shows, hides or removes entries by rollout, push,
 * demo and telemetry flags. Listeners update summaries, forward telemetry changes to the order
 * holder, open key recovery, or reject changes outright. Stopping the fragment shuts down the
 * platform and releases core resources.
 */
package atws.activity.config;

import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.widget.Toast;

import app.core.AppLog;
import core.CoreHelper;

import atws.activity.base.ActivityBootstrap;
import atws.activity.ibkey.enableuser.IbKeyRecoveryActivity;
import atws.app.R;
import atws.app.Platform;
import atws.push.PushRegistrationManager;
import atws.shared.app.BaseClient;
import atws.shared.app.DeviceInfo;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.util.UiUtils;

import app.control.Control;

public class LoginOptionsFragment extends ProdLoginOptionsFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The parent's preferences are added first, so the entries from login_options come after
        // them.
        super.onCreatePreferences(savedInstanceState, rootKey);
        // re-store boolean preference values to ApplicationSettings.instance
        ApplicationSettings.instance.setResetQuotes(ApplicationSettings.instance.isResetQuotes());
        ApplicationSettings.instance.setPublicNetwork(ApplicationSettings.instance.isPublicNetwork());
        ApplicationSettings.instance.setAqaMode(ApplicationSettings.instance.isAqaMode());
        ApplicationSettings.instance.setIbKeyQaMode(ApplicationSettings.instance.isIbKeyQaMode());
        ApplicationSettings.instance.setUseNsSecureConnect(ApplicationSettings.instance.isUseNsSecureConnect());
        ApplicationSettings.instance.setRaltaRaDebugInNotificationBar(ApplicationSettings.instance.isRaltaRaDebugInNotificationBar());
        ApplicationSettings.instance.setRaltaRaExtendedLog(ApplicationSettings.instance.isRaltaRaExtendedLog());

        // Later lookups such as findPreference("IB_PUSH_SECTION") are used without null checks, so
        // this XML must contain those keys.
        addPreferencesFromResource(R.xml.login_options);

        // The hot key is bound only while rollout is off; any failure switches rollout on, so
        // later creations skip binding altogether.
        if (!UiUtils.rolloutEnabled) {
            try {
                ActivityBootstrap.bindHotKey(findPreference("INVOKE_DEBUG_KEY"), getActivity());
            } catch (Exception e) {
                UiUtils.rolloutEnabled = true; // default to prevent further unexpected behaviour
                AppLog.logError("PrivateHotKeyManager access error: " + e, e);
            }
        }
        // The push section and each of its entries are shown or hidden by the same single flag.
        boolean raltaRaAllowed = PushRegistrationManager.isRaltaRaAllowed();
        findPreference("IB_PUSH_SECTION").setVisible(raltaRaAllowed);
        EditTextPreference raltaRaServiceFarm = (EditTextPreference) findPreference("IB_PUSH_SERVICE_FARM");
        raltaRaServiceFarm.setVisible(raltaRaAllowed);
        raltaRaServiceFarm.setSummary(ApplicationSettings.instance.getRaltaRaServiceFarm());
        raltaRaServiceFarm.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A null value leaves the summary unchanged but the change is still accepted.
                if (newValue != null) {
                    preference.setSummary(newValue.toString());
                }
                return true;
            }
        });
        findPreference("IB_PUSH_TEST_CIPHER").setVisible(raltaRaAllowed);
        findPreference("IB_PUSH_DEBUG_IN_NOTIFICATION_BAR").setVisible(raltaRaAllowed);
        findPreference("IB_PUSH_EXTENDED_LOG").setVisible(raltaRaAllowed);
        findPreference("USE_NEAREST_SERVER").setVisible(BaseClient.isDemoAllowed());
        findPreference("USE_NS_SECURE_CONNECT").setVisible(BaseClient.isDemoRestricted());
        Preference enableTelemetry = findPreference("ENABLE_TELEMETRY");
        // Only a checkbox entry is wired; the stored state is read from and written back to the
        // order holder, and a non-Boolean value is accepted without being forwarded.
        if (enableTelemetry instanceof CheckBoxPreference) {
            ((CheckBoxPreference) enableTelemetry).setChecked(Control.getInstance().getOrderHolder().isTelemetryEnabled());
            enableTelemetry.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                                                              @Override
                                                              public boolean onPreferenceChange(Preference preference, Object newValue) {
                                                                  if (newValue instanceof Boolean) {
                                                                      Control.getInstance().getOrderHolder().setTelemetryEnabled((Boolean) newValue);
                                                                  }
                                                                  return true;
                                                              }
                                                          }
            );
        }

        // Key entries exist only in demo mode; otherwise the section and both entries are removed.
        if (DeviceInfo.isDemoActive()) {
            applyWhiteLabeledPreference("IB_KEY_QA_MODE", "${keyApp}");
            Preference ibKeyRecovery = findPreference("IB_KEY_RECOVERY");
            applyWhiteLabeledPreference(ibKeyRecovery, "${keyApp}");
            ibKeyRecovery.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The hosting activity is finished before recovery starts, using the
                    // preference's own context, which outlives that finish call.
                    getActivity().finish();
                    IbKeyRecoveryActivity.startIbKeyRecoveryActivity(preference.getContext(), false);
                    return true;
                }
            });
        } else {
            removePreference("IB_KEY_SECTION");
            removePreference("IB_KEY_QA_MODE");
            removePreference("IB_KEY_RECOVERY");
        }

        Preference prefDevBuild = findPreference("DEV_BUILD");
        if (prefDevBuild != null) {
            prefDevBuild.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Toast.makeText(getActivity(), "This option changed by the secret key", Toast.LENGTH_LONG).show();
                    // Returning false rejects every change from the screen; only the toast is
                    // shown.
                    return false;
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, so leaving this screen always stops the platform and releases core
        // resources.
        Platform.stopPlatform();
        CoreHelper.release();
    }
}
