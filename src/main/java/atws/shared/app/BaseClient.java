/*
 * Central client object: it holds the current user session, the token stores, the FYI engine and
 * per-login state, and exposes them through AppFacade and a static instance. The constructor
 * publishes itself as that instance and builds the token controllers, and initStores then prepares
 * their keys. onPause runs the post-login setup: user store, FYI engine and push registration,
 * alert service and feature-tag bookkeeping. logoutAndDisconnect tears that state down and clears
 * the session. Token methods either gather stored tokens into one consistent list or reset stores
 * by auth type. The session reference is read and swapped under a private lock.
 */
package atws.shared.app;

import android.content.Context;
import android.graphics.Bitmap;

import app.user.UserSession;
import atws.ibkey2.IbKeyPlatform;
import atws.push.PushRegistrationManager;
import atws.shared.localization.AppResources;
import atws.shared.activity.config.TimezoneDialog;
import atws.shared.activity.orderparam.PriceRules;
import atws.shared.activity.scanner.ScannerCache;
import atws.shared.activity.watchlist.QuotesPageManager;
import atws.shared.activity.watchlist.UserStorageInitializer;
import atws.shared.fyi.FyiBadge;
import atws.shared.fyi.FyiMessageDispatcher;
import atws.shared.connection.AppFacade;
import atws.shared.connection.Providers;
import atws.shared.persistent.AppPersistentStorage;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.UiUtils;
import auth.AuthCapability;
import app.auth.LoginCredentials;
import app.auth.UserCredentials;
import app.cloud.s3.CloudStorage;
import com.connection.auth2.AuthType;
import com.connection.auth2.ByteData;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.SessionTokenType;
import com.connection.connect.CommunicationFailure;
import com.connection.connect.ConnectionController;
import com.connection.connect.ConnectionParams;
import app.control.AllowedFeatures;
import app.control.Control;
import app.control.DemoPolicy;
import app.control.FeaturesListener;
import app.core.AppLog;
import app.core.SimulationToggle;
import app.core.StringPair;
import app.core.StringUtils;
import app.currency.cache.AvailableCurrenciesManager;
import app.currency.cache.CashPositionsManager;
import app.currency.cache.CurrencyIncrementManager;
import app.currency.cache.RateCache;
import fyi.FyiEngine;
import session.SessionStateBase;
import app.order.DecisionMakerManager;
import bulletins.SessionParams;
import alerts.SettingsStore;
import account.AllocationDataHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public abstract class BaseClient implements AppFacade {

    /**
     * Read by getCapabilities: while it is on, ACCOUNT_ON_DEMAND is advertised to the server.
     */
    public static final SimulationToggle accountOnDemandCapability = new SimulationToggle("Account on demand capability", true);
    /**
     * Mutable static switches read by getCapabilities each time it runs; turning one off drops its
     * capability from the next list and logs why.
     */
    public static boolean dsaEnabled = true;
    public static boolean complexStudiesEnabled = true;
    public static boolean dsaSmsEnabled = true;
    /**
     * Set by the constructor, so the most recently constructed client wins; null until one exists,
     * which static helpers such as isSessionReady depend on.
     */
    private static BaseClient instance = null;
    /**
     * Wall-clock milliseconds stored by startSeamlessTimer; 0 after resetSeamlessTimer or before
     * any start.
     */
    private static long seamlessTimestamp = 0;

    /**
     * Guards userCredentials in getDatabase, setServerName, setUserCredentials, updateCredentials
     * and removePermToken; it is re-entrant, so those methods may call getDatabase while holding
     * it.
     */
    private final Object lock = new Object();
    protected final Object monitor = new Object();
    /**
     * Started by setUserCredentials for a new session, and asked in onPause to initialize for a
     * logged-in user.
     */
    private final atws.shared.activity.watchlist.UserStorageInitializer activityTracker;
    /**
     * The current user session; null when no user is logged in.
     */
    private UserSession userCredentials;
    private boolean seamless;
    private Bitmap logo;
    private FyiEngine fyiManager;
    /**
     * Registered with the allowed features in onPause; when a change newly allows FYIs, it re-runs
     * push registration and starts the engine.
     */
    private final FeaturesListener fyiFeaturesListener = new FeaturesListener() {
        @Override
        public void onFeaturesChanged(AllowedFeatures features, boolean changed) {
            if (changed && features.isFyiAllowed()) {
                subscribeForFyis();
            }
        }

        @Override
        public boolean isActive() {
            // Reports active only after initFyiManager has created an engine, so subscribeForFyis
            // is never reached through this listener while fyiManager is null.
            return fyiManager != null;
        }
    };
    private final ReadOnlyAccessController tokenCache;
    /**
     * Stays null when its constructor throws; initStores checks for that, but callers of
     * getKeyStore must too.
     */
    private atws.shared.auth.token.TokenKeyStoreAccessor keyStore;
    private final atws.shared.auth.token.TstAccessController userTokens;
    private final atws.shared.auth.token.StoreTokenManager sessionTokens;
    private atws.shared.analytics.HomepageIntroController session;
    private atws.shared.analytics.NotificationIntroController fyiIntroController;
    private final atws.shared.raltara.SstAccessController pushRegistry;

    /**
     * Publishes the instance first, then builds the token controllers; the UserStorageInitializer
     * receives this client and the subclass context. A failing key store is logged and tolerated
     * rather than aborting construction.
     */
    protected BaseClient() {
        instance = this;
        tokenCache = new ReadOnlyAccessController();
        activityTracker = new atws.shared.activity.watchlist.UserStorageInitializer(BaseClient.this, getContext());
        try {
            keyStore = new atws.shared.auth.token.TokenKeyStoreAccessor();
        } catch (Throwable e) {
            AppLog.logError("Failed to init key store!", e);
        }
        userTokens = new atws.shared.auth.token.TstAccessController();
        sessionTokens = new atws.shared.auth.token.StoreTokenManager();
        pushRegistry = new atws.shared.raltara.SstAccessController();
    }

    @Override
    public abstract ConnectionParams getConnectionInfo();

    @Override
    public ReadOnlyAccessController getPreferences() {
        return tokenCache;
    }

    @Override
    public atws.shared.auth.token.TstAccessController getAuthToken() {
        return userTokens;
    }

    public atws.shared.auth.token.StoreTokenManager getSessionTokens() {
        return sessionTokens;
    }

    public atws.shared.auth.token.TokenKeyStoreAccessor getKeyStore() {
        return keyStore;
    }

    public atws.shared.raltara.SstAccessController getPushRegistry() {
        return pushRegistry;
    }

    public boolean getSeamless() {
        return seamless;
    }

    @Override
    public Bitmap getLogo() {
        return logo;
    }

    public void setSeamless(boolean noisolation) {
        seamless = noisolation;
    }

    @Override
    public FyiEngine getServerConfig() {
        return fyiManager;
    }

    /**
     * Synchronized on this client; logoutAndDisconnect clears the logo directly.
     */
    public synchronized void setLogo(Bitmap bm) {
        logo = bm;
    }

    @Override
    public boolean isDemo() {
        // Demo status comes only from the current session's credentials, so with no session this
        // returns false.
        return isDemoSession(getDatabase());
    }

    public atws.shared.analytics.HomepageIntroController getSession() {
        return session;
    }

    protected static PersistentStorage getPersistentStore() {
        return AppPersistentStorage.getInstance();
    }

    protected static ConnectionController getConnectionConfig() {
        return SessionStateBase.getInstance();
    }

    protected static Control getAccountManager() {
        return Control.getInstance();
    }

    protected static ApplicationSettings getApplicationSettings() {
        return ApplicationSettings.instance;
    }

    public static BaseClient getInstance() {
        return instance;
    }

    @Override
    public abstract boolean isFirstRun();

    /**
     * Generates the TST store key when one is needed, then resets the key store only if it was
     * built.
     */
    public void initStores(Context appContext) {
        userTokens.generateStoreKeyIfNecessary(appContext);
        if (keyStore != null) {
            keyStore.resetKeyStore(appContext);
        }
    }

    /**
     * Copies the common capabilities into a mutable list and appends the optional ones. SSL is
     * added only when non-SSL connections are not accepted and the persistent store has an entry
     * keyed by the current host and port. The list is not de-duplicated, so a capability already
     * in the common set can appear twice.
     */
    protected List<Integer> getCapabilities(final Integer[] commonCapabilities) {
        List<Integer> capabilities = new ArrayList<>(Arrays.asList(commonCapabilities));

        ConnectionParams cp = getConnectionInfo();
        if (!ApplicationSettings.instance.isNonSslConnectionAccepted() && getPersistentStore().containsKey(cp.getHostPort())) {
            capabilities.add(AuthCapability.SSL);
            AppLog.logWithFlag("Client capable for SSL: " + cp.getHostPort(), true);
        } else {
            AppLog.logWithFlag("Client SSL capability is switched OFF: " + cp.getHostPort(), true);
        }

        // Both bulletin capabilities go together, and only when isFirstRun is true.
        if (isFirstRun()) {
            capabilities.add(AuthCapability.BULLETINS);
            capabilities.add(AuthCapability.BULLETINS_TOKEN);
            AppLog.logWithFlag("Client capable for BULLETINS", true);
        }

        if (dsaEnabled) {
            capabilities.add(AuthCapability.DSA);
        } else {
            AppLog.info("DSA disabled");
        }

        if (complexStudiesEnabled) {
            capabilities.add(AuthCapability.COMPLEX_STUDIES);
        } else {
            AppLog.info("Complex Studies disabled");
        }

        if (dsaSmsEnabled) {
            capabilities.add(AuthCapability.DSA_SMS);
        } else {
            AppLog.info("DSA via SMS and B2FRO disabled");
        }

        if (Control.logEnabled) {
            capabilities.add(AuthCapability.DEBUG_LOG);
        }

        if (accountOnDemandCapability.isOn()) {
            capabilities.add(AuthCapability.ACCOUNT_ON_DEMAND);
        }

        // Each feature flag is asked through or(true), and its capability is added when that
        // returns true.
        if (AllowedFeatures.positionContextFlag.or(true)) {
            capabilities.add(AuthCapability.POSITION_CONTEXT);
        }
        if (AllowedFeatures.priceAlgoAttributeFlag.or(true)) {
            capabilities.add(AuthCapability.PRICE_ALGO);
        }
        if (AllowedFeatures.ccpScannersFlag.or(true)) {
            capabilities.add(AuthCapability.CCP_SCANNERS);
        }
        if (AllowedFeatures.fxConversionFlag.or(true)) {
            capabilities.add(AuthCapability.FX_CONVERSION);
        }
        if (AllowedFeatures.liteUserFlag.or(true)) {
            capabilities.add(AuthCapability.LITE_USER);
        }
        if (AllowedFeatures.manualOrderTimeFlag.or(true)) {
            capabilities.add(AuthCapability.MANUAL_ORDER_TIME);
            capabilities.add(AuthCapability.MANUAL_ORDER_TIME_2);
        }
        if (AllowedFeatures.fractionalSizeFlag.or(true)) {
            capabilities.add(AuthCapability.FRACTIONAL_SIZE);
        }
        if (AllowedFeatures.cashQtyModeFlag.or(true)) {
            capabilities.add(AuthCapability.CASH_QTY);
        }
        if (AllowedFeatures.webNewsFlag.or(true)) {
            capabilities.add(AuthCapability.WEB_NEWS);
        }
        if (AllowedFeatures.keyProfileWebSectionFlag.or(true)) {
            capabilities.add(AuthCapability.KEY_PROFILE);
        }

        return capabilities;
    }

    protected abstract Context getContext();

    /**
     * Returns null while isVisible() is true; otherwise it packs the display preferences into
     * SessionParams. The locale is sent in Locale.toString form (for example "en_US"), and the
     * last field is "b" when position values are shown in base currency, otherwise "c".
     */
    protected SessionParams createClientInfo() {
        if (isVisible()) {
            return null;
        }
        ApplicationSettings preferences = ApplicationSettings.instance;
        String logonTypeCode = getLogonTypeCode(preferences.getTheme());
        String language = Locale.getDefault().toString();
        String lmb = preferences.isShowPositionValueInBaseCurrency() ? "b" : "c";
        return new SessionParams(true, preferences.isShowFxPrecision(), preferences.isAllowFxPreciseOrders(), UiUtils.getTimeZoneLabel(), logonTypeCode, language, preferences.isComboPositionsEnabled(), lmb);
    }

    public boolean hasAnyUserSession() {
        // True when either isFirstRun or isBackground holds; onPause uses it to decide whether
        // user-specific setup runs.
        return isFirstRun() || isBackground();
    }

    public static String getLogonTypeCode(String theme) {
        // Any theme other than the dark one, including an unknown one, gives "l".
        return AppLog.areEqual(UiUtils.DARK_THEME, theme) ? "d" : "l";
    }

    /**
     * The user name of the current session, or null without one.
     */
    public String getUserName() {
        UserSession db = getDatabase();
        UserCredentials credentials = db != null ? db.getCredentials() : null;
        return credentials != null ? credentials.getUserName() : null;
    }

    /**
     * Stores the name to show at the next login: the login user name for a live session, otherwise
     * the demo login when it is non-empty. Without a session nothing is saved.
     */
    public void saveUserName() {
        UserSession db = getDatabase();
        if (db == null) {
            return;
        }

        UserCredentials credentials = db.getCredentials();
        if (isLiveSession(db)) {
            getApplicationSettings().setUname(credentials.getLoginUserName());
        } else if (credentials != null && AppLog.isNotEmpty(credentials.getDemoLogin())) {
            getApplicationSettings().setUname(credentials.getDemoLogin());
        }
    }

    @Override
    public void setServerName(String sessionToken) {
        // Records the farm on the current session under the lock; with no session the value is
        // dropped.
        synchronized (lock) {
            if (userCredentials != null) {
                userCredentials.setFarm(sessionToken);
            }
        }
    }

    @Override
    public UserSession getDatabase() {
        synchronized (lock) {
            return userCredentials;
        }
    }

    /**
     * Swaps the session under the lock, but starts the tracker or resets user storage outside it.
     * A new session starts the tracker unless shutdown is set, and a null session resets the user
     * persistent storage.
     */
    protected void setUserCredentials(UserSession userCredentials, boolean shutdown) {
        synchronized (lock) {
            this.userCredentials = userCredentials;
        }

        if (userCredentials != null) {
            if (!shutdown) {
                activityTracker.start();
            }
        } else {
            UserPersistentStorage.reset();
        }
    }

    @Override
    public boolean isLiveMode() {
        UserSession db = getDatabase();
        // Once allowed features are loaded, their read-only-user answer decides alone. Before
        // that, only a live session whose loaded token method is a permanent type counts as live
        // mode.
        if (getAccountManager().stopAuth().isFeaturesLoaded()) {
            return getAccountManager().stopAuth().isRoUser();
        }
        if (db != null && isLiveSession(db)) {
            LoadedTokenData tokenData = db.getCredentials().getCredentials();
            return tokenData != null && tokenData.getMethod().isPermanentType();
        } else {
            return false;
        }
    }

    /**
     * The credentials of the current session carry a soft (store) token.
     */
    public boolean hasSoftToken() {
        UserSession db = getDatabase();
        return db != null && db.getCredentials().hasSoftToken();
    }

    /**
     * The credentials of the current session carry a TST token.
     */
    public boolean hasTstToken() {
        UserSession db = getDatabase();
        return db != null && db.getCredentials().hasTstToken();
    }

    public boolean isPaperUser() {
        UserSession db = getDatabase();
        // Requires a live session, not demo or EMPTY credentials, whose credentials carry the
        // paper flag.
        return db != null && isLiveSession(db) && db.getCredentials().hasPaperFlag();
    }

    public boolean canUseRealAccount() {
        // True only on a first run that is neither in live mode nor a paper user.
        return isFirstRun() && !isLiveMode() && !isPaperUser();
    }

    protected static boolean isLiveSession(UserSession db) {
        // Live means a session that is neither demo nor paper; a null session is none of the
        // three.
        return db != null && !isDemoSession(db) && !isPaperSession(db);
    }

    protected static boolean isDemoSession(UserSession db) {
        // EDEMO is matched by reference, and other demo users through UserCredentials.isDemoUser.
        return db != null && (db.getCredentials() == UserCredentials.EDEMO || UserCredentials.isDemoUser(db.getCredentials()));
    }

    protected static boolean isPaperSession(UserSession db) {
        // Paper is recognised only by reference equality with the UserCredentials.EMPTY instance,
        // not by content.
        return db != null && db.getCredentials() == UserCredentials.EMPTY;
    }

    /**
     * Replaces the session with a copy whose credentials hold a single permanent token built from
     * the given bytes. The copy keeps the login user name and paper login and passes null for the
     * other credential field. Farm, host, port, connection type and login mode are carried over.
     * With no session or no credentials nothing changes.
     */
    public void updateCredentials(byte[] cache) {
        synchronized (lock) {
            UserSession db = getDatabase();
            UserCredentials credentialsPrivileged = null;
            if (db != null) {
                credentialsPrivileged = db.getCredentials();
            }
            if (credentialsPrivileged != null) {
                LoadedTokenData tokensPrivileged = new LoadedTokenData(credentialsPrivileged.getLoginUserName(),
                        new ByteData(cache, ByteData.DataLocation.PC_READY),
                        SessionTokenType.PERM_TOKEN);
                LoadedTokenDataList tokensCredentials = new LoadedTokenDataList(tokensPrivileged);
                UserCredentials updatedCredentials = new UserCredentials(credentialsPrivileged.getLoginUserName(), null, tokensCredentials, credentialsPrivileged.getPaperLogin());
                userCredentials = new UserSession(updatedCredentials, db.getFarm(), db.getHost(), db.getPort(), db.getConnectionType(), db.getLoginMode());
                AppLog.info("User cred updated after B2FRO");
            }
        }
    }

    public void removePermToken() {
        synchronized (lock) {
            UserSession db = getDatabase();
            UserCredentials userCredentials = null;
            if (db != null) {
                userCredentials = db.getCredentials();
            }
            LoadedTokenDataList tokens = null;
            if (userCredentials != null) {
                tokens = userCredentials.getTokens();
            }
            // Removes the permanent token in place from the current credentials' token list; an
            // absent or empty list is left alone.
            if (!AppLog.isEmpty(tokens)) {
                tokens.removePerm();
            }
        }
    }

    /**
     * Runs the post-login sequence. First a demo account is removed from shared storage, and the
     * connected flag and timezone dialog state are set. Without a user session only the quotes
     * pages are reset. If the user persistent store is missing, the exception stops the rest of
     * the setup, though the tracker and known-user steps before it have already run.
     */
    @Override
    public void onPause() {
        UserSession db = getDatabase();
        UserCredentials ua = null;
        if (db != null) {
            ua = db.getCredentials();
        }
        LoginCredentials demoA = null;

        if (ua != null) {
            demoA = ua.getDemoCredentials();
        }

        if (demoA != null) {
            SharedPersistentStorage.getInstance().removeDemoAccount(demoA);
        }

        getAccountManager().setConnectedFlag(true);
        TimezoneDialog.setShown(false);

        try {
            if (hasAnyUserSession()) {
                activityTracker.initializeIfLoggedIn();
                UserStorageInitializer.saveUserAsKnown(ua);

                // Throws instead of returning null, so every step below relies on a real user
                // store.
                PersistentStore userStore = UserPersistentStorage.getStoreOrThrow();
                userStore.setEnabled(true);
                userStore.saveState();

                QuotesPageManager.reset();

                // The engine must exist before the features listener is added and FYIs are
                // subscribed, because both use fyiManager.
                initFyiManager(userStore);
                session = new atws.shared.analytics.HomepageIntroController();
                initAlertService();

                Control account = getAccountManager();
                // The allowed features (AF) follow the logon reply: FYIs are subscribed when they allow them.
                account.stopAuth().addListener(fyiFeaturesListener);
                if (account.stopAuth().isFyiAllowed()) {
                    subscribeForFyis();
                }

                if (UiUtils.isAutoLoginEnabled()) {
                    LaunchpadSubscription.getInstance().subscribe();
                }
                Providers.getPersistence().compact();

                boolean ordAnyMdTagReceived = getAccountManager().stopAuth().isOrdAnyMd();
                // The ORDANYMD tag is remembered only once, and only when orders are enabled;
                // isTwoFactor later compares this stored flag with the live tag.
                if (account.getOrderManager().isEnabled() && ordAnyMdTagReceived && !userStore.isOrdAnymdSeen()) {
                    userStore.setOrdAnymdSeen(true);
                    AppLog.logWithFlag(String.format("BaseClient:user has seen '%s' tag (Prod account has been approved.)", "ORDANYMD"), true);
                }

                boolean faTagReceived = account.stopAuth().isApplicant();
                if (faTagReceived) {
                    AppLog.logWithFlag("BaseClient: user received APP(Applicant) feature tag.", true);
                }
                if (ordAnyMdTagReceived) {
                    AppLog.logWithFlag("BaseClient: user received ORDANYMD( prod account approved ) feature tag.", true);
                }
                // Overwritten on every pass, so it always reflects the latest logon's applicant
                // tag.
                userStore.setPaperUserLoggedInAsApplicant(faTagReceived);

                // Reads the field directly rather than through getDatabase, so the lock is not
                // taken here.
                UserSession userSession = userCredentials;
                if (userSession != null) {
                    getApplicationSettings().setPaperTrading(userSession.getCredentials().getPaperLogin());
                    getApplicationSettings().setLastLoginIsDemo(UserCredentials.isDemoUser(userSession.getCredentials()));
                }

                // Moves the paper-trading logon state to 1 only for a non-applicant, non-demo
                // session whose current state is not yet a seen logon; later logons leave it as
                // is.
                if (!faTagReceived && !DemoPolicy.isLogonSeen(getApplicationSettings().getPaperTradingLogonState()) && userSession != null && !UserCredentials.isDemoUser(userSession.getCredentials())) {
                    getApplicationSettings().setPaperTradingLogonState(1);
                    AppLog.logWithFlag("BaseClient: changing \"Scary Red\" state to \"Real Logon Seen\"", true);
                }

                AppLog.logWithFlag("Delayed data auto acceptance is:" + userStore.isAllowAutoDelayed(), true);

                UiUtils.sendPendingMessages();
            } else {
                AppLog.logAlert("BaseClient.onLoggedIn: logged in with unknown user type doesn't supporting user specific configuration -" + db);
                QuotesPageManager.reset();
            }
        } catch (UserPersistentStorage.NoUserPersistentStorageException e) {
            AppLog.logAlert("BaseClient.onLoggedIn: No user persistent storage found");
        }
    }

    /**
     * Test mode follows whether the user store has a paper account. The engine is created once
     * with the FYI row count as page size and a resource-defined record limit, then reused on
     * later calls. The intro controller and settings are rebuilt on each call.
     */
    private void initFyiManager(PersistentStore userStore) throws UserPersistentStorage.NoUserPersistentStorageException {
        boolean isTestMode = userStore.hasPaperAccount();

        initFyiSettings();

        if (fyiManager == null) {
            int pageSize = UiUtils.getFyiRowCount();
            int maxRecordsCount = getContext().getResources().getInteger(atws.shared.ResourceIds.fyiManager_maxRecordsCount_moreRequest);
            fyiManager = new FyiEngine(pageSize, maxRecordsCount);
        }
        fyiManager.setTestMode(isTestMode);

        fyiIntroController = new atws.shared.analytics.NotificationIntroController();
        fyiManager.setSettings(new fyi.settings.FyiSettings(fyiIntroController));
    }

    /**
     * Ratings are asked only from a user logged in with a real (not demo) account.
     */
    @Override
    public boolean canRequestRatings() {
        return isLoggedIn() && !isDemo();
    }

    @Override
    public IntroControllers introControllers() {
        // The returned object reads fyiIntroController on every call, so it reflects whichever
        // controller the latest initFyiManager created.
        return new IntroControllers() {
            @Override
            public fyi.source.FyiNotificationSource fyiIntroController() {
                return fyiIntroController;
            }
        };
    }

    /**
     * Always resets the decision maker; when it was already started and the features allow it, it
     * is also asked to load again with a null callback.
     */
    private void initAlertService() {
        DecisionMakerManager decisionMakerManager = DecisionMakerManager.INSTANCE;
        if (decisionMakerManager.isStarted() && getAccountManager().stopAuth().isDecisionMakerAllowed()) {
            decisionMakerManager.reset();
            decisionMakerManager.whenLoaded(null);
        } else {
            decisionMakerManager.reset();
        }
    }

    private static void initFyiSettings() {
        SettingsLoader.onLoadingChanged(Providers.getServiceProvider().isProviderSet());
        FyiBadge.clearCount();
    }

    /**
     * Registers for push and then starts the FYI engine on the WorkerThread. The engine gets the
     * registration token only when the user store has push notifications enabled; otherwise, and
     * on failure, it starts with "-1". With no user store it starts with "-1" at once on the
     * calling thread.
     */
    private void subscribeForFyis() {
        unsubscribeFromFyis();
        final PersistentStore store = UserPersistentStorage.getStore();
        if (store != null) {
            new PushRegistrationManager().register(new PushRegistrationManager.RegistrationCallback() {
                @Override
                public String getPushToken() {
                    return store.getGcmRegistrationId();
                }

                @Override
                public String getSenderId() {
                    return store.getGcmSenderId();
                }

                @Override
                public String getAppId() {
                    return store.getGcmRegistrationId();
                }

                @Override
                public void onRegistered(final PushRegistrationManager.RegistrationResult result) {
                    WorkerThread.getInstance().submit(new Runnable() {
                        @Override
                        public void run() {
                            PersistentStore store = UserPersistentStorage.getStore();
                            boolean globalRegistrationEnabled = (store != null && store.isPushNotificationsEnabled());
                            String registrationID = result.getToken();
                            AppLog.info("subscribeForFYIs.pushRegistrationManager.register.onOk() registrationId=" + registrationID);
                            fyiManager.start(globalRegistrationEnabled ? registrationID : "-1");
                        }
                    });
                }

                @Override
                public void onFailed(final String cause) {
                    WorkerThread.getInstance().submit(new Runnable() {
                        @Override
                        public void run() {
                            AppLog.logAlert(cause);
                            fyiManager.start("-1");
                        }
                    });
                }
            });
        } else {
            AppLog.logAlert("no UserPersistent");
            fyiManager.start("-1");
        }
    }

    /**
     * Passes the current engine to the subscribe methods of FyiBadge and FyiMessageDispatcher;
     * subscribeForFyis calls it before every registration.
     */
    private void unsubscribeFromFyis() {
        FyiBadge.getInstance().subscribe(fyiManager);
        FyiMessageDispatcher.getInstance().subscribe(fyiManager);

    }

    /**
     * Expected on the WorkerThread; a call from another thread is only logged, not rejected. FYI
     * handling is detached and destroyed first, then currency caches, heartbeat, settings, scanner
     * and quote caches are cleared. The session is dropped, which resets user storage, and the
     * account manager's account and listeners are released. The field keeps the destroyed engine,
     * and initFyiManager reuses a non-null engine.
     */
    public void logoutAndDisconnect(boolean interactiveDisconnect) {
        if (!WorkerThread.getInstance().isCurrentThread()) {
            AppLog.logAlert("logoutAndDisconnect called outside WorkerThread ( OK if exit)");
        }
        // unregister the FYI manager
        FyiBadge.getInstance().unsubscribe(fyiManager);
        FyiMessageDispatcher.getInstance().unsubscribe(fyiManager);
        if (fyiManager != null) {
            fyiManager.destroy();
        }

        LaunchpadSubscription.getInstance().unsubscribe();

        DecisionMakerManager decisionMakerManager = DecisionMakerManager.INSTANCE;
        decisionMakerManager.reset();

        AvailableCurrenciesManager.INSTANCE.reset();
        RateCache.INSTANCE.clear();
        CashPositionsManager.INSTANCE.reset();
        CurrencyIncrementManager.INSTANCE.clear();

        getConnectionConfig().stopHeartbeat();

        SettingsStore.clearInstance();

        ScannerCache.reset();
        QuotesPageManager.getInstance().clearCaches();

        setUserCredentials(null, false);

        getAccountManager().setDisconnecting(interactiveDisconnect);
        // the next login's account list replaces this user's
        getAccountManager().getAllocationHolder().cleanup(AllocationDataHolder.CleanupType.CLEAN_ON_LOGOUT);
        getAccountManager().activateAccount(null, false);
        getAccountManager().setOrdersListener(null);
        getAccountManager().setMessageListener(null);
        getAccountManager().setErrorListener(null);
        getAccountManager().setUserMessageListener(null);
        getAccountManager().setBulletinListener(null);
        getAccountManager().setAuthListener(null);
        getAccountManager().setStatusListener(null);

        seamless = false;
        logo = null;
        PriceRules.clearShownRules();
    }

    public void disconnect(boolean cancelSession) {
        // Delegates to reconnect without forcing a disconnect.
        reconnect(cancelSession, false);
    }

    public abstract void reconnect(boolean cancelSession, boolean forceDisconnect);

    @Override
    public boolean isPaperTrading() {
        Control account = getAccountManager();
        // Every condition must hold: logged in, first run, orders enabled and not disabled, not
        // live mode, not an applicant, and no FIX login required.
        return account.isLoggedIn() && isFirstRun() && account.getOrderManager().isEnabled() &&
                !isLiveMode() && !account.stopAuth().isApplicant() && !account.getOrderManager().isDisabled() &&
                !account.isFixLoginRequired();
    }

    @Override
    public boolean isMobileEnabled() {
        Control account = getAccountManager();
        // True for an applicant outside live mode, but never while a login is in progress.
        return !account.isLoginInProgress() && account.stopAuth().isApplicant() && !isLiveMode();
    }

    @Override
    public boolean isTwoFactor() {
        Control account = getAccountManager();
        AllowedFeatures features = account.stopAuth();
        // Reports two-factor only when the stored flag says ORDANYMD was seen before, the current
        // features no longer carry it, and the second factor is not marked done. Example:
        // logged-in first-run non-applicant with orders enabled, isOrdAnyMd false, isOrdAnymdSeen
        // true, isSecondFactorDone false gives true; any other combination gives false.
        if (account.isLoggedIn() && isFirstRun() && account.getOrderManager().isEnabled() && !features.isApplicant()) {
            PersistentStore userStore = UserPersistentStorage.getStore();
            if (!features.isOrdAnyMd() && userStore != null && userStore.isOrdAnymdSeen() && !userStore.isSecondFactorDone()) {
                return true;
            }
        }
        return false;
    }

    public boolean isPaperEligible() {
        PersistentStore userStore = UserPersistentStorage.getStore();
        // Needs read-only features and a user store that has a paper account; without a store the
        // answer is false.
        return getAccountManager().stopAuth().isReadOnly() && (userStore != null) && userStore.hasPaperAccount();
    }

    @Override
    public boolean isAlertsEnabled() {
        // Since && binds tighter than ||, this is true when not a first run, or the session is not
        // ready, or the current credentials are a paper session.
        return !isFirstRun() || !isSessionReady() || getDatabase() != null && UserCredentials.isPaperSession(getDatabase().getCredentials());
    }

    /**
     * On a first run, or when there is no demo login, the result is the display login lowercased
     * (for example "ABC123" becomes "abc123"), or null without credentials. Otherwise it is the
     * trimmed, lowercased demo login encoded by CloudStorage. The final check overrides retVal
     * whenever a login pair with a non-null first name exists, which only the first branch
     * produces.
     */
    public String getEncryptedClientName() {
        UserSession db = getDatabase();
        UserCredentials c = db != null ? db.getCredentials() : null;
        String du = c != null ? c.getDemoLogin() : null;
        StringPair ids = null;
        String retVal = null;
        if (isFirstRun() || AppLog.isEmpty(du)) {
            ids = getLoginPair();
            if (ids != null) {
                String loginUserName = ids.getFirst();
                if (AppLog.areEqual(loginUserName, ids.getSecond())) {
                    AppLog.logWithFlag(String.format("mapProdToPaper-encrypted client name is based on PAPER userName=%s instead of PROD userName=%s .", StringUtils.encryptString(loginUserName), StringUtils.encryptString(getAccountId())), true);
                } else {
                    AppLog.logWithFlag(String.format("mapProdToPaper-encrypted client name is based on userName=%s.", StringUtils.encryptString(loginUserName)), true);
                }
            } else {
                AppLog.logAlert("encrypted client name failed due missing userCredentials");
            }
        } else {
            if (!AppLog.isEmpty(du)) {
                retVal = CloudStorage.encode(AppLog.trim(du).toLowerCase());
                AppLog.logWithFlag(String.format("demo=email-encrypted client name is based on email '%s'", retVal), true);
            }
        }

        if ((ids != null) && (ids.getFirst() != null)) {
            retVal = ids.getFirst().toLowerCase();
        }
        return retVal;
    }

    /**
     * Pairs the display login (first) with the paper user name (second); null when there is no
     * session or credentials.
     */
    private StringPair getLoginPair() {
        UserSession db = getDatabase();
        UserCredentials userCredentials = null;
        if (db != null) {
            userCredentials = db.getCredentials();
        }
        if (userCredentials == null) {
            return null;
        }
        String prod = userCredentials.getDisplayLogin();

        String paper = userCredentials.getPaperUserName();
        return new StringPair(prod, paper);
    }

    public void clearTokens(AuthType authType) {
        clearTokens(authType, false);
    }

    /**
     * A null type is treated as NULL_TYPE. Password and NULL_TYPE codes reset the soft, permanent
     * and TST stores, but not the SST store, and on logout also clear the saved IB Key PIN. Any
     * other code resets one store, chosen by the first matching check, and unknown codes are only
     * logged.
     */
    public void clearTokens(AuthType authType, boolean logout) {
        if (authType == null) {
            authType = AuthType.NULL_TYPE;
        }
        AppLog.logWithFlag("Clearing tokens for code:" + authType, true);

        int value = authType.getCode();
        if (AuthType.isPassword(value) || AuthType.NULL_TYPE.getCode() == value) {
            sessionTokens.resetAuth();
            tokenCache.resetAuth();
            userTokens.resetAuth();
            if (logout) {
                new IbKeyPlatform(Providers.getServiceProvider().getApplication()).clearSavedPin();
            }

        } else if (AuthType.isSoft(value)) {
            sessionTokens.resetAuth();
        } else if (AuthType.isPermanent(value)) {
            tokenCache.resetAuth();
        } else if (AuthType.isTst(value)) {
            userTokens.resetAuth();
        } else if (AuthType.isSst(value)) {
            pushRegistry.resetAuth();
        } else {
            AppLog.logAlert(String.format("BaseClient.clearAvailableTokens: failed to clear token for %s", authType));
        }
    }

    /**
     * The first token with decrypted data becomes the reference, in the order session, TST,
     * permanent. Each later token is added only if its decrypted data matches that reference. The
     * reference is taken even from a session token that addTokenIfValid drops for an empty source.
     * Example: session "u1" and TST "u2" means TST is skipped and the permanent token is checked
     * against "u1". The SST store is loaded, but its token is not added.
     */
    public LoadedTokenDataList buildAvailableTokens() {
        LoadedTokenDataList loadedTokenDataList = new LoadedTokenDataList();

        LoadedTokenData sessionToken = sessionTokens.loadInitialToken();
        String sessionTokenDData = sessionToken != null ? sessionToken.getDecryptedData() : null;
        addTokenIfValid(loadedTokenDataList, sessionToken, sessionTokenDData);

        LoadedTokenData tst = userTokens.getTokenData();
        String tstBData = sessionTokenDData;
        if (sessionTokenDData == null && tst != null) {
            tstBData = tst.getDecryptedData();
        }
        addTokenIfValid(loadedTokenDataList, tst, tstBData);

        LoadedTokenData perm = tokenCache.loadInitialTokenData();
        String permData = tstBData;
        if (tstBData == null && perm != null) {
            permData = perm.getDecryptedData();
        }
        addTokenIfValid(loadedTokenDataList, perm, permData);

        pushRegistry.loadInitialToken();

        return loadedTokenDataList;
    }

    /**
     * Tokens that are null or have an empty source are dropped silently. A null loginData accepts
     * any token, and a mismatch is logged and dropped.
     */
    private static void addTokenIfValid(LoadedTokenDataList loadedTokenDataList, LoadedTokenData source, String loginData) {
        if (source == null || source.getSource().isEmpty()) {
            return;
        }
        if ((loginData != null && !AppLog.areEqual(loginData, source.getDecryptedData()))) {
            AppLog.logAlert(source.getMethod() + " skipped due to user name mismatch with preferred!");
        } else {
            loadedTokenDataList.add(source);
        }
    }

    /**
     * Finishes the request at once when the list is empty or has no TST without a soft token;
     * otherwise the TST controller takes the request and starts its auth.
     */
    public void processTokenUpdate(atws.shared.auth.token.TokenRequest request) {
        LoadedTokenDataList list = request.getTokens();
        if (AppLog.isEmpty(list) || !list.hasTstWithoutSoft()) {
            request.finish(list);
        } else { // update tst
            userTokens.startAuth(request);
        }
    }

    protected boolean isSeamlessEnabled() {
        // Requires demo to be allowed and the nearest-server option to be disabled in settings.
        return isDemoAllowed() && getApplicationSettings().isNearestServerDisabled();
    }

    public static boolean isDemoAllowed() {
        return DeviceInfo.isDemoActive();
    }

    public static boolean isDemoRestricted() {
        return DeviceInfo.isDemoActive();
    }

    /**
     * Uses getInstance(), so a client must have been constructed before this is called.
     */
    public static boolean isSessionReady() {
        Control account = getAccountManager();
        AllowedFeatures features = account.stopAuth();
        return !getInstance().isBackground() && features.isSha1ReadOnly() && account.getSessionId() != null;
    }

    public static void logAccountState(String tag) {
        Control account = getAccountManager();
        AllowedFeatures features = account.stopAuth();
        // The tag is prepended without a separator. Empty strings in the first two slots mean the
        // condition holds, and "NONE" means it does not.
        String msg = tag + String.format("%s Demo, is %s Applicant, SHA-1 is %s, Read-Only is %s.",
                getInstance().isBackground() ? "" : "NONE",
                features.isApplicant() ? "" : "NONE",
                features.isSha1ReadOnly() ? "allowed" : "restricted",
                account.getSessionId() != null ? "allowed" : "restricted");

        AppLog.logWithFlag(msg, true);
    }

    @Override
    public void attachConnectionListener(CommunicationFailure communicationFailure) {
        // Only marks the Launchpad subscription as unsubscribed; the failure argument is not read.
        LaunchpadSubscription.getInstance().markUnsubscribed();
    }

    public static long getSeamlessElapsed() {
        // If the timer was never started or was reset, the timestamp is 0, so this returns the
        // current epoch milliseconds rather than a short interval.
        long elapsedMSec = System.currentTimeMillis() - BaseClient.seamlessTimestamp;
        return elapsedMSec;
    }

    public static void startSeamlessTimer() {
        seamlessTimestamp = System.currentTimeMillis();
    }


    public static void resetSeamlessTimer() {
        AppLog.info("resetSeamlessPassedTimestamp");
        seamlessTimestamp = 0;
    }
}
