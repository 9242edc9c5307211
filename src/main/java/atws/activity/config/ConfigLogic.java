/*
 * Wires up the settings-screen preferences that a ConfigHost supplies. Each setup method looks up
 * a preference by key and removes it when session capabilities or app state rule it out; otherwise
 * it seeds the preference from ApplicationSettings and installs a click or change listener.
 * Options the server owns go through CapabilitiesChange.send with a CapabilityRequest, whose
 * onComplete makes the checkbox agree with ApplicationSettings after the reply. The help-dialog
 * factories all build message dialogs on the host's activity. Shared state is limited to
 * confirmDialog, which setupAutoLogoutDelay builds, and pendingLanguageTask, which the language
 * listener sets and cancelPendingTask or a restart clears.
 */
package atws.activity.config;

import app.control.AllowedFeatures;
import app.control.Control;
import app.control.MigrationReporter;
import app.core.AppLog;
import app.order.QuoteCache;

import bulletins.CapabilitiesChange;
import bulletins.SessionParams;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.text.Html;
import android.widget.Toast;

import atws.app.R;
import atws.shared.activity.config.CapabilityRequest;
import atws.shared.activity.config.PreferencesHelper;
import atws.shared.activity.login.LanguageHelper;
import atws.shared.app.BaseClient;
import atws.shared.app.ReadOnlyAccessController;
import atws.shared.app.SocketConnectionWrapper;
import atws.shared.auth.token.TokenAuthController;
import atws.shared.dialogs.SuppressibleDialog2;
import atws.shared.connection.AppFacade;
import atws.shared.connection.Providers;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.BasePersistentStorage;
import atws.shared.persistent.TickColorScheme;
import atws.shared.ui.component.PrivacyModeAware;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.UiUtils;

import com.connection.connect.ConnectionParams;
import com.connection.connect.ServerMode;

import handlers.MessageListener;

import java.security.cert.X509Certificate;

import session.UserRequest;

import text.TextTemplates;

public class ConfigLogic {

    /**
     * Auto logout delay sent to the server when the confirmation dialog is closed.
     */
    private int autoLogoutValue;

    /**
     * Restart dialog shown after a language change. It is kept so that cancelPendingTask can
     * dismiss it, and it goes back to null when the user restarts or the task is cancelled.
     */
    private LanguageHelper.RestartDialog pendingLanguageTask;

    public ConfigLogic(ConfigHost host) {
        this.host = host;
    }

    /**
     * Host used for preference lookups, for removals and for the current activity.
     * setupAccountManagement and setupReconnectSecurity also take a host argument and use that one
     * for their lookups and removals.
     */
    final ConfigHost host;
    public static String autoLogoutDelayKey = "AUTOLOGOUT_DELAY";

    /**
     * Built by setupAutoLogoutDelay, so getConfirmDialog returns null until that method has run.
     * Each call replaces the earlier instance.
     */
    private SuppressibleDialog2 confirmDialog;

    public SuppressibleDialog2 getConfirmDialog() {
        return confirmDialog;
    }

    public int getAutoLogoutValue() {
        return autoLogoutValue;
    }

    /**
     * Casts the AUTO_EXIT entry to ListPreference without a check, so that key must map to a list
     * preference. Only the confirm-dialog action uses it.
     */
    private ListPreference findAutoExitPreference() {
        return (ListPreference) host.findPreference("AUTO_EXIT");
    }

    private static Control getAppState() {
        return Control.getInstance();
    }

    /**
     * Read-only access settings from the app facade; setupDefaultCheckBox seeds the express-login
     * checkbox from them.
     */
    private static ReadOnlyAccessController getSettings() {
        return Providers.getAppFacade().getPreferences();
    }

    /**
     * Removes the auto exit preference.
     */
    public void removeAutoExitPreference(Bundle savedInstanceState) {
        host.removePreference("AUTO_EXIT");
    }

    /**
     * Prepares the dialog confirming a long auto logout delay.
     */
    public void setupAutoLogoutDelay() {
        confirmDialog = new SuppressibleDialog2(host.getActivity(), 32);

        // dismiss/OK action
        Runnable action = new Runnable() {
            @Override
            public void run() {
                findAutoExitPreference().setValue(Integer.toString(autoLogoutValue));
                sendAutoLogoutDelay(autoLogoutValue);
            }
        };
        // The same runnable is both the dismiss action and the OK handler. Either way,
        // autoLogoutValue is written into AUTO_EXIT as a decimal string (for example 30 becomes
        // "30") and then sent to the server. Cancel has no handler of its own.
        confirmDialog.setDismissAction(action);
        confirmDialog.setMessageId(R.string.LONG_AUTOLOGOUT_CONFIRMATION);
        confirmDialog.setPositiveButton(AppResources.getString(R.string.OK), action);
        confirmDialog.setNegativeButton(AppResources.getString(R.string.CANCEL), null);
    }

    /**
     * Sends the delay only when session auth info exists and reports socket drop on inactivity;
     * otherwise the value lives only in the AUTO_EXIT preference. UserRequest.findField turns the
     * number into a request, which is sent without a reply listener.
     */
    private static void sendAutoLogoutDelay(int autoLogoutValue) {
        if (getAppState().stopAuth() != null && getAppState().stopAuth().isSocketDropOnInactivity()) {
            UserRequest request = UserRequest.findField(autoLogoutValue);
            getAppState().sendMessage(request, (MessageListener) null);
        }
    }

    /**
     * Removes SSL status preference or adds an listener on "SSL is On" preference to bring up SSL certification information.
     */
    public void setupSslPreference() {
        AppFacade appFacade = Providers.getAppFacade();
        // The SSL row stays only while isFirstRun() returns true; otherwise it is removed and the
        // method returns early.
        if (!appFacade.isFirstRun()) {
            host.removePreference("USE_SSL_STR");
            return;
        }

        // The stored SSL flag is looked up by the host:port of a production-mode connection built
        // by the app facade.
        ConnectionParams params = appFacade.createConnection(ServerMode.PROD);
        boolean isSslEnabled = ApplicationSettings.instance.isSslEnabledFor(params.getHostPort());

        Preference p = host.findPreference("USE_SSL_STR");
        if (p != null) {
            // The dispatcher's connection wrapper is cast to SocketConnectionWrapper; a null
            // wrapper gives a null certificate, which reads as SSL off.
            SocketConnectionWrapper connection = (SocketConnectionWrapper) Control.getInstance().getDispatcher().getConnectionWrapper();
            X509Certificate certificate = connection == null ? null : connection.getPeerCertificate();
            // SSL shows "On" only when it is enabled for that host:port and a peer certificate
            // exists. For example, if it is enabled but there is no certificate, the title reads
            // "Off" and the row is disabled and not selectable.
            boolean isPeerCertificate = isSslEnabled && certificate != null;
            isSslEnabled = isSslEnabled && isPeerCertificate;
            p.setTitle(AppResources.getString(R.string.SSL) + ": " + AppResources.getString(isSslEnabled ? R.string.On : R.string.Off));
            if (isPeerCertificate) {
                p.setSummary(AppResources.getString(R.string.PRESS_TO_SHOW_CONNECTION_STATUS));
                p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Without a live activity the dialog cannot be shown, so the click is
                        // logged as an alert and reported as not handled.
                        Activity activity = host.getActivity();
                        if (activity == null) {
                            AppLog.logAlert("Config Logic: can't show SSL_CERTIFICATE Dialog due no live Activity.");
                            return false;
                        }
                        activity.showDialog(70);
                        return true;
                    }
                });
            }
            p.setEnabled(isPeerCertificate);
            p.setSelectable(isPeerCertificate);
        }
    }

    /**
     * Displays corresponding FxPrecision CheckBox preference. Adds a listener to notify server on the change
     * as well as updates ApplicationSettings.
     */
    public void setupShowFxPrecision() {
        // The FX precision row stays only when session auth reports isFxPrecision. In that case
        // FxPrecisionListener handles changes and the checkbox starts from the stored setting.
        final CheckBoxPreference fxprCb = (CheckBoxPreference) host.findPreference("SHOW_FX_PRECISION");
        if (fxprCb == null) {
            return;
        }
        if (getAppState().stopAuth().isFxPrecision()) {
            fxprCb.setOnPreferenceChangeListener(new FxPrecisionListener(this, fxprCb));
            fxprCb.setChecked(ApplicationSettings.instance.isShowFxPrecision());
        } else {
            host.removePreference("SHOW_FX_PRECISION");
        }
    }

    public void setupFxPreciseOrders() {
        // The precise-orders row is removed unless the session supports both FX precision and FX
        // precise orders. It is also removed whenever the app facade reports isVisible().
        if (!getAppState().stopAuth().isFxPrecision() ||
                !getAppState().stopAuth().isFxPreciseOrders() ||
                Providers.getAppFacade().isVisible()) {

            host.removePreference("ALLOW_FX_PRECISE_ORDERS");
            return;
        }

        final CheckBoxPreference fxPreciseOrdersPreference = (CheckBoxPreference) host.findPreference("ALLOW_FX_PRECISE_ORDERS");
        if (fxPreciseOrdersPreference == null) {
            return;
        }
        fxPreciseOrdersPreference.setChecked(ApplicationSettings.instance.isAllowFxPreciseOrders());

        // While FX precision display is off, precise orders are greyed out and not selectable;
        // FxPrecisionListener turns the row back on when precision is switched on.
        if (!ApplicationSettings.instance.isShowFxPrecision()) {
            fxPreciseOrdersPreference.setEnabled(false);
            fxPreciseOrdersPreference.setSelectable(false);
        }
        fxPreciseOrdersPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                final SessionParams params = new SessionParams();
                // The new value goes out as capability "pfxo", and cached order rules are cleared
                // on every change before the request is sent.
                final Boolean value = (Boolean) newValue;
                params.putBoolean("pfxo", value);
                QuoteCache.clearOrderRules();
                CapabilitiesChange.send(params, new CapabilityRequest(params, "setupFxPreciseOrders") {
                    @Override
                    protected void onComplete() {
                        // After the reply, if the checkbox disagrees with ApplicationSettings it
                        // is set back to the stored value, and order rules are cleared again
                        // because the effective setting changed.
                        if (fxPreciseOrdersPreference.isChecked() != ApplicationSettings.instance.isAllowFxPreciseOrders()) {
                            fxPreciseOrdersPreference.setChecked(ApplicationSettings.instance.isAllowFxPreciseOrders());
                            QuoteCache.clearOrderRules();
                        }
                    }

                    @Override
                    protected Activity getActivity() {
                        return host.getActivity();
                    }
                });
                // Returning true lets the checkbox show the new value at once; onComplete corrects
                // it if the server's outcome differs.
                return true;
            }
        });
    }

    /**
     * Add an action "Reset Suppressed Messages" to suppressed messages preference.
     * If pressed - will call
     * <ul>
     * <li> ApplicationSettings.setPnlInfoSeen (false);
     * <li> ApplicationSettings.setBaseCurrencyIntroSeen (false);
     * <li> Control.clearHalted.
     * <li> BasePersistentStorage.resetSession.
     * </ul>
     */
    public void setupSuppressedMessages() {
        Preference resetSuppressedPreference = host.findPreference("SUPPRESSED_MESSAGES");
        if (resetSuppressedPreference != null) {
            resetSuppressedPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Resets the PnL-info and base-currency intro flags, the halted state and the
                    // persistent session, then confirms with a toast. It returns false, so the
                    // click is not reported as handled.
                    ApplicationSettings.instance.setPnlInfoSeen(false);
                    ApplicationSettings.instance.setBaseCurrencyIntroSeen(false);
                    getAppState().clearHalted();
                    BasePersistentStorage.resetSession();
                    Toast.makeText(host.getActivity(), AppResources.getString(R.string.MSG_RESET), Toast.LENGTH_SHORT).show();
                    return false;
                }
            });
        }
    }

    /**
     * Adds the "Account Management" preference event handler.
     */
    public void setupAccountManagement(final ConfigHost host) {
        // Uses the host argument, not the field. The row is removed when it is missing or when
        // isFirstRun() is false.
        Preference acctMgmtPreference = host.findPreference("LAUNCH_ACCOUNT_MANAGEMENT");
        if (acctMgmtPreference == null || !Providers.getAppFacade().isFirstRun()) {
            host.removePreference("LAUNCH_ACCOUNT_MANAGEMENT");
        } else {
            acctMgmtPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                // Time of the last accepted click, kept per listener. It starts at 0, so the first
                // click always passes.
                private long lastClickTime;

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    long currTimeMillis = System.currentTimeMillis();
                    // Ignores clicks within 3000 ms of the last accepted one. For example, after
                    // an accepted click at 10000, a click at 12000 fails (10000 < 9000 is false),
                    // while one at 13500 passes (10000 < 10500).
                    if (lastClickTime < currTimeMillis - 3000) {
                        lastClickTime = currTimeMillis;
                        host.onAcctMgmt();
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Add the "Authorize to Reconnect" event handler.
     */
    public void setupReconnectSecurity(final ConfigHost host) {
        Preference preference = host.findPreference("RECONNECT_SECURITY");
        // The row is shown only when it exists, token auth is enabled, the session is ready and
        // the user is not an applicant. Because the checks short-circuit, stopAuth() is consulted
        // only if all the earlier checks pass.
        boolean canDisplayPreference = preference != null && TokenAuthController.isTokenAuthEnabled() && BaseClient.isSessionReady() && !getAppState().stopAuth().isApplicant();

        if (!canDisplayPreference) {
            host.removePreference("RECONNECT_SECURITY");
            return;
        }
        // The summary shows the current method: FINGERPRINT when authentication is possible and
        // native fingerprint is ready, PIN_PATTERN when only authentication is possible, and NONE
        // otherwise.
        preference.setSummary(TokenAuthController.canAuthenticate() ? TokenAuthController.isNativeFingerprintReady() ? R.string.FINGERPRINT : R.string.PIN_PATTERN : R.string.NONE);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the dialog through the activity of the field host, not the host argument
                // used for the lookup.
                ConfigLogic.this.host.getActivity().showDialog(129);
                return true;
            }
        });
    }

    /**
     * Setups language preference.
     */
    public void setupLanguagePreference(final ListPreference langPreference, final Context context) {
        // Fills the list through LanguageHelper. The language code it returns is ignored here; the
        // listener calls it again to get the code after a change.
        LanguageHelper.setupLanguagePreference(langPreference);

        // Add an action for this item as we need to handle language change mode.
        langPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String val = (String) newValue;
                AppLog.warn("LANG selected " + val);

                // The new language is stored first, so the second setupLanguagePreference call
                // returns the new code that the restart dialog needs.
                ApplicationSettings.instance.setLanguage(val);
                String languageCode = LanguageHelper.setupLanguagePreference(langPreference);

                // onRestart closes its own dialog and clears the field, so cancelPendingTask has
                // nothing left to dismiss.
                pendingLanguageTask = new LanguageHelper.RestartDialog(context, languageCode) {
                    @Override
                    public void onRestart() {
                        dismissDialog();
                        pendingLanguageTask = null;
                    }
                };

                pendingLanguageTask.showDialog();

                //Tell the system not to change the visible state of this preference yet.
                return false;
            }
        });
    }

    public void setupThemePreference(final ListPreference themePreference) {
        // Entries and values pair by position: the light theme goes with UiUtils.zeroText at index
        // 0, and the dark theme with oneText at index 1.
        themePreference.setEntries(new String[] {
                AppResources.getString(R.string.LIGHT_THEME),
                AppResources.getString(R.string.DARK_THEME) });
        themePreference.setEntryValues(new String[] {
                UiUtils.zeroText, UiUtils.oneText});
        // The stored theme string is parsed straight into a list index. A value that is not an
        // integer makes Integer.valueOf throw NumberFormatException.
        themePreference.setValueIndex(Integer.valueOf(ApplicationSettings.instance.getTheme()));
        themePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String val = (String) newValue;
                // Steps run in order: store the theme, send it through applyTheme, move the list
                // selection, then recreate the activity so the theme takes effect. It returns
                // false because the selection was already set by hand.
                ApplicationSettings.instance.setTheme(val);
                applyTheme(val, host.getActivity());
                themePreference.setValueIndex(Integer.valueOf(val));
                host.getActivity().recreate();
                return false;
            }
        });
    }

    public void setupTickColorPreference(final ListPreference tickPreference) {
        tickPreference.setSummary(ApplicationSettings.instance.isInverseTickColors() ? TickColorScheme.INVERSE.getTickColorsSchema() : TickColorScheme.REGULAR.getTickColorsSchema());
        final TickColorScheme selected = ApplicationSettings.instance.getTickColorsSchema();

        TickColorScheme[] tickColorSchemas = TickColorScheme.values();

        // Titles come from getTickColorsSchema and values from getLabel, both in
        // TickColorScheme.values() order, so list positions match what tickColorIndex returns.
        String[] titlesArray = new String[tickColorSchemas.length];
        String[] valuesArray = new String[tickColorSchemas.length];

        tickPreference.setSummary(selected.getTickColorsSchema());

        for (int i = 0; i < titlesArray.length; i++) {
            titlesArray[i] = tickColorSchemas[i].getTickColorsSchema();
            valuesArray[i] = tickColorSchemas[i].getLabel();
        }

        tickPreference.setEntries(titlesArray);
        tickPreference.setEntryValues(valuesArray);

        tickPreference.setValueIndex(tickColorIndex(selected));

        tickPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String choice = (String) newValue;
                // The chosen label is mapped back with fromLabel. An unknown label is logged and
                // the stored scheme is left unchanged. In every case false is returned, because
                // the selection and summary are updated by hand.
                TickColorScheme schema = TickColorScheme.fromLabel(choice);
                if (schema != null) {
                    ApplicationSettings.instance.setTickColorsSchema(schema);
                    tickPreference.setValueIndex(tickColorIndex(schema));
                    tickPreference.setSummary(schema.getTickColorsSchema());
                } else {
                    AppLog.logAlert("Configuration error. Unknown value for ticks color schema: " + choice);
                }
                return false;
            }
        });
    }

    /**
     * Linear search over values() that returns the position of the scheme, for example 1 for the
     * second constant, or 0 when nothing matches.
     */
    private int tickColorIndex(TickColorScheme selected) {
        TickColorScheme[] tickColorSchemas = TickColorScheme.values();
        for (int i = 0; i < tickColorSchemas.length; i++) {
            if (selected == tickColorSchemas[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Static, so it can run without a ConfigLogic instance. It sends the logon type code for the
     * theme as capability "ct", and its onComplete does nothing after the reply.
     */
    public static void applyTheme(String val, final Activity activity) {
        SessionParams params = new SessionParams();
        params.putString("ct", BaseClient.getLogonTypeCode(val));
        CapabilitiesChange.send(params, new CapabilityRequest(params, "setupThemePreference", false) {
            @Override
            protected Activity getActivity() {
                return activity;
            }

            @Override
            protected void onComplete() {
            }
        });
    }

    public void setupBackButtonPreference(final ListPreference backButtonPreference, final Context context) {
        // Display labels pair with the values "false" and "true": index 1 ("true") means back
        // shows the sidebar, and index 0 exits the application.
        String[] values = new String[] {
                AppResources.getString(R.string.EXIT_APPLICATION),
                AppResources.getString(R.string.SHOW_SIDEBAR)};
        String[] entries = new String[] {
                Boolean.toString(false), Boolean.toString(true)};

        backButtonPreference.setEntries(values);
        backButtonPreference.setEntryValues(entries);
        backButtonPreference.setSummary(AppResources.getString(R.string.BACK_BUTTON_CONFIG_SUMMARY));
        int valueIndex = ApplicationSettings.instance.isShowMenuBack() ? 1 : 0;
        backButtonPreference.setValueIndex(valueIndex);

        backButtonPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Rejects and logs any value that is not a String, leaving the setting as it was.
                if (!(newValue instanceof String)) {
                    AppLog.logAlert("Show menu on back press unexpected value!:" + newValue);
                    return false;
                }

                String newStr = (String) newValue;
                // Only a match with "true" under AppLog.equalsString gives index 1; for example,
                // "false" gives index 0 and setShowMenuBack(false). The method returns false
                // because the selection is set by hand.
                int index = AppLog.equalsString(newStr, Boolean.toString(true)) ? 1 : 0;

                ApplicationSettings.instance.setShowMenuBack(index != 0);
                backButtonPreference.setValueIndex(index);

                AppLog.warn("show menu on back press " + ApplicationSettings.instance.isShowMenuBack());
                return false;
            }
        });
    }

    /**
     * Does nothing when no language restart dialog is pending.
     */
    public void cancelPendingTask() {
        if (pendingLanguageTask != null) {
            pendingLanguageTask.dismissDialog();
            pendingLanguageTask = null;
        }
    }

    public Dialog createPnlOpenPositionHelpDialog() {
        return createHelpDialog(R.string.PNL_INCLUDE_OPEN_POSITION_HELP);
    }

    public Dialog createShowFxPrecisionHelpDialog() {
        return createHelpDialog(R.string.SHOW_FX_PRECISION_DESCRIPTION);
    }

    public Dialog createSyncColumnsHelpDialog() {
        return createHelpDialog(R.string.SYNC_COLUMNS_LAYOUT_DESCRIPTION);
    }

    public Dialog createPnlIncludeHelpDialog() {
        return createHelpDialog(R.string.PNL_INCLUDE_OPEN_POSITION_HELP);
    }

    public Dialog createFxPreciseOrdersHelpDialog() {
        return createHelpDialog(R.string.ALLOW_FX_PRECISE_ORDERS_DESCRIPTION);
    }

    public Dialog createExtendedLogHelpDialog() {
        return createHelpDialog(R.string.EXTENDED_LOG_DESCRIPTION);
    }

    public Dialog createDebugModeHelpDialog() {
        return createHelpDialog(R.string.DEBUG_MODE_DESCRIPTION);
    }

    public Dialog createRollingTimeZoneHelpDialog() {
        return createHelpDialog(R.string.ROLLING_TIME_ZONE_TIP);
    }

    public Dialog createSimplifiedUiHelpDialog() {
        return createHelpDialog(R.string.SIMPLIFIED_USER_INTERFACE_HELP);
    }

    public Dialog createTradeButtonHelpDialog() {
        return createHelpDialog(R.string.TRADE_BUTTON_SELL_BUY_HELP);
    }

    /**
     * The auth-token help dialog comes from TokenAuthController instead of createHelpDialog.
     */
    public Dialog createAuthTokenDialog() {
        return TokenAuthController.createAccessHelpDialog(host.getActivity());
    }

    public Dialog createAutoReconnectHelpDialog() {
        return createHelpDialog(R.string.AUTO_RECONNECT_HELP);
    }

    public Dialog createTickColorInfoDialog() {
        return createHelpDialog(R.string.TICK_COLOR_SCHEMA_INFO);
    }

    public Dialog createPrivacyModeTooltipDialog() {
        return createHelpDialog(R.string.PRIVACY_MODE_SETTING_TOOLTIP_);
    }

    /**
     * Every help factory goes through here: a message dialog on the host's activity with the given
     * string resource and a null runnable as its action.
     */
    private Dialog createHelpDialog(int msgId) {
        return UiUtils.createMessageDialog(host.getActivity(), msgId, (Runnable) null);
    }

    public void setupVersionPreference() {
        Preference versionPreference = host.findPreference("VERSION");
        if (versionPreference != null) {
            // Demo builds replace the title with the rendered company-name template. The summary
            // always shows the stored version after the "Using version" text.
            if (Control.isDemoBuild()) {
                versionPreference.setTitle(TextTemplates.render("${companyName}"));
            }
            // format and add "Using version" text
            versionPreference.setSummary(AppResources.getString(R.string.USING_VERSION) + " " + ApplicationSettings.instance.getVersion() + UiUtils.getEmptyString());
        }
    }

    /**
     * Returns the express-login checkbox, or null when it is absent. It mirrors the read-only
     * setting and is disabled when the session already has read-only access.
     */
    public CheckBoxPreference setupDefaultCheckBox() {
        CheckBoxPreference defaultCheckBox = (CheckBoxPreference) host.findPreference(PreferencesHelper.EXPRESS_LOGIN_KEY);
        if (defaultCheckBox != null) {
            defaultCheckBox.setChecked(getSettings().isReadOnlyEnabled());
            defaultCheckBox.setEnabled(!getAppState().stopAuth().isReadOnlyAccess());
        }
        return defaultCheckBox;
    }

    public void setupTimezonePreference() {
        Preference preference = host.findPreference("TIMEZONE_SELECT");
        if (preference != null) {
            // When the row exists, a migration report is made and a click opens activity dialog
            // 109. The summary refresh below runs either way, since updateTimezoneSummary does its
            // own lookup.
            MigrationReporter.getInstance().reportMigration(null);
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    host.getActivity().showDialog(109);
                    return false;
                }
            });
        }
        updateTimezoneSummary();
    }

    private void updateTimezoneSummary() {
        Preference timezonePreference = host.findPreference("TIMEZONE_SELECT");
        if (timezonePreference != null) {
            // The summary shows the daily PnL reset text, then a second line saying a change needs
            // a restart.
            timezonePreference.setSummary(UiUtils.getDailyPnlResetText((Context) host.getActivity(), false) + "\n" + AppResources.getString(R.string.CHANGE_REQ_RESTART));
        }
    }

    public void setupComboPositionsPreference() {
        final CheckBoxPreference comboPositionsCbPreference = (CheckBoxPreference) host.findPreference("COMBO_POSITIONS_ENABLED");
        if (comboPositionsCbPreference == null) {
            return;
        }
        // Starts from the stored setting. A change sends capability "c" with the new boolean and
        // returns true, so the box flips at once; onComplete does nothing.
        comboPositionsCbPreference.setChecked(ApplicationSettings.instance.isComboPositionsEnabled());
        comboPositionsCbPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final SessionParams params = new SessionParams();
                params.putBoolean("c", (Boolean) newValue);
                CapabilitiesChange.send(params, new CapabilityRequest(params, "setupComboPosEnable") {
                    @Override
                    protected Activity getActivity() {
                        return host.getActivity();
                    }

                    @Override
                    protected void onComplete() {
                    }
                });
                return true;
            }
        });
    }

    /**
     * Displays corresponding CheckBox preference. Adds a listener to notify server on the change
     * as well as updates ApplicationSettings.
     */
    public void setupBaseCurrencyPreference() {
        final CheckBoxPreference baseCurrencyPreference = (CheckBoxPreference) host.findPreference("SHOW_POSITION_VALUE_IN_BASE_CURRENCY");
        if (baseCurrencyPreference == null) {
            return;
        }
        // Shown only when session auth allows base-currency position values; otherwise the row is
        // removed.
        if (getAppState().stopAuth().isBaseCurrencyPositionValuesShown()) {
            baseCurrencyPreference.setSummary(Html.fromHtml(AppResources.getString(R.string.SHOW_POSITION_VALUE_IN_BASE_CURRENCY_SUMMARY)));
            baseCurrencyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final Boolean value = (Boolean) newValue;
                    SessionParams params = new SessionParams();
                    // true sends "ipv"="b" and false sends "c". The row stays unselectable until
                    // onComplete runs.
                    params.putString("ipv", value ? "b" : "c");
                    baseCurrencyPreference.setSelectable(false); // await for callback to make preference selectable again
                    CapabilitiesChange.send(params, new CapabilityRequest(params, "setupShowPositionValuesInBaseCurrency") {
                        @Override
                        protected Activity getActivity() {
                            return host.getActivity();
                        }

                        @Override
                        protected void onComplete() {
                            // After the reply the checkbox follows ApplicationSettings and becomes
                            // selectable again. The account summary is then marked not stale and
                            // requested anew.
                            if (baseCurrencyPreference.isChecked() != ApplicationSettings.instance.isShowPositionValueInBaseCurrency()) {
                                baseCurrencyPreference.setChecked(ApplicationSettings.instance.isShowPositionValueInBaseCurrency());
                            }
                            baseCurrencyPreference.setSelectable(true);
                            Control.getInstance().setAccountSummaryStale(false);
                            Control.getInstance().requestAccountSummary();
                        }
                    });
                    // Returning false leaves the checkbox as it was; only onComplete changes it,
                    // from the stored setting.
                    return false;
                }
            });
        } else {
            host.removePreference("SHOW_POSITION_VALUE_IN_BASE_CURRENCY");
        }
    }

    public void setupPrivacyModePreference() {
        final CheckBoxPreference privacyModePreference = (CheckBoxPreference) host.findPreference("PRIVACY_MODE");
        if (privacyModePreference == null) {
            return;
        }
        // The row stays only when the privacy-mode feature flag is enabled, with true passed to
        // isEnabled.
        if (AllowedFeatures.privacyModeFlag.isEnabled(true)) {
            privacyModePreference.setChecked(ApplicationSettings.instance.isPrivacyMode());
            privacyModePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The stored flag is inverted rather than read from newValue. The new value is
                    // passed to the activity when it is PrivacyModeAware, and then
                    // PrivacyModeTextView.sendBroadcast runs with the activity.
                    ApplicationSettings.instance.setPrivacyMode(!ApplicationSettings.instance.isPrivacyMode());
                    Activity activity = host.getActivity();
                    if (activity instanceof PrivacyModeAware) {
                        ((PrivacyModeAware) activity).privacyMode(ApplicationSettings.instance.isPrivacyMode());
                    }
                    PrivacyModeTextView.sendBroadcast(host.getActivity());
                    return true;
                }
            });
        } else {
            host.removePreference("PRIVACY_MODE");
        }
    }
}
