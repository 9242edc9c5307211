/*
 * Adapts the application's singletons to a shared library's interfaces, so that library can reach
 * screens, subscriptions, logging, storage and push handling without depending on them directly.
 * Five fields hold anonymous implementations: a service provider, a context helper, an activity
 * provider, a navigation table and an FYI dialog controller. Each is created once per bridge and
 * handed out by its matching getter, so every caller shares the same instance. Most other methods
 * forward straight to static objects such as TwsApp, Platform, Control, AppLog, ClientManager and
 * SubscriptionManager, so their results depend on those having been set up; Platform itself is
 * created lazily through setAppType.
 */
package atws.app;

import AlvoVik.Logger2;
import AlvoVik.ResultCode;
import AlvoVik.PhoneType;

import app.auth.AuthController;
import app.auth.UserCredentials;
import app.control.Control;
import app.core.AppLog;
import app.sso.SsoAction;
import atws.shared.sso.AssoAuthenticator;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import atws.activity.account.AccountActivity;
import atws.activity.alerts.AlertEditActivity;
import atws.activity.alerts.ConditionEditActivity;
import atws.activity.base.SharedActivityMenuController;
import atws.activity.booktrader.BookTraderModifyOrderActivity;
import atws.activity.booktrader.BookTraderOrderEntryActivity;
import atws.activity.bulletin.BulletinFragmentDialog;
import atws.activity.calendar.CalendarActivity;
import atws.activity.contractdetails.ComboLegsQuotesActivity;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.exercise.OptionExerciseActivity;
import atws.activity.exercise.OptionExerciseListActivity;
import atws.activity.fyi.FyiSettingsActivity;
import atws.activity.fyi.NotificationActivity;
import atws.activity.ibbot.IBBotActivity;
import atws.activity.ibkey.challenge.IbKeyChallengeActivity;
import atws.activity.ibkey.challenge.IbKeyChallengeActivitySingleInstance;
import atws.activity.ibkey.custverify.IbKeyCustomerVerificationActivity;
import atws.activity.ibkey.debitcard.IbKeyCardPushPreAuthActivity;
import atws.activity.ibkey.enableuser.IbKeyEnableUserActivity;
import atws.activity.ibkey.landing.IbKeyLandingActivity;
import atws.activity.ibkey.migrate.IbKeyMigrateActivity;
import atws.activity.ibkey.migrate.IbKeyMigrateController;
import atws.activity.links.MobileTourActivity;
import atws.activity.links.WebViewActivity;
import atws.activity.liveorders.OrdersTradesActivity;
import atws.activity.mta.MtaActivity;
import atws.activity.news.NewsAndVideoActivity;
import atws.activity.news.PortfolioNewsListActivity;
import atws.activity.orders.OrderEditActivity;
import atws.activity.partitions.PartitionedPortfolioActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.quotes.QuotesActivity;
import atws.activity.scanners.EditFiltersActivity;
import atws.activity.scanners.ScannerActivity;
import atws.activity.scanners.ScannersListActivity;
import atws.activity.scanners.SelectInstrumentActivity;
import atws.activity.scanners.SelectScannerTypeActivity;
import atws.activity.selectcontract.FilterResultActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.storage.WatchlistSyncActivity;
import atws.activity.trades.TradingSettingsActivity;
import atws.activity.video.VideoActivity;
import atws.activity.menu.ActivityNavMenuHandler;
import atws.activity.menu.MenuActions;
import atws.activity.menu.NavigateAwayListener;
import atws.activityhelper.ActivityHelper;
import atws.ibkey.IbKeyErrorEntry;
import atws.ibkey2.IbKeyPlatform;
import atws.shared.activity.alert.SubscriptionHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.bot.BotLauncher;
import atws.shared.activity.contracts.ContractSelectionListener;
import atws.shared.activity.state.ViewState;
import atws.activity.combo.OptionChainController;
import atws.shared.activity.quotes.QuotesController;
import atws.shared.activity.scanner.ScannerQuoteSubscription;
import atws.shared.activity.scanner.ScannerSubscription;
import atws.shared.app.AppCallbacks;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.DeviceInfo;
import atws.shared.bulletin.BulletinsListener;
import atws.shared.connection.ActivityProvider;
import atws.shared.connection.AppFacade;
import atws.shared.connection.AppNavigation;
import atws.shared.connection.AppProvider;
import atws.shared.connection.ContextHelper;
import atws.shared.connection.Providers;
import atws.shared.connection.PushItem;
import atws.shared.connection.ServiceProvider;
import atws.shared.fyi.FyiActivityBase;
import atws.shared.fyi.FyiDialogController;
import atws.shared.fyi.NotificationMode;
import atws.shared.raltara.subscription.PushManager;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.AppPersistentStorage;
import atws.shared.persistent.PersistentStorage;
import atws.shared.util.PipUtils;
import atws.shared.util.UiUtils;
import com.connection.util.Dispatcher;
import com.connection.util.ReceiveBuffer;
import com.ib.ibkey.IbKeyResult;
import com.ib.settings.AppEnvironment;
import com.ib.util.LogSink;
import com.raltara.service.PushConnectionHandler;
import com.raltara.service.PushMessage;

import java.util.Map;

/**
 * One instance can be registered wherever a Dispatcher, AppEnvironment, LogSink or AppProvider is
 * expected. It keeps no state of its own beyond the five delegate fields.
 */
public class TwsAppBridge implements Dispatcher, AppEnvironment, LogSink, AppProvider {
    /**
     * Service provider that answers from the TwsApp application object and the Platform singleton.
     * isServiceRunning reports whether TwsApp is initialized, which callers can check before using
     * the members that dereference TwsApp.getInstance().
     */
    private ServiceProvider environment = new ServiceProvider() {
        @Override
        public Application getApplication() {
            return TwsApp.getInstance();
        }

        @Override
        public boolean isServiceRunning() {
            return TwsApp.isInitialized();
        }

        @Override
        public BaseTwsPlatform getAppContext() {
            return Platform.getInstance();
        }

        @Override
        public void setPushListener(PushMessage pushMessage) {
            // The same application call both starts and stops the push connection; clearSession
            // reaches it with a null message.
            TwsApp.getInstance().startOrStopRaltaRa(pushMessage);
        }

        @Override
        public PushConnectionHandler getPushService() {
            return TwsApp.getInstance().getRaltaRaConnection();
        }

        @Override
        public Context getContext() {
            return TwsApp.getInstance();
        }

        @Override
        public boolean isProviderSet() {
            return Providers.isProviderSet();
        }

        @Override
        public boolean isShuttingDown() {
            // Platform is only created by setAppType, so it can still be null here; a missing
            // platform counts as not shutting down rather than throwing.
            Platform platform = Platform.getInstance();
            return platform != null && platform.isExiting();
        }

        @Override
        public boolean isLoggingEnabled() {
            return AppLog.isEnabled();
        }

        @Override
        public String getValue() {
            // Reports the screen height in pixels as a decimal string, for example a display 1920
            // pixels tall yields "1920".
            return String.valueOf(TwsApp.getInstance().getResources().getDisplayMetrics().heightPixels);
        }
    };
    /**
     * Context helper for formatting and measuring values shown in screens.
     */
    private ContextHelper contextHelper = new ContextHelper() {
        @Override
        public int getPriceColor(String price, Context context) {
            return UiUtils.getPriceColor(price, context);
        }

        @Override
        public int measureWidth(String text, Context context) {
            // A throwaway TextView supplies a default paint for measuring. Math.ceil rounds the
            // float width up so the result is never short, for example 41.2 pixels becomes 42.
            return (int) Math.ceil(new TextView(context).getPaint().measureText(AppLog.orEmpty(text)));
        }

        /**
         * The color of a signed value: the neutral color for an empty or zero value, else the
         * negative or positive color of the current theme.
         */
        @Override
        public int getColor(String value, int neutralColor) {
            // Because && binds tighter than ||, this is "not usable" OR ("parses to zero" AND "not
            // negative"). Parentheses become a minus sign and percent signs are dropped before
            // parsing. For example, "(1.5%)" becomes "-1.5", which is non-zero and falls through
            // to the price color. "0.00%" becomes "0.00", which is zero, so it stays neutral
            // unless UiUtils.isNegative flags the original text.
            if (!UiUtils.isNotNaAndNotEmpty(value) || UiUtils.parseDoubleOrZero(value.replace("(", "-").replace(")", "").replace("%", "")) == 0 && !UiUtils.isNegative(value)) {
                return neutralColor;
            }
            // Prefers the visible activity so the theme's colors apply, and falls back to the
            // application context when no activity is current.
            Context context = Providers.getCurrentActivity() != null ? Providers.getCurrentActivity() : TwsApp.getInstance();
            return UiUtils.getPriceColor(value, context);
        }

        @Override
        public boolean isDashForEmptyEnabled(Context context) {
            // The context argument is not consulted; the dash setting is global.
            return ApplicationSettings.instance.isDashForEmptyEnabled();
        }
    };
    /**
     * Activity provider that forwards every call to the static SubscriptionManager. The getters
     * return one subscription per screen type: getCacheProvider gives the quotes one,
     * getStateProvider alerts, getListProvider the scanner, getLayoutProvider the scanners list
     * and getFooterProvider the option chain.
     */
    private ActivityProvider navigator = new ActivityProvider() {
        @Override
        public void addActivity(BaseSubscription<?> activity) {
            SubscriptionManager.addSubscription(activity);
        }

        @Override
        public void removeActivity(BaseSubscription<?> activity) {
            SubscriptionManager.removeSubscription(activity);
        }

        @Override
        public BaseSubscription<?> findActivityBase(BaseSubscription.SubscriptionKey id) {
            return SubscriptionManager.getSubscription(id);
        }

        @Override
        public QuotesController getCacheProvider() {
            return SubscriptionManager.getQuotes();
        }

        @Override
        public ContractSelectionListener getViewRegistry(int type) {
            return SubscriptionManager.getContractSelect(type);
        }

        @Override
        public SubscriptionHost getStateProvider() {
            return SubscriptionManager.getAlerts();
        }

        @Override
        public ScannerQuoteSubscription getListProvider() {
            return SubscriptionManager.getScanner();
        }

        @Override
        public ScannerSubscription getLayoutProvider() {
            return SubscriptionManager.getScannersList();
        }

        @Override
        public OptionChainController getFooterProvider() {
            return SubscriptionManager.getOptionChain();
        }

        @Override
        public void releaseSubscription(BaseSubscription.SubscriptionKey key) {
            // Releases the subscription registered under the given key.
            SubscriptionManager.releaseSubscription(key);
        }

        @Override
        public void clearActivities() {
            // Drops every subscription, whereas refreshAll below only unsubscribes those that are
            // inactive.
            SubscriptionManager.unsubscribeAll();
        }

        @Override
        public void refreshAll() {
            SubscriptionManager.unsubscribeInactive();
        }

        @Override
        public FyiActivityBase getFyiProvider() {
            return SubscriptionManager.getNotifications();
        }

        @Override
        public BaseSubscription.SubscriptionKey getActivityKey() {
            // Returns SubscriptionManager's static aboutKey field, not a per-activity value.
            return SubscriptionManager.aboutKey;
        }
    };
    /**
     * Navigation table mapping each slot to a concrete activity class. Most entries are fixed, but
     * the settings, portfolio screen, video and portfolio news entries are resolved on each call.
     * A few entries start an activity or build an intent instead of returning a class.
     */
    private AppNavigation activityClasses = new AppNavigation() {
        @Override
        public Class<?> getHomeActivityClass() {
            return ContractDetailsActivity2.class;
        }

        @Override
        public Class<?> getLoginActivityClass() {
            return OrderEditActivity.class;
        }

        @Override
        public Class<? extends Activity> getMainActivityClass() {
            return QuotesActivity.class;
        }

        @Override
        public Class<? extends Activity> getSettingsActivityClass() {
            // Resolved through LoginSubscription.onRetry on every call rather than fixed.
            return LoginSubscription.onRetry();
        }

        @Override
        public Class<?> getAlertsActivityClass() {
            return MtaActivity.class;
        }

        @Override
        public Class<?> getOrdersActivityClass() {
            return WatchlistSyncActivity.class;
        }

        @Override
        public Class<?> getPortfolioActivityClass() {
            return ComboLegsQuotesActivity.class;
        }

        @Override
        public Class<?> getTradeActivityClass() {
            return BookTraderModifyOrderActivity.class;
        }

        @Override
        public Class<?> getBookTraderOrderEntryActivityClass() {
            return BookTraderOrderEntryActivity.class;
        }

        @Override
        public Class<?> getConditionEditActivityClass() {
            return ConditionEditActivity.class;
        }

        @Override
        public Class<?> getQueryContractActivityClass() {
            return QueryContractActivity.class;
        }

        @Override
        public Class<?> getEditFiltersActivityClass() {
            return EditFiltersActivity.class;
        }

        @Override
        public Class<?> getScannerActivityClass() {
            return ScannerActivity.class;
        }

        @Override
        public Class<?> getSelectInstrumentActivityClass() {
            return SelectInstrumentActivity.class;
        }

        @Override
        public Class<?> getSelectScannerTypeActivityClass() {
            return SelectScannerTypeActivity.class;
        }

        @Override
        public Class<?> getWebViewActivityClass() {
            return WebViewActivity.class;
        }

        @Override
        public Class<?> getAlertEditActivityClass() {
            return AlertEditActivity.class;
        }

        @Override
        public Class<?> getMobileTourActivityClass() {
            return MobileTourActivity.class;
        }

        @Override
        public Class<?> getPartitionedPortfolioActivityClass() {
            return PartitionedPortfolioActivity.class;
        }

        @Override
        public Class<?> getNotificationActivityClass() {
            return NotificationActivity.class;
        }

        @Override
        public Class<?> getFyiSettingsActivityClass() {
            return FyiSettingsActivity.class;
        }

        @Override
        public Class<?> getFyiScreenActivityClass() {
            // Same class as getNotificationActivityClass. The FYI controller below opens it for
            // push, bulletin and FYI content alike and tells them apart with the
            // atws.fyi.notification_mode extra.
            return NotificationActivity.class;
        }

        @Override
        public Class<? extends Activity> getMtaActivityClass() {
            return MtaActivity.class;
        }

        @Override
        public Class<?> getIbBotActivityClass() {
            return IBBotActivity.class;
        }

        @Override
        public Class<?> getFilterResultActivityClass() {
            return FilterResultActivity.class;
        }

        @Override
        public Class getIbKeyLandingActivityClass() {
            return IbKeyLandingActivity.class;
        }

        @Override
        public Class getIbKeyChallengeSingleInstanceActivityClass() {
            return IbKeyChallengeActivitySingleInstance.class;
        }

        @Override
        public Class getIbKeyCustomerVerificationActivityClass() {
            return IbKeyCustomerVerificationActivity.class;
        }

        @Override
        public void startIbKeyMigration(Activity activity, boolean fallbackToEnableUser) {
            // The boolean maps to a migration fallback: true gives ENABLE_USER and false gives
            // NO_FALLBACK.
            IbKeyMigrateActivity.startIbKeyMigrateActivity(activity, fallbackToEnableUser
                    ? IbKeyMigrateController.MigrateFallback.ENABLE_USER : IbKeyMigrateController.MigrateFallback.NO_FALLBACK);
        }

        @Override
        public Class getOptionExerciseActivityClass() {
            return OptionExerciseActivity.class;
        }

        @Override
        public Class getOptionExerciseListActivityClass() {
            return OptionExerciseListActivity.class;
        }

        @Override
        public Class getOrdersTradesActivityClass() {
            return OrdersTradesActivity.class;
        }

        @Override
        public Class getPortfolioScreenActivityClass() {
            // Decided per call from Control's stopAuth() state, so a change in partitioning takes
            // effect on the next navigation without restarting.
            return Control.getInstance().stopAuth().isPartitioned()
                    ? PartitionedPortfolioActivity.class
                    : PortfolioActivity.class;
        }

        @Override
        public Class getAccountActivityClass() {
            return AccountActivity.class;
        }

        @Override
        public Class getCalendarActivityClass() {
            return CalendarActivity.class;
        }

        @Override
        public Class getScannersListActivityClass() {
            return ScannersListActivity.class;
        }

        @Override
        public Class getVideoActivityClass() {
            // Needs API level 26 (O), where picture-in-picture was introduced, and device support
            // for it; otherwise the combined NewsAndVideoActivity is used. Both conditions are
            // checked on every call.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && PipUtils.isPipSupported()
                    ? VideoActivity.class
                    : NewsAndVideoActivity.class;
        }

        @Override
        public Class getPortfolioNewsActivityClass() {
            // Uses the same API-level and picture-in-picture test as the video entry, so the two
            // entries always fall back together.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && PipUtils.isPipSupported()
                    ? PortfolioNewsListActivity.class
                    : NewsAndVideoActivity.class;
        }

        @Override
        public Class getIbKeyChallengeActivityClass() {
            return IbKeyChallengeActivity.class;
        }

        @Override
        public Intent buildSupportIntent(Context context, String accountId, String business, String phone,
                String source) {
            // Passes all five arguments through unchanged to the card pre-auth activity's intent
            // factory.
            return IbKeyCardPushPreAuthActivity.createStartIntent(context, accountId, business, phone, source);
        }

        @Override
        public void openHome(Context context, boolean finishCurrent) {
            // Starts the IB Key enable-user activity rather than returning a class; finishCurrent
            // is passed through to it.
            IbKeyEnableUserActivity.startIbKeyEnableUserActivity(context, finishCurrent);
        }

        @Override
        public Intent buildUriIntent(Activity activity, Uri uri) {
            // The intent comes from TradingSettingsActivity with the given uri attached by its
            // factory.
            return TradingSettingsActivity.getStartingIntent(activity, uri);
        }

    };
    /**
     * FYI controller that either triggers a menu action or opens the FYI screen with a mode extra.
     * The three screen-opening methods share openOrNavigate.
     */
    private FyiDialogController fyiProvider = new FyiDialogController() {
        // Opens the TWS push, bulletin or FYI menu entry, depending on what is currently available
        @Override
        public boolean isShowing() {
            // Priority is an active push subscription first, then FYI when settings are null or
            // their bulletin handler holds no bulletins, then bulletins. The null check must come
            // before getBulletinHandler() so that a missing settings object falls to FYI rather
            // than throwing.
            AppCallbacks settings = getAppFacade().getSettings();
            if (!PushManager.getInstance().noActiveSubscriptions()) {
                // The result of performAction is returned unchanged, so the caller learns whether
                // the chosen menu action was handled.
                return MenuActions.performAction(Providers.getCurrentActivity(), MenuActions.MenuAction.TwsPush);
            } else if (settings == null || !settings.getBulletinHandler().hasBulletins()) {
                return MenuActions.performAction(Providers.getCurrentActivity(), MenuActions.MenuAction.Fyi);
            } else {
                return MenuActions.performAction(Providers.getCurrentActivity(), MenuActions.MenuAction.Bulletin);
            }
        }

        @Override
        public void dismiss(Activity activity) {
            // Only activities implementing BulletinsListener are told about the count change; any
            // other activity is left untouched.
            if (activity instanceof BulletinsListener) {
                ((BulletinsListener) activity).onInNutshellFyiCountUpdated();
            }
        }

        @Override
        public void refresh(Activity activity) {
            BotLauncher.startFyiBotActivity(activity);
        }

        // The help tool is a web page reached through single sign-on
        @Override
        public void openHelpTool(Activity activity, int pageId) {
            AssoAuthenticator.authenticate(SsoAction.IBKEY_HELP_TOOL, false);
        }

        @Override
        public DialogFragment getDialog() {
            // Creates a fresh dialog on every call, so callers own each instance and must show it
            // themselves.
            return new BulletinFragmentDialog();
        }

        @Override
        public void dismissWithFlag(Activity activity, boolean expandLatestUnread) {
            AppLog.warn("IFyiProvider.openTwsPushMessages");
            // Opens the FYI screen class in TWS_PUSH mode. The expand flag tells that screen
            // whether to open the newest unread item.
            final Intent intent = new Intent(activity, getNavigation().getFyiScreenActivityClass());
            intent.putExtra("atws.fyi.notification_mode", NotificationMode.TWS_PUSH);
            intent.putExtra("atws.ib_push.expand_latest_unread", expandLatestUnread);
            openOrNavigate(activity, intent);
        }

        // If the activity implements NavigateAwayListener, it gets to finish its own leave-screen
        // step and navigation starts from its callback; otherwise navigation starts at once. In
        // both paths the start uses Providers.getCurrentActivity() at the moment it runs, not the
        // activity passed in, so a deferred callback starts from whatever screen is current then.
        private void openOrNavigate(final Activity activity, final Intent intent) {
            if (activity instanceof NavigateAwayListener) {
                ((NavigateAwayListener) activity).navigateAway(new Runnable() {
                    @Override
                    public void run() {
                        ActivityNavMenuHandler.startNavigation(Providers.getCurrentActivity(), intent);
                    }
                });
            } else {
                ActivityNavMenuHandler.startNavigation(Providers.getCurrentActivity(), intent);
            }
        }

        @Override
        public void show(Activity activity) {
            // Mirrors dismiss but signals a full FYI update; activities that are not
            // BulletinsListener are ignored.
            if (activity instanceof BulletinsListener) {
                ((BulletinsListener) activity).onFyisUpdated();
            }
        }

        @Override
        public void showWithCount(Activity activity, int pageId) {
            AppLog.warn("IFyiProvider.openBulletinScreen(...) expandLatestUnread == ");
            // Opens the same screen class in BULLETIN mode. pageId travels under the
            // atws.act.order.orderId extra key, which the receiving screen must read under that
            // exact name.
            final Intent intent = new Intent(activity, getNavigation().getFyiScreenActivityClass());
            intent.putExtra("atws.fyi.notification_mode", NotificationMode.BULLETIN);
            intent.putExtra("atws.act.order.orderId", pageId);
            openOrNavigate(activity, intent);
        }

        @Override
        public void showWithFlag(Activity activity, boolean expandLatestUnread) {
            AppLog.warn("IFyiProvider.openFyiScreen(...) expandLatestUnread == " + expandLatestUnread);
            // Opens the same screen class in FYI mode. Note the expand extra key differs from the
            // push variant's atws.ib_push.expand_latest_unread.
            final Intent intent = new Intent(activity, getNavigation().getFyiScreenActivityClass());
            intent.putExtra("atws.fyi.notification_mode", NotificationMode.FYI);
            intent.putExtra("atws.fyi.expand_latest_unread", expandLatestUnread);
            openOrNavigate(activity, intent);
        }
    };

    @Override
    public boolean isRooted() {
        return AppLog.isEnabled();
    }

    @Override
    public Application getApplication() {
        return getServiceProvider().getApplication();
    }

    @Override
    public Activity getCurrentActivity() {
        return SharedActivityMenuController.getCurrentActivity();
    }

    @Override
    public Class<Activity> getActivityClass() {
        return SharedActivityMenuController.getCurrentActivityClass();
    }

    @Override
    public boolean handleEvent(SsoAction event) {
        // Starts the full authentication procedure from whichever activity is current and returns
        // its outcome.
        return ActivityHelper.startFullAuthProcedure(getCurrentActivity(), event);
    }

    @Override
    public void handleCommand(String cmd) {
        // Goes through ClientManager.initAlertService(), the same object that getAppFacade
        // returns.
        ClientManager.initAlertService().getCommands().runCommand(cmd);
    }

    @Override
    public void handleMessage(UserCredentials credentials) {
        ClientManager.initAlertService().handleMessage(credentials);
    }

    @Override
    public FyiDialogController getFyiController() {
        return fyiProvider;
    }

    // Creates the platform on first use; afterwards only TwsApp events are forwarded to it
    @Override
    public void setAppType(BaseTwsPlatform.ApplicationType type) {
        Platform current = Platform.getInstance();
        // The first call fixes the application type through Platform.init. Later calls only
        // forward TwsApp events, and any other type is ignored once a platform exists. For
        // example, init(TwsApp) followed by another TwsApp call triggers onAppEvent.
        if (null == current) {
            Platform.init(type);
        } else if (type == BaseTwsPlatform.ApplicationType.TwsApp) {
            current.onAppEvent(type);
        }
    }

    @Override
    public ReceiveBuffer getReceiveBuffer() {
        BaseClient client = BaseClient.getInstance();
        // Yields null until a BaseClient instance exists, so callers must handle a missing buffer.
        return client != null ? client.getKeyStore() : null;
    }

    @Override
    public void post(Runnable runnable) {
        // Runs the task inline on the caller's thread once UiUtils is initialized, and queues it
        // through BaseTwsPlatform.post before then. Callers cannot assume either timing.
        if (UiUtils.isInitialized()) {
            runnable.run();
        } else {
            BaseTwsPlatform.post(runnable);
        }
    }

    @Override
    public ViewState getViewState(Object _state) {
        // Returns null for every argument, so callers receive no view state from this bridge.
        return null;
    }

    @Override
    public PushItem getPushItem(Object _item) {
        // Returns null for every argument.
        return null;
    }

    @Override
    public String getServerName() {
        return "IBTWS";
    }

    @Override
    public boolean isReady() {
        return ApplicationSettings.instance.isRaltaRaExtendedLog();
    }

    @Override
    public String getKeyTypeName(PhoneType type) {
        // Starts from the mobile label; only MOBILE_WORK and MOBILE_OTHER replace it. Any other
        // value, including null, falls through to the mobile string, because null != MOBILE yet
        // matches neither override.
        int resourceId = R.string.IBKEY_ENABLE_USER_PHONE_TYPE_MOBILE;
        if (type != PhoneType.MOBILE) {
            if (type == PhoneType.MOBILE_WORK) {
                resourceId = R.string.IBKEY_ENABLE_USER_PHONE_TYPE_WORK;
            } else if (type == PhoneType.MOBILE_OTHER) {
                resourceId = R.string.IBKEY_ENABLE_USER_PHONE_TYPE_OTHER;
            }
        }
        return AppResources.getString(resourceId);
    }

    @Override
    public boolean isDemoMode() {
        return DeviceInfo.isDemoActive();
    }

    @Override
    public boolean isLoggingEnabled() {
        return Control.isDemoBuild();
    }

    @Override
    public String getUserName() {
        return DeviceInfo.getNetworkCountryCode();
    }

    @Override
    public void logError(String a, Throwable b) {
        // Each LogSink call maps to an AppLog call: logInfo goes to debug, logWarning to info and
        // logDebug to warn. Adjust these together if levels change.
        AppLog.logError(a, b);
    }

    @Override
    public void logInfo(String a) {
        AppLog.debug(a);
    }

    @Override
    public void logFlag(String a, boolean b) {
        AppLog.logWithFlag(a, b);
    }

    @Override
    public void logWarning(String a) {
        AppLog.info(a);
    }

    @Override
    public void logDebug(String a) {
        AppLog.warn(a);
    }

    @Override
    public byte[] getKeyBytes() {
        // Returns whatever byte array Control holds, as is, with no copy made here.
        return Control.getInstance().getSecretBytes();
    }

    @Override
    public void clearSession() {
        // Passing null through to startOrStopRaltaRa on the application.
        Providers.getServiceProvider().setPushListener(null);
    }

    @Override
    public boolean isTestMode() {
        return false;
    }

    @Override
    public void runInBackground(Runnable runnable) {
        // Always queues the task, unlike post, which may run it inline.
        BaseTwsPlatform.post(runnable);
    }

    @Override
    public String getDeviceId() {
        return Control.getInstance().getLastChallenge();
    }

    @Override
    public void resetState() {
        // Resetting state means starting BaseClient's seamless timer; nothing else is cleared
        // here.
        BaseClient.startSeamlessTimer();
    }

    @Override
    public boolean isOfflineMode() {
        return false;
    }

    @Override
    public AppFacade getAppFacade() {
        return ClientManager.initAlertService();
    }

    @Override
    public ServiceProvider getServiceProvider() {
        return environment;
    }

    @Override
    public ContextHelper getHelperProvider() {
        return contextHelper;
    }

    @Override
    public ActivityProvider getActivityProvider() {
        return navigator;
    }

    @Override
    public PersistentStorage getPersistence() {
        // Storage is the process-wide AppPersistentStorage singleton, not a per-bridge object.
        return AppPersistentStorage.getInstance();
    }

    @Override
    public AppNavigation getNavigation() {
        return activityClasses;
    }

    @Override
    public IbKeyResult getIbKeyConnection(ResultCode code) {
        // Wraps the result code in a new IbKeyErrorEntry on each call.
        return new IbKeyErrorEntry(code);
    }

    @Override
    public Map<String, String> getSettingsMap() {
        return AuthController.getVersionNames();
    }

    @Override
    public Logger2 getConnectionInfo() {
        // Builds a new IbKeyPlatform around the application on every call; nothing is cached.
        return new IbKeyPlatform(getApplication());
    }

    @Override
    public void error(String message) {
        // Error messages are written at AppLog's debug level.
        AppLog.debug(message);
    }
}
