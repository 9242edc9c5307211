/*
 * Builds the configuration preference list from R.xml.configuration, removes entries that the
 * login state or server feature flags do not allow, and wires change and click listeners to
 * persistent storage and other screens. Most per-preference work is delegated to a ConfigLogic
 * created in onCreatePreferences, which calls back through ConfigHost (for example
 * setTimezoneSummary). Express login is handled with three prepared dialogs and a runnable that
 * refreshes the checkbox when a read-only key arrives. onCreateDialog maps numeric dialog ids to
 * dialogs from ConfigLogic or fields here. The checkbox state is resynced on every resume and when
 * the hosting activity asks for it.
 */
package atws.activity.config;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;

import app.core.AppLog;

import atws.activity.base.ActivityMarker;
import atws.activity.base.BaseRootFragment;
import atws.activity.ccpcloud.WatchlistLibraryWebAppActivity;
import atws.activity.ccpcloud.WatchlistLibraryWebAppSubscription;
import atws.activity.storage.WatchlistSyncActivity;
import atws.activity.trades.TradingSettingsActivity;
import atws.app.R;
import atws.app.ClientManager;
import atws.shared.activity.config.PreferencesHelper;
import atws.shared.activity.login.LoginDialogs;
import atws.shared.activity.watchlist.PreferenceTextUtils;
import atws.shared.activity.watchlist.QuotesPageManager;
import atws.shared.app.ReadOnlyAccessController;
import atws.shared.app.SocketConnectionWrapper;
import atws.shared.app.SslCertificateDialog;
import atws.shared.dialogs.SuppressibleDialog2;
import atws.shared.localization.AppResources;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.PersistentStore;
import atws.shared.sso.AssoAuthenticator;
import atws.shared.util.PrivacyModeUtils;
import atws.shared.util.UiUtils;
import app.control.Control;
import app.sso.SsoAction;

import java.security.cert.X509Certificate;

/**
 * Fragment to edit UI configuration preferences.
 */
public class ConfigurationFragment extends BasePreferenceFragment implements ActivityMarker, ConfigHost {

    /**
     * Created in onCreatePreferences; null before that, which is why the lifecycle methods that
     * may run earlier or later check it.
     */
    private ConfigLogic m_logic;
    private PersistentStore m_userPersistentStorage = UserPersistentStorage.getStore();
    /**
     * Prepared only when read-only access is enabled; returned for dialog id 41, while 42 and 43
     * return the next two fields, so these stay null otherwise.
     */
    private SuppressibleDialog2 m_expressLoginEnabledActivation;
    private SuppressibleDialog2 m_expressLoginDisabledActivation;
    private SuppressibleDialog2 m_expressLoginDisable;

    private static ReadOnlyAccessController readOnlyAccessController() {return ClientManager.getInstance().getPreferences();}

    private static Control control() {return Control.getInstance(); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records this fragment class as the last active one when it is created.
        BaseRootFragment.saveLastActiveFragment(getClass());
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        m_logic = new ConfigLogic(this);
        // Called before the XML is inflated, unlike the other ConfigLogic setup calls further
        // down, which need the inflated preferences.
        m_logic.setupAutoLogoutDelay();

        // re-store boolean preference values to ApplicationSettings.instance
        ApplicationSettings.instance.setBeepForTrade(ApplicationSettings.instance.isBeepForTrade());
        ApplicationSettings.instance.setShowHelpHints(ApplicationSettings.instance.isShowHelpHints());
        ApplicationSettings.instance.setFutureRoll(ApplicationSettings.instance.isFutureRoll());
        ApplicationSettings.instance.setSyncColumnsLayout(ApplicationSettings.instance.isSyncColumnsLayout());
        ApplicationSettings.instance.setPnlIncludeOpenPosition(ApplicationSettings.instance.isPnlIncludeOpenPosition());
        ApplicationSettings.instance.setBasicDisplayMode(ApplicationSettings.instance.isBasicDisplayMode());
        ApplicationSettings.instance.setAutoReconnect(ApplicationSettings.instance.isAutoReconnect());
        ApplicationSettings.instance.setShowTradeLaunchpad(ApplicationSettings.instance.isShowTradeLaunchpad());
        ApplicationSettings.instance.setShowPositionValueInBaseCurrency(ApplicationSettings.instance.isShowPositionValueInBaseCurrency());

        // All findPreference and removePreference calls below depend on this inflation; moving
        // them above it would find nothing.
        addPreferencesFromResource(R.xml.configuration);

        // Receives the saved state, which onSaveInstanceState fills with the auto logout value
        // under AUTOLOGOUT_DELAY_KEY.
        m_logic.removeAutoExitPreference(savedInstanceState);

        // In background mode the email entry is removed; otherwise its summary shows the stored
        // address when one is set.
        if (ClientManager.getInstance().isBackground()) {
            removePreference("EMAIL");
        } else {
            final Preference email = findPreference("EMAIL");
            final String emailText = ApplicationSettings.instance.getEmail();
            if (AppLog.isNotEmpty(emailText)) {
                email.setSummary(emailText);
            }
            email.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference unused, Object newValue) {
                    // Returning false when the new value equals the shown summary rejects the
                    // change, so re-entering the same address is not stored again; a different
                    // value updates the summary and is accepted.
                    if (!AppLog.isEqual(newValue, email.getSummary())) {
                        email.setSummary(newValue.toString());
                        return true;
                    }
                    return false;
                }
            });
        }
        // SAVE_USERNAME stays only on first run or in background mode; any other start removes it.
        if (!ClientManager.getInstance().isFirstRun() && !ClientManager.getInstance().isBackground()) {
            removePreference("SAVE_USERNAME");
        }
        // The open-position PnL option needs a logged-in session, so it is dropped when logged
        // out.
        if (!ClientManager.getInstance().isLoggedIn()) {
            removePreference("PNL_INCLUDE_OPEN_POSITION");
        }

        m_logic.setupSuppressedMessages();
        m_logic.setupTimezonePreference();
        // Must run after ConfigLogic exists, because it calls m_logic.setupDefaultCheckBox and the
        // read-only key runnable uses m_logic too.
        setupExpressLoginPreference();
        setupCloudPreference();
        PreferenceTextUtils.fillDefaultText((EditTextPreference) findPreference("LAST_FARM"));
        PreferenceTextUtils.fillText((EditTextPreference) findPreference("SERVER_BUILD_AND_REV"));
        m_logic.setupSslPreference();
        setupLanguagePreference();
        setupThemePreference();
        setupInvertedTickColorsPreference();
        setupBackBehaviorPreference();
        m_logic.setupShowFxPrecision();
        m_logic.setupFxPreciseOrders();
        m_logic.setupAccountManagement(this);
        m_logic.setupReconnectSecurity(this);
        m_logic.setupVersionPreference();
        m_logic.setupComboPositionsPreference();
        setupShowConsolidatedExchange();
        setupShowTradeLaunchpad();
        m_logic.setupBaseCurrencyPreference();
        // Privacy mode setup is the last step; onAcctMgmt later checks privacy mode before opening
        // account management.
        m_logic.setupPrivacyModePreference();
    }

    // also called from ConfigurationActivity
    public void syncRequiredPreference() {
        // Guarded because onResume and ConfigurationActivity can call this before
        // onCreatePreferences has built m_logic.
        if (m_logic != null) {
            m_logic.setupReconnectSecurity(this);
            m_logic.setupDefaultCheckBox();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        syncRequiredPreference();
    }

    @Override
    public void onAcctMgmt() {
        Activity activity = getActivity();
        // With privacy mode on, dialog 157 is shown first and its action opens account management;
        // the null check only covers the dialog, since the fragment may be detached.
        if (PrivacyModeUtils.isPrivacyMode(activity)) {
            // show privacy warning dialog before opening account management
            if (activity != null) {
                activity.showDialog(157);
            }
        } else {
            openAccountManagement();
        }
    }

    private void openAccountManagement() {
        // The boolean argument passed with the ACCT_MGMT action is always true from this screen.
        AssoAuthenticator.authenticate(SsoAction.ACCT_MGMT, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (m_logic != null) {
            // Stops any work ConfigLogic still has queued so it does not touch the preferences
            // after the fragment is gone.
            m_logic.cancelPendingTask();
        }
    }

    @Override
    public void scrollToPreference(String key) {
        int prefPos = UiUtils.getPreferenceIndex(getPreferenceScreen(), key);
        // A negative index means the key is not on the screen, in which case nothing scrolls.
        if (prefPos >= 0) {
            getListView().scrollToPosition(prefPos);
        }
    }

    @Override
    public Dialog onCreateDialog(int dialogId, Bundle args) {
        return onCreateDialog(dialogId);
    }

    /**
     * Returns null for ids it does not know or when a case cannot build its dialog, so callers
     * must handle a null result.
     */
    public Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 32:
                dialog = m_logic.getConfirmDialog();
                break;
            case 41:
                dialog = m_expressLoginEnabledActivation;
                break;
            case 42:
                dialog = m_expressLoginDisabledActivation;
                break;
            case 43:
                dialog = m_expressLoginDisable;
                break;
            // Both guards return null: no connection wrapper means the session is already
            // disconnected, and a wrapper without a peer certificate has nothing to show; each
            // case logs a warning.
            case 70: {
                SocketConnectionWrapper connPassword = (SocketConnectionWrapper) control().getDispatcher().getConnectionWrapper();
                if (connPassword == null) {
                    AppLog.warn("can not show SSL_CERTIFICATE dlg - already disconnected");
                    break;
                }
                X509Certificate peerCertificate = connPassword.getPeerCertificate();
                if (peerCertificate == null) {
                    AppLog.warn("can not show SSL_CERTIFICATE dlg - no certificate");
                    break;
                }
                final Activity dialogContext = getActivity();
                // The dialog is built from the live connection's peer certificate each time, so it
                // reflects the current session rather than a cached one.
                dialog = new SslCertificateDialog(dialogContext, null, peerCertificate);
                dialog.setCancelable(true);
                break;
            }
            case 75: {
                dialog = m_logic.createShowFxPrecisionHelpDialog();
                break;
            }
            case 80: {
                dialog = m_logic.createSyncColumnsHelpDialog();
                break;
            }
            case 90: {
                dialog = m_logic.createFxPreciseOrdersHelpDialog();
                break;
            }
            case 92: {
                dialog = m_logic.createPnlIncludeHelpDialog();
                break;
            }
            case 111: {
                dialog = m_logic.createExtendedLogHelpDialog();
                break;
            }
            case 112: {
                dialog = m_logic.createDebugModeHelpDialog();
                break;
            }
            case 114: {
                dialog = m_logic.createRollingTimeZoneHelpDialog();
                break;
            }
            case 118: {
                dialog = m_logic.createSimplifiedUiHelpDialog();
                break;
            }
            case 129: {
                dialog = m_logic.createAuthTokenDialog();
                break;
            }
            case 130: {
                dialog = m_logic.createPnlOpenPositionHelpDialog();
                break;
            }
            case 132: {
                dialog = m_logic.createAutoReconnectHelpDialog();
                break;
            }
            case 136: {
                dialog = m_logic.createTradeButtonHelpDialog();
                break;
            }
            case 109: {
                dialog = UiUtils.createRestartRunnable(this);
                break;
            }
            case 149: {
                dialog = m_logic.createTickColorInfoDialog();
                break;
            }
            case 150: {
                dialog = m_logic.createPrivacyModeTooltipDialog();
                break;
            }
            case 157: {
                // The same private method as the non-privacy path in onAcctMgmt, so confirming the
                // warning leads to the same authentication call.
                Runnable openAction = new Runnable() {
                    @Override
                    public void run() {
                        openAccountManagement();
                    }
                };
                dialog = UiUtils.createPrivacyWarningDialog(getActivity(), openAction);
                break;
            }
            default:
                break;
        }
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (m_logic != null) {
            // Saved so the auto logout value survives recreation; skipped when m_logic was never
            // built.
            outState.putInt(PreferencesHelper.AUTOLOGOUT_DELAY_KEY, m_logic.getAutoLogoutValue());
        }
    }

    /**
     * Given to the retry dialogs as their callback; it can run off the UI thread, so the checkbox
     * refresh is posted to the UI thread.
     */
    private final Runnable m_onReadOnlyKeyArrived = new Runnable() {
        @Override
        public void run() {
            // Only acts while resumed; a paused or detached fragment ignores the arrival, and
            // onResume resyncs the checkbox anyway.
            if (isResumed()) {
                getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                m_logic.setupDefaultCheckBox();
                            }
                        });
            } else {
                AppLog.debug("Read only key arrival ignored since fragment already detached from activity");
            }
        }
    };

    private void setupLanguagePreference() {
        // A disabled language setting removes the entry and skips ConfigLogic setup, since the
        // preference no longer exists.
        if (!ApplicationSettings.instance.isLanguageEnabled()) {
            removePreference("LANGUAGE");
            return;
        }
        ListPreference languagePreference = (ListPreference) findPreference("LANGUAGE");
        m_logic.setupLanguagePreference(languagePreference, getActivity());
    }

    private void setupThemePreference() {
        // THEME stays only when Control.allowCompetition is set; otherwise it is removed.
        if (Control.allowCompetition) {
            ListPreference themePreference = (ListPreference) findPreference("THEME");
            m_logic.setupThemePreference(themePreference);
        } else {
            removePreference("THEME");
        }
    }

    private void setupInvertedTickColorsPreference() {
        if (control().stopAuth().isTickColorsSchemaEnabled()) {
            ListPreference tickColorsPreference = (ListPreference) findPreference("TICK_COLORS_SCHEMA");
            m_logic.setupTickColorPreference(tickColorsPreference);
        } else {
            removePreference("TICK_COLORS_SCHEMA");
        }
    }

    private void setupCloudPreference() {
        // Two flags decide which cloud entries survive: server-side watchlist sync and whether an
        // account code is present.
        boolean isWatchlistSyncEnabled = control().stopAuth().isWatchlistsCloudEnabled();
        boolean hasAtwsWs = control().getAccountCode() != null;

        // With server sync on, the save-to-cloud checkbox is always removed and import opens the
        // web library; legacy import is kept only when an account code exists.
        if (isWatchlistSyncEnabled) {
            removePreference("SAVE_WATCHLISTS_TO_CLOUD");
            findPreference("WATCHLIST_IMPORT_AND_SYNC").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = WatchlistLibraryWebAppActivity.createIntent(getContext(), WatchlistLibraryWebAppSubscription.EntryPoint.FROM_CONFIGURATION, null);
                    intent.putExtra("atws.activity.open.message", AppResources.getString(R.string.WATCHLISTS_SYNC_SEAMLESSLY));
                    startActivity(intent);
                    // Returning false leaves click handling to the listener alone; the preference
                    // itself stores nothing.
                    return false;
                }
            });

            if (hasAtwsWs) {
                findPreference("LEGACY_WATCHLIST_IMPORT").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        startActivity(new Intent(getActivity(), WatchlistSyncActivity.class));
                        return false;
                    }
                });

            } else {
                removePreference("LEGACY_WATCHLIST_IMPORT");
            }

        } else {

            // Without server sync but with an account code, import opens the local sync screen and
            // the checkbox controls cloud saving.
            if (hasAtwsWs) {
                findPreference("WATCHLIST_IMPORT_AND_SYNC").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        startActivity(new Intent(getActivity(), WatchlistSyncActivity.class));
                        return false;
                    }
                });

                CheckBoxPreference syncWLCB = (CheckBoxPreference) findPreference("SAVE_WATCHLISTS_TO_CLOUD");
                syncWLCB.setChecked(m_userPersistentStorage.isSaveWatchlistToCloud());
                syncWLCB.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean syncWatchlistsToCloudNewValue = (Boolean) newValue;
                        m_userPersistentStorage.setSaveWatchlistToCloud(syncWatchlistsToCloudNewValue);
                        // Cloud saving and hiding legacy watchlists are kept in step: checking
                        // sets both true, unchecking sets both false and clears local watchlists.
                        m_userPersistentStorage.setLegacyWatchlistsHidden(syncWatchlistsToCloudNewValue);
                        if (!syncWatchlistsToCloudNewValue) {
                            QuotesPageManager.clearLocalWatchlists(m_userPersistentStorage);
                        }
                        return true;
                    }
                });
            } else {
                removePreference("WATCHLIST_IMPORT_AND_SYNC");
                removePreference("SAVE_WATCHLISTS_TO_CLOUD");
            }

            // LEGACY_WATCHLIST_IMPORT is always removed when server sync is off, whatever the
            // account code.
            removePreference("LEGACY_WATCHLIST_IMPORT");
        }

        final boolean isTradingSettingsEnabled = control().stopAuth().isTradingSettingsEnabled();
        if (isTradingSettingsEnabled) {
            findPreference("TRADING_SETTINGS").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    TradingSettingsActivity.openMainScreen(getActivity());
                    return false;
                }
            });
        } else {
            removePreference("TRADING_SETTINGS");
        }

        // The whole CLOUD section is removed only when nothing in it can apply; for example sync
        // off, no account code and trading settings off removes it, while any single one of the
        // three keeps it.
        if (!isTradingSettingsEnabled && !hasAtwsWs && !isWatchlistSyncEnabled) {
            removePreference("CLOUD");
        }
    }

    private void setupExpressLoginPreference() {
        // Without read-only access the express login entry is removed and none of the three
        // dialogs are created, so ids 41 to 43 then yield null.
        if (!ClientManager.getInstance().getPreferences().isReadOnlyEnabled()) {
            removePreference(PreferencesHelper.EXPRESS_LOGIN_KEY);
            return;
        }

        m_expressLoginEnabledActivation = LoginDialogs.createRetryDialog(getActivity(), m_onReadOnlyKeyArrived);
        m_expressLoginDisabledActivation = LoginDialogs.createReconnectDialog(getActivity());
        m_expressLoginDisable = createExpressLoginDisableConfirmationDialog();
        m_logic.setupDefaultCheckBox().setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning on shows a reconnect dialog when the session id equals
                // readOnlyAllowedCode, and otherwise a retry dialog that runs
                // m_onReadOnlyKeyArrived; turning off asks for confirmation.
                if (Boolean.TRUE.equals(newValue)) {
                    Integer sessionToken = control().getSessionId();
                    if (ReadOnlyAccessController.readOnlyAllowedCode.equals(sessionToken)) {
                        LoginDialogs.createReconnectDialog(getActivity()).showDialog();
                    } else {
                        LoginDialogs.createRetryDialog(getActivity(), m_onReadOnlyKeyArrived).showDialog();
                    }
                } else if (Boolean.FALSE.equals(newValue)) {
                    createExpressLoginDisableConfirmationDialog().showDialog();
                }
                // The change is always rejected so the checkbox does not flip by itself; its state
                // is later set by setupDefaultCheckBox once the token is cleared or a key arrives.
                return false;
            }
        });
    }

    private void setupBackBehaviorPreference() {
        ListPreference backPreference = (ListPreference) findPreference("SHOW_MENU_BACK");
        m_logic.setupBackButtonPreference(backPreference, getActivity());
    }

    private void setupShowConsolidatedExchange() {
        final CheckBoxPreference showoncolumn = (CheckBoxPreference) findPreference("SHOW_CONSOLIDATED_EXCHANGE");
        // Returning early covers a layout without this entry, so the later cast result is never
        // used as null.
        if (showoncolumn == null) {
            return;
        }
        boolean isConsolidatedExchangeEnabled = control().stopAuth().isConsolidatedExchangeEnabled();

        if (isConsolidatedExchangeEnabled) {
            // The checkbox is loaded from and written to user storage directly, not through
            // ApplicationSettings.
            showoncolumn.setChecked(m_userPersistentStorage.isShowConsolidatedExchange());
            showoncolumn.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean show = (Boolean) newValue;
                    m_userPersistentStorage.setShowConsolidatedExchange(show);
                    return true;
                }
            });
        } else {
            removePreference("SHOW_CONSOLIDATED_EXCHANGE");
        }
    }

    @Override
    protected void onPreferencesChanged(String key) {
        super.onPreferencesChanged(key);
        // A change whose key matches ApplicationSettings.getEditor() triggers a refresh of the
        // express login checkbox.
        if (AppLog.equalsIgnoreEmpty(ApplicationSettings.getEditor(), key)) {
            m_logic.setupDefaultCheckBox();
        }
    }

    private SuppressibleDialog2 createExpressLoginDisableConfirmationDialog() {
        // Built with id 43, the same id onCreateDialog uses for m_expressLoginDisable.
        final SuppressibleDialog2 result = new SuppressibleDialog2(getActivity(), 43);
        Runnable onConfirmCallback = new Runnable() {
            @Override
            public void run() {
                // Clearing the read-only token and then refreshing the checkbox shows express
                // login as off once confirmed.
                readOnlyAccessController().clearReadOnlyToken();
                m_logic.setupDefaultCheckBox();
            }
        };
        // The same callback is set both as the dismiss action and as the Yes handler; No has no
        // handler.
        result.setDismissAction(onConfirmCallback);
        result.setMessageId(R.string.EXPRESS_LOGIN_DISABLE_CONFIRMATION);
        result.setPositiveButton(AppResources.getString(R.string.YES), onConfirmCallback);
        result.setNegativeButton(AppResources.getString(R.string.NO), null);
        return result;
    }

    public boolean hasBulletins() {
        FragmentActivity activity = getActivity();
        // Assumes the host is a ConfigurationActivity; when detached it returns false.
        return activity != null && ((ConfigurationActivity) activity).hasBulletins();
    }

    @Override
    public void setTimezoneSummary(String text) {
        // The summary always gets a new line with the restart notice, so callers pass only the
        // zone text.
        findPreference("TIMEZONE_SELECT").setSummary(text + "\n" + AppResources.getString(R.string.CHANGE_REQ_RESTART));
    }

    private void setupShowTradeLaunchpad() {
        final CheckBoxPreference showLaunchpadPref = (CheckBoxPreference) findPreference("SHOW_TRADE_LAUNCHPAD");
        // A missing entry ends setup; otherwise the entry is removed only when the trade launchpad
        // flag is off.
        if (showLaunchpadPref == null) {
            return;
        }
        if (!control().stopAuth().isTradeLaunchpadEnabled()) {
            removePreference("SHOW_TRADE_LAUNCHPAD");
        }
    }
}
