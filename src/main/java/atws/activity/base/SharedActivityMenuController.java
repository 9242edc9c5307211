/*
 * Connects an activity's lifecycle to the app's subscriptions and its navigation drawer, and
 * builds the activity's dialogs from integer ids. The activity's lifecycle calls run the flow:
 * onActivityCreated registers the activity and binds its BaseSubscription and the login
 * subscription, onStart starts a chain of one-off dialogs, and onStop and onDestroy save and
 * unbind state. createDialog asks the inherited factory first, then the feature-intro manager,
 * then the privacy warning, and only then its own switch. The market-halt and page-config dialogs
 * are kept in fields so they can be refreshed while open.
 */
package atws.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.control.Control;
import app.control.DisconnectReason;
import app.core.AppLog;

import atws.activity.navmenu.DoubleNavMenuDrawer;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.navmenu.NavMenuDrawer;
import atws.activity.navmenu.NavMenuListener;
import atws.activity.pageconfig.PageConfigDialog;
import atws.app.ClientManager;
import atws.app.LoginSubscription;
import atws.app.Platform;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.alert.AccountDialogs;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ContactUsTask;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.activity.login.LoginActLogic;
import atws.shared.activity.login.LoginStatusHandler;
import atws.shared.activity.login.SelectAuthDialog;
import atws.shared.activity.options.BboExchangesDialog;
import atws.shared.activity.options.SnapshotDialog;
import atws.shared.app.AppCallbacks;
import atws.shared.app.BaseClient;
import atws.shared.app.FeatureIntroManager;
import atws.shared.app.LogoutManager;
import atws.shared.bulletin.ActivityMarker;
import atws.shared.connection.AppFacade;
import atws.shared.connection.DialogFactory;
import atws.shared.connection.Providers;
import atws.shared.dialogs.IconDialog;
import atws.shared.dialogs.SuppressibleDialog2;
import atws.shared.fyi.ExtendedFyiDialog;
import atws.shared.raltara.RaltaRaDispatcher;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.component.VerticalEllipsisForConfig;
import atws.shared.util.RequestCodes;
import atws.shared.util.UiUtils;

import com.connection.auth2.AuthMechanism;
import com.connection.auth2.FlaggedAuthMechanism;
import com.ib.auth.AuthToken;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * This class control main menu state and handles Dialog requests in BaseActivity
 */
public class SharedActivityMenuController extends DialogFactory {

    /**
     * The login subscription; it stays null when the base activity opts out of binding, and every
     * use below checks for that.
     */
    private LoginSubscription subscription;
    /**
     * Waits for the platform service: runOnStart in onActivityCreated, runOnStop in onLogout, and
     * getState reads the service from it.
     */
    private ServiceReadyWaiter activityLogic;
    /**
     * Null until one of the attachNavMenu overloads runs; each later call replaces the drawer held
     * here.
     */
    private NavMenuDrawer navMenu;
    private final Host host;

    public SharedActivityMenuController(Host host) {
        this.host = host;
        // The waiter is built before the subscription check, so getState and getActivityLogic work
        // even when no subscription is bound.
        activityLogic = new ServiceReadyWaiter(this.host.getActivity());
        // A host with no BaseActivity counts as opting in, so a plain activity still gets the
        // login subscription.
        if (shouldBindSubscription()) {
            subscription = ClientManager.initAlertService().initFyiSettings();
        }
    }

    public Platform getState() {
        return activityLogic.getService();
    }

    public ServiceReadyWaiter getActivityLogic() {
        return activityLogic;
    }

    /**
     * True only when a login subscription is bound and its bulletin handler holds bulletins; false
     * when none is bound.
     */
    public boolean isSubscriptionActive() {
        return subscription != null && subscription.getBulletinHandler().hasBulletins();
    }

    public NavMenuDrawer getNavMenu() {
        return navMenu;
    }

    private boolean shouldReportResume() {
        BaseActivity activity = host.getBaseActivity();
        // With no BaseActivity the resume is reported; otherwise the activity decides.
        return activity == null || activity.reportResumeToPlatform();
    }

    private boolean shouldBindSubscription() {
        BaseActivity activity = host.getBaseActivity();
        return activity == null || activity.bindToLoginSubscription();
    }

    public DrawerLayout attachNavMenu(int layoutId, AppCompatActivity activity) {
        return attachNavMenu(layoutId, null, activity);
    }

    public DrawerLayout attachNavMenu(View drawerRoot, AppCompatActivity activity) {
        return attachNavMenu(drawerRoot, null, activity);
    }

    public DrawerLayout attachNavMenu(View drawerRoot, AppCompatActivity activity, ViewGroup.LayoutParams lp) {
        return attachNavMenu(drawerRoot, null, activity, lp);
    }

    public DrawerLayout attachNavMenu(int layoutId, NavMenuListener listener, AppCompatActivity activity) {
        // A listener selects the two-panel DoubleNavMenuDrawer, while a null listener gives a
        // plain NavMenuDrawer; the same rule holds in the other two builders.
        navMenu = (listener != null ?
                new DoubleNavMenuDrawer(layoutId, activity, listener) :
                new NavMenuDrawer(layoutId, activity));
        return navMenu.getDrawerLayout();
    }

    public DrawerLayout attachNavMenu(View drawerRoot, NavMenuListener listener, AppCompatActivity activity) {
        navMenu = (listener != null ?
                new DoubleNavMenuDrawer(drawerRoot, activity, listener) :
                new NavMenuDrawer(drawerRoot, activity));
        return navMenu.getDrawerLayout();
    }

    public DrawerLayout attachNavMenu(View drawerRoot, NavMenuListener listener, AppCompatActivity activity, ViewGroup.LayoutParams lp) {
        navMenu = (listener != null ?
                new DoubleNavMenuDrawer(drawerRoot, activity, lp, listener) :
                new NavMenuDrawer(drawerRoot, activity, lp));
        return navMenu.getDrawerLayout();
    }

    public void onActivityCreated() {
        Activity activity = host.getActivity();
        // The activity is registered as current before anything binds, so dialogs and the
        // market-halt OK handler reach this activity.
        setCurrentActivity(activity);
        setCurrentActivityClass((Class<Activity>) activity.getClass());
        if (shouldReportResume()) {
            activityLogic.runOnStart();
        }
        if (subscription != null) {
            // Detaching with null first clears any activity left attached from a previous screen
            // before the new one is attached below.
            subscription.detachActivity((Activity) null);
        }
        BaseSubscription baseSubscription = host.getSubscription();
        // Other subscriptions are unbound before this one binds; phones then unsubscribe them,
        // while tablets only hide them, since several panes may still need their data.
        SubscriptionManager.unbindAll(baseSubscription);
        if (!host.isTablet()) {
            SubscriptionManager.unsubscribeOthers(baseSubscription, false);
        } else {
            SubscriptionManager.hideAllExcept(baseSubscription);
        }
        // Bind, attach, then mark subscribed: the subscription has its activity before it starts
        // sending data.
        baseSubscription.bindActivity(activity);
        if (subscription != null) {
            subscription.attachActivity(activity);
        }
        baseSubscription.setSubscribed(true);
        // Blank navigation-menu activities skip the bulletin refresh.
        if ((!(activity instanceof NavMenuBlankActivity)) && (subscription != null)) {
            subscription.getBulletinHandler().refreshUi();
        }
        // The overflow ellipsis for page config shows only when the activity is a PageConfigHost
        // with a non-empty item list.
        VerticalEllipsisForConfig.setEllipsisVisible(activity.getWindow().getDecorView(), hasConfigItems(activity));
        BaseActivity.updateIconsVisibility(activity);
        if (navMenu != null) {
            navMenu.updateAccountInfo();
        }
        Control.getInstance().getOrderHolder().onActivityAttached(activity);
    }

    public void onStart() {
        // The dialog chain starts only when logged in and the paper-trading disclaimer was not
        // shown; that disclaimer restarts the chain through showDialogTask when it closes.
        if (Control.getInstance().isLoggedIn() && !showLoginIfNeeded(host.getActivity())) {
            showDefaultDialog();
        }
    }

    private void showDefaultDialog() {
        // In this class handleExitRequest returns false, so the chain always runs unless a
        // subclass takes over.
        if (!handleExitRequest(host.getActivity())) {
            dialogTask.run();
        }
    }

    public void onPause() {
        if (navMenu != null) {
            navMenu.toggleDrawer();
        }
    }

    public void onStop() {
        Activity activity = host.getActivity();
        // State is saved for the activity before it is unbound, so the saved state belongs to this
        // activity.
        if (subscription != null) {
            subscription.detachActivity(activity);
        }
        BaseSubscription baseSubscription = host.getSubscription();
        baseSubscription.saveForActivity(activity);
        baseSubscription.unbindActivity(activity);
    }

    public void onDestroy() {
        if (navMenu != null) {
            navMenu.onResume();
        }
        BaseSubscription baseSubscription = host.getSubscription();
        Activity activity = host.getActivity();
        if (subscription != null) {
            subscription.detachActivity(activity);
        }
        // Unlike onStop, a null BaseSubscription is tolerated here; when present it is unbound and
        // then its per-activity state is destroyed.
        if (baseSubscription != null) {
            baseSubscription.unbindActivity(activity);
            baseSubscription.destroyForActivity(activity);
        }
    }

    public void onLogout() {
        // Detaches the order holder and clears the current activity before stopping the service
        // waiter, undoing what onActivityCreated set up.
        Control.getInstance().getOrderHolder().onActivityDetached(host.getActivity());
        setCurrentActivity(null);
        activityLogic.runOnStop();
    }

    public Dialog createDialog(int id) {
        return createDialog(id, (Bundle) null);
    }

    /**
     * Sources are tried in order and the first non-null dialog wins, so an id known to the
     * inherited factory or the feature-intro manager never reaches the switch below.
     */
    public Dialog createDialog(int id, final Bundle data) {
        Activity activity = host.getActivity();
        Dialog dialog = createDialog(id, activity);

        if (dialog != null) {
            return dialog;
        }

        dialog = FeatureIntroManager.instance.createDialog(id, activity);

        if (dialog != null) {
            return dialog;
        }

        // The privacy warning id comes from the activity itself, so it is checked before the fixed
        // ids; its OK button only closes the dialog.
        if (activity instanceof BaseActivity && id == ((BaseActivity) activity).privacyModeWarningDialogId()) {
            SuppressibleDialog2 privacyDialog = new SuppressibleDialog2(activity, id);

            privacyDialog.setMessage(((BaseActivity) activity).privacyModeWarningText());
            privacyDialog.setPositiveButton(
                    AppResources.getString(R.string.OK),
                    null
            );

            return privacyDialog;
        }

        switch (id) {
            case 3:
                // The read-only note is applied when the logout dialog is created and again in
                // onPrepareDialog, so a reused dialog shows current settings.
                dialog = UiUtils.createLogoutDialog(activity, logoutTask);
                applyReadOnlyNote(id, dialog);
                return dialog;

            case 99:
                // This id needs a non-null bundle carrying the extended_html string.
                dialog = ExtendedFyiDialog.create(activity, data.getString("extended_html"));
                break;

            case 82: {
                if (hasConfigItems(activity)) {
                    // configDialog is cleared on dismiss so refreshConfigDialog does not refresh a
                    // dialog that has closed.
                    configDialog = new PageConfigDialog(activity, (PageConfigHost) activity, host.isConfigEditable());
                    configDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            activity.removeDialog(82);
                            configDialog = null;
                        }
                    });
                    return configDialog;
                } else {
                    // Returns null when the activity is not a PageConfigHost or its list is empty,
                    // and logs why.
                    AppLog.warn(String.format(
                            "Failed to create Page Configuration Menu since %s doesn't support it or nothing to configure",
                            activity)
                    );
                    return null;
                }
            }
            case 39: {
                if (subscription != null) {
                    // Ids 39 and 145 depend on the login subscription and give null when none is
                    // bound.
                    return subscription.getAlertManager().createDialog();
                }
                return null;
            }

            case 163: {
                String message = Control.getInstance().getLoginChallenge();
                // The challenge dialog appears only for a non-empty message; otherwise the null
                // local is returned, since both earlier sources gave null.
                if (AppLog.isNotEmpty((CharSequence) message)) {
                    SuppressibleDialog2 challengeDialog = new SuppressibleDialog2(activity, 163, true, false);
                    challengeDialog.setMessage(message);
                    challengeDialog.setPositiveButton(AppResources.getString(R.string.OK), null);
                    return challengeDialog;
                }
                return dialog;
            }

            case 145: {
                if (subscription != null) {
                    return subscription.getDialogManager().createDialog();
                }
                return null;
            }

            case 101: {
                dialog = AccountDialogs.createCompleteApplicationDialog(activity);
                break;
            }

            case 105: {
                dialog = AccountDialogs.createNavMenuHintDialog(activity);
                break;
            }

            case 93: {
                // The disclaimer gets logoutTask and showDialogTask, so it can either log out or
                // continue the dialog chain.
                dialog = AccountDialogs.createPaperAccountDisclaimerDialog(activity, logoutTask, showDialogTask);
                break;
            }

            case 36: {
                // The market-halt builder and its dialog are made once and reused; later calls
                // only update the listed symbols and return the same dialog.
                if (marketHaltDialog == null && this.dialog == null) {
                    marketHaltDialog = new MarketHaltDialog(activity);
                    this.dialog = marketHaltDialog.create();
                }
                // Each call adds the current symbol list to the halted set and rewrites the
                // message with that list.
                marketHaltDialog.showHaltedSymbols(ClientManager.initAlertService().buildLogonCredentials());
                dialog = this.dialog;
                break;
            }

            case 162:
                AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
                builder.setMessage(R.string.INCOMPLETE_DATA_INFO);
                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();
                break;

            case 98: {
                dialog = UiUtils.createExitConfirmDialog(host.getActivity(), UiUtils.createRestartRunnable(host.getActivity()));
                break;
            }

            case 123: {
                dialog = BboExchangesDialog.create(activity, data);
                break;
            }
            case 122: {
                dialog = SnapshotDialog.create(activity, data);
                break;
            }
            case 135: {
                return ContactUsTask.createErrorDialog(activity, data);
            }
            case 140: {
                // OK and dismiss run the same action and the dialog cannot be cancelled, so it
                // closes only by one of those, and both ask for the battery-optimization
                // exemption.
                final SuppressibleDialog2 ignoreBatteryOptimizationDialog = new SuppressibleDialog2(activity, 140, true, false);
                ignoreBatteryOptimizationDialog.setMessage(AppResources.getFormattedString(R.string.REQUEST_ALLOW_BACKGROUND_ACTIVITY, "${keyApp}"));
                final Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        RaltaRaDispatcher.requestIgnoreBatteryOptimizations(activity, RequestCodes.IGNORE_BATTERY_OPTIMIZATIONS);
                    }
                };
                ignoreBatteryOptimizationDialog.setPositiveButton(AppResources.getString(R.string.OK), action);
                ignoreBatteryOptimizationDialog.setDismissAction(action);
                ignoreBatteryOptimizationDialog.setCancelable(false);
                ignoreBatteryOptimizationDialog.setCanceledOnTouchOutside(false);
                return ignoreBatteryOptimizationDialog;
            }
            case 126: {
                return new SelectAuthDialog(new SelectAuthDialog.SelectAuthDialogListener() {
                    @Override
                    public void onTokenSelected(AuthToken token) {
                        // A token chosen after the connection dropped is logged and ignored.
                        if (!Control.getInstance().isConnected()) {
                            AppLog.warn(String.format("LoginActLogic.authTokenSelected '%s' failed: already disconnected", token));
                            return;
                        }
                        final AppCallbacks loginSubscription = Providers.getAppFacade().getSettings();
                        final LoginStatusHandler loginController = loginSubscription != null ? loginSubscription.getLoginController() : null;
                        final AuthMechanism authState = loginController != null ? loginController.getAuthState() : null;
                        // Only a FlaggedAuthMechanism takes the token; it is handled first, the
                        // auth monitor resumes, and the token is saved under the display login,
                        // replacing any token stored for that login.
                        if (authState instanceof FlaggedAuthMechanism) {
                            ((FlaggedAuthMechanism) authState).handleFeature(token);
                            Control.getInstance().getDispatcher().getAuthMonitor().resume();

                            final Map<String, AuthToken> authTokens = LoginActLogic.readUserTokens();
                            authTokens.put(ClientManager.initAlertService().getDatabase().getCredentials().getDisplayLogin(), token);
                            LoginActLogic.saveUserTokens(authTokens);
                        } else {
                            AppLog.warn(String.format(
                                    "LoginActLogic.authTokenSelected '%s' failed: wrong processor type %s",
                                    token, authState != null ? authState.getClass().getName() : "null")
                            );
                        }
                    }

                    @Override
                    public void onSkip() {
                        if (!Control.getInstance().isConnected()) {
                            AppLog.warn("LoginActLogic.onReadOnlyLogin failed: already disconnected");
                            return;
                        }
                        final AppCallbacks loginSubscription = Providers.getAppFacade().getSettings();

                        // Skipping resumes the auth monitor and continues read-only; without app
                        // callbacks it only logs.
                        if (loginSubscription != null) {
                            Control.getInstance().getDispatcher().getAuthMonitor().resume();
                            loginSubscription.onB2fRo();
                        } else {
                            AppLog.warn("LoginActLogic.onReadOnlyLogin failed: loginSubscription is missing");
                        }
                    }

                    @Override
                    public void onCancelled() {
                        // Cancelling the chooser disconnects the client.
                        BaseClient.getInstance().disconnect(true);
                    }

                    @Override
                    public Context getContext2() {
                        return host.getActivity();
                    }
                }, data);
            }

            default:
                dialog = null;
        }
        return dialog;
    }

    protected static boolean hasConfigItems(Activity activity) {
        // True only for a PageConfigHost whose item list is non-null and non-empty.
        if (!(activity instanceof PageConfigHost)) {
            return false;
        }
        List configItems = ((PageConfigHost) activity).configItemsList();
        return configItems != null && !configItems.isEmpty();
    }

    /**
     * Runs before each showing of a dialog that may be reused, to reset its per-showing state.
     */
    public void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
        applyReadOnlyNote(id, dialog);
        if (id == 96) {
            // Dialog 96 gets demo setup only while the order manager is active.
            if (Control.getInstance().getOrderManager().isActive()) {
                UiUtils.setupDemoDialog(dialog);
            }
        } else if (id == 103) {
            // Dialog 103's entry field is cleared so text from an earlier showing does not carry
            // over.
            EditText entryEdit = (EditText) dialog.findViewById(R.id.entry_edit);
            if (entryEdit != null) {
                entryEdit.setText("");
            }
        }
    }

    private static void applyReadOnlyNote(int id, Dialog dialog) {
        switch (id) {
            case 3:
                if (dialog instanceof IconDialog) {
                    final IconDialog iconDialog = (IconDialog) dialog;
                    final ClientManager clientManager = ClientManager.initAlertService();
                    // The note appears only when read-only access is on and this is the first run;
                    // otherwise passing null removes any note shown before.
                    iconDialog.setExtraText(clientManager.getPreferences().isReadOnlyEnabled() && clientManager.isFirstRun() ? AppResources.getString(R.string.NOTE_READ_ONLY_ACCESS_IS_ENABLED) : null);
                }
                break;
        }
    }

    public void onHotKey(final KeyEvent event) {
        int pressedKey = event.getUnicodeChar();

        // Keys go to the hot-key handler only while rolloutEnabled is false; the first exception
        // sets it to true, which stops all later forwarding.
        if (!UiUtils.rolloutEnabled) {
            try {
                ActivityBootstrap.getInstance().handleKey((char) pressedKey, host.getActivity());
            } catch (Exception e) {
                UiUtils.rolloutEnabled = true;
                AppLog.logError("PrivateHotKeyManager access error: " + e, e);
            }
        }
    }

    /**
     * Rebuilding id 36 only when a market-halt dialog exists reloads the current symbols into its
     * message.
     */
    public void refreshHaltedMarketDataDialog() {
        if (dialog != null) {
            createDialog(36);
        }
    }

    /**
     * The market-halt AlertDialog, kept across calls; a non-null value means it has been built.
     */
    private AlertDialog dialog;
    private MarketHaltDialog marketHaltDialog;

    /**
     * A builder that keeps one AlertDialog and the set of symbols already reported as halted.
     */
    private class MarketHaltDialog extends AlertDialog.Builder {

        private AlertDialog dialog;
        /**
         * Symbols already shown; the OK handler removes these from the fresh list so only newly
         * halted ones are shown again.
         */
        private final HashSet<String> haltedSymbols = new HashSet<>();

        /**
         * On OK the fresh list minus the shown set is computed, the set cleared, and the dialog
         * shown again only for leftovers, e.g. shown {A,B} and fresh {A,B,C} reopen it listing
         * just C.
         */
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<String> newCredentials = ClientManager.initAlertService().buildLogonCredentials();
                newCredentials.removeAll(haltedSymbols);
                haltedSymbols.clear();
                if (!newCredentials.isEmpty()) {
                    showHaltedSymbols(newCredentials);
                    getCurrentActivity().showDialog(36);
                }
            }
        };

        MarketHaltDialog(Context context) {
            super(context);
            setPositiveButton(R.string.OK, okListener);
        }

        /**
         * Caches the first dialog built, so the message set in showHaltedSymbols reaches the same
         * dialog that is shown.
         */
        @Override
        public AlertDialog create() {
            if (dialog == null) {
                dialog = super.create();
            }
            return dialog;
        }

        /**
         * Joins the symbols with commas and no spaces, e.g. [A, B] gives "A,B", into the
         * halted-data message.
         */
        private void showHaltedSymbols(List<String> symbols) {
            haltedSymbols.addAll(symbols);
            StringBuilder sb = new StringBuilder();
            for (String symbol : symbols) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(symbol);
            }
            create().setMessage(AppResources.getFormattedString(R.string.MARKET_DATA_HAS_BEEN_HALTED, new Object[]{sb.toString()}));
        }
    }

    /**
     * Logout action given to the logout and paper disclaimer dialogs; it stops auth before
     * choosing the path.
     */
    @SuppressWarnings("WeakerAccess")
    private final Runnable logoutTask = new Runnable() {
        public void run() {
            ClientManager clientManager = ClientManager.initAlertService();

            // Without the cloud in use the watchlists are saved to the cloud storage first, and the
            // logout follows; otherwise a regular logout runs. Preferences and tokens are cleared in both cases.
            boolean ccpCloudInUse = Control.getInstance().stopAuth().isCcpCloudInUse();

            AppLog.info("logoutTask.run(): ccpCloudInUse: " + ccpCloudInUse);

            if (!ccpCloudInUse) {
                clientManager.initFyiSettings().startWatchlistExport();
            } else {
                LogoutManager.logout(DisconnectReason.REGULAR);
            }
            // These three resets run whichever path was taken above.
            clientManager.getPreferences().resetAuth();
            clientManager.getAuthToken().resetAuth();
            clientManager.getSessionTokens().resetAuth();
        }
    };

    /**
     * Runs the next dialog in the start-up chain for the host's activity at the time it runs.
     */
    private final Runnable dialogTask = new Runnable() {
        @Override
        public void run() {
            showNextDialog(host.getActivity());
        }
    };

    /**
     * Lets the paper disclaimer restart the default chain, including the exit-request check, after
     * it closes.
     */
    @SuppressWarnings("WeakerAccess")
    private final Runnable showDialogTask = new Runnable() {
        @Override
        public void run() {
            showDefaultDialog();
        }
    };

    /**
     * The paper-trading disclaimer is skipped for marker and blank navigation-menu activities, and
     * once accepted (its OK allows competition); returns true when it was shown.
     */
    public boolean showLoginIfNeeded(Activity activity) {
        // With no provider set, no settings are read and the disclaimer is not shown.
        AppFacade loginSettings = Providers.isProviderSet() ? Providers.getAppFacade() : null;
        if (loginSettings != null && loginSettings.isPaperTrading() && !Control.isAllowCompetition() &&
                !(activity instanceof ActivityMarker) && !(activity instanceof NavMenuBlankActivity)) {
            activity.showDialog(93);
            return true;
        }
        return false;
    }

    /**
     * Shows at most one dialog per call, in priority order: 101, then 107, then the iBot, then the
     * feature intro.
     */
    public void showNextDialog(Activity activity) {
        if (activity == null) {
            return;
        }

        // Blank navigation-menu activities skip the complete-application dialog.
        boolean showSharedDialogs = (!(activity instanceof NavMenuBlankActivity));
        AppFacade loginSettings = Providers.isProviderSet() ? Providers.getAppFacade() : null;
        if (loginSettings != null && loginSettings.isMobileEnabled() && showSharedDialogs) {
            activity.showDialog(101);
        } else if (AccountDialogs.shouldShowPendingDialog(activity)) {
            // The partition info is marked seen before dialog 107 shows, so the pending dialog is
            // not offered again after this.
            ApplicationSettings.instance.setPartitionInfoSeen(true);
            activity.showDialog(107);
        } else if (!showIBotIfNeeded(activity)) {
            FeatureIntroManager.instance.showIntroIfNeeded(activity, activity.getIntent());
        }
    }

    /**
     * Only a BaseActivity can show the iBot; any other activity gives false, which leads to the
     * feature intro.
     */
    private boolean showIBotIfNeeded(Activity activity) {
        return activity instanceof BaseActivity && ((BaseActivity) activity).displayIBotIfNeeded();
    }

    /**
     * The open page-config dialog, set in case 82 and cleared on dismiss; null means none is open.
     */
    @SuppressWarnings("WeakerAccess")
    private PageConfigurationDialog configDialog;

    /**
     * Refreshes the open config dialog on the app thread.
     */
    public void refreshConfigDialog() {
        if (configDialog != null) {
            // The field is read again when the posted task runs on the app thread.
            UiUtils.runOnAppThread(new Runnable() {
                @Override
                public void run() {
                    configDialog.refresh();
                }
            });
        }
    }

    /**
     * @return true if exit-request is handled and no other dialogs should be shown in queue
     */
    public boolean handleExitRequest(Activity activity) {
        // Always false here, so the caller moves on to the dialog chain; a subclass may override
        // to stop it.
        return false;
    }

    /**
     * What the controller needs from its owner; getBaseActivity may return null, which the bind
     * and resume checks treat as opting in.
     */
    public interface Host {
        Activity getActivity();

        boolean isTablet();

        boolean isConfigEditable();

        BaseSubscription getSubscription();

        BaseActivity getBaseActivity();
    }
}
