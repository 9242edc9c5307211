/*
 * Keeps one process-wide controller, made lazily by getInstance, that holds the server connection,
 * the login and account state, the contract record caches and the registered listeners and message
 * handlers. Outgoing requests go through sendMessage, which registers a reply listener under the
 * message's request id on the connection's dispatcher and then writes the message on the
 * connection. connect wires a new connection's dispatcher to the login processor, the notify
 * processor, the market data processor and the stored handlers, so handlers added while
 * disconnected still get registered. Market data subscriptions are rebuilt from the contract and
 * snapshot holders and sent in one request by requestAccountSummary, which most record and account
 * changes call. Login state moves through login, onLoginCompleted and clearAuth, and the status
 * listeners among the registered listeners hear of log in and log out.
 */
package app.control;

import account.Account;
import account.AccountChangeListener;
import account.AccountDataAdapter;
import account.AccountRequestMessage;
import account.AllocationDataHolder;
import account.AllocationListener;
import account.CompletionListener;
import alerts.ScannerItemsListener;
import alerts.ScannerProfile;
import alerts.ScannerResponseListener;
import alerts2.AlertService;
import app.core.AppLog;
import app.core.EventDispatcher;
import app.core.NetworkIdentity;
import app.core.ObjectList;
import app.cloud.s3.CloudStorage;
import app.currency.request.CurrencyListListener;
import app.feed.FeedState;
import app.fix.UpdateListener;
import app.marketdata.QuoteListener;
import app.mta.MtaDefaults;
import app.news.NewsDetailsCollector;
import app.news.NewsStorage;
import app.order.ContractListener;
import app.order.DataListener;
import app.order.LiveOrdersSubscription;
import app.order.MarketDataHandler;
import app.order.OrderStatusSubscription;
import app.orders.OrderUpdateForwarder;
import app.portfolio.OrderCode;
import app.portfolio.PartitionStorage;
import app.portfolio.Portfolio;
import app.portfolio.PortfolioMessage;
import app.prompt.ContractSpec;
import app.prompt.PromptRequest;
import app.prompt.SecType;
import app.sign.SignCallback;
import app.user.UserSession;
import atws.shared.app.WorkerThread;
import bulletins.Bulletin;
import bulletins.BulletinListener;
import bulletins.ErrorMessageListener;
import bulletins.FxStatus;
import bulletins.FxStatusListener;
import bulletins.MessageDispatcher;
import bulletins.Notice;
import bulletins.UserMessage;
import bulletins.UserMessageListener;
import com.connection.connect.ConnectionParams;
import com.connection.connect.OutgoingMessage;
import com.connection.util.ServerResponse;
import handlers.MessageListener;
import messages.Message2;
import messages.fields.MessageFields;
import session.Dispatcher;
import session.SessionConnection;
import study.TimeSeriesManager;
import web.request.MessageSink;
import web.request.TabRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The central controller: it owns the connection to the server, the session and user state, the
 * record caches and subscriptions, and sends the requests of the screens.
 */
public class Control {

    /**
     * A static flag that the instance method setAllowCompetition also writes, so the value is
     * shared across the process and read back by isAllowCompetition.
     */
    public static boolean allowCompetition;
    /**
     * Read by isTooltipTestMode.
     */
    public static boolean debugMode;
    public static boolean logEnabled;

    /**
     * The single controller, created by the first getInstance call and kept for the life of the
     * process.
     */
    private static Control s_instance;

    /**
     * Synchronized so that threads racing on first use get the same instance; later calls still
     * take the class lock.
     */
    public static synchronized Control getInstance() {
        if (s_instance == null) {
            s_instance = new Control();
        }
        return s_instance;
    }

    public static Control instance() {
        return getInstance();
    }

    // build and logging flags, all taken from the platform identity

    /** Verbose logging of the controller's traffic; on while debug logging is on. */
    public static boolean isAuthenticating() {
        return AppLog.isEnabled();
    }

    /**
     * isAuthenticating, isLoggingEnabled and isDebug answer with the same AppLog flag.
     */
    public static boolean isLoggingEnabled() {
        return AppLog.isEnabled();
    }

    public static boolean isDebug() {
        return AppLog.isEnabled();
    }

    public static boolean isDebugBuild() {
        // With no platform identity set up yet this answers false.
        NetworkIdentity identity = NetworkIdentity.getInstance();
        return identity != null && identity.isDevelopmentVersion();
    }

    public static boolean isDemoBuild() {
        // Matched case-insensitively anywhere in the name, so an app named MyDemoApp counts as a
        // demo build; with no name the default constant is tested, which contains neither demo nor
        // paper.
        return getDefaultAppName().toLowerCase().contains("demo");
    }

    public static boolean isPaperBuild() {
        return getDefaultAppName().toLowerCase().contains("paper");
    }

    public static boolean isBranded() {
        // True when the identity names an app other than the default one.
        return brandName() != null;
    }

    /** The application name when it is not the default one, else null. */
    public static String brandName() {
        NetworkIdentity identity = NetworkIdentity.getInstance();
        String name = identity != null ? identity.getAppName() : null;
        // An empty name and the default name both give null; for example aTws gives null and Foo
        // gives Foo.
        return AppLog.isEmpty(name) || DEFAULT_APP_NAME.equals(name) ? null : name;
    }

    /**
     * The fallback of getDefaultAppName, and the name that brandName treats as unbranded.
     */
    private static final String DEFAULT_APP_NAME = "aTws";
    /** Period of the snapshot updates, in ms. */
    private static final long UPDATE_INTERVAL = 1000L;

    public static String getDefaultAppName() {
        NetworkIdentity identity = NetworkIdentity.getInstance();
        String name = identity != null ? identity.getAppName() : null;
        // Falls back to the default constant when there is no identity or its name is empty, so
        // callers such as isDemoBuild can lower-case the result directly.
        return AppLog.isEmpty(name) ? DEFAULT_APP_NAME : name;
    }

    public static boolean isAllowCompetition() {
        return allowCompetition;
    }

    // state

    private final AllowedFeatures m_features = new AllowedFeatures();
    /**
     * Contract records, found or made by getRecord; its subscriptions go out together with the
     * snapshot holder's in requestAccountSummary, and markDisconnected disables its records.
     */
    private final MarketDataCache m_contractDataHolder = new MarketDataCache();
    /**
     * Snapshot records, opened by subscribe and joined by requestContract and the subscribe
     * methods through addList; its market data items follow the contract holder's in a request.
     */
    private final SessionManager m_snapshotHolder = new SessionManager();
    private final MarketDataCache m_accountDataHolder = new MarketDataCache();
    private final AllocationDataHolder m_allocationHolder = new AllocationDataHolder();
    private final FeedState m_feedState = new FeedState();
    /**
     * Copy-on-write so that a listener may add or remove itself while activateAccount walks the
     * list; addAccountListener keeps duplicates out.
     */
    private final List<AccountChangeListener> m_accountListeners = new CopyOnWriteArrayList<AccountChangeListener>();
    /**
     * Mixed listeners: the notify processor, statusListeners and connect pick them out by
     * instanceof, so one object can serve several roles.
     */
    private final List<Object> m_listeners = new CopyOnWriteArrayList<Object>();
    /**
     * Kept here as well as on the dispatcher so that connect can register them again on each new
     * connection's dispatcher.
     */
    private final List<MessageListener> m_handlers = new CopyOnWriteArrayList<MessageListener>();
    private final Map<String, Long> m_namedValues = new ConcurrentHashMap<String, Long>();
    /**
     * Halt counts keyed by service name or, from notifyContractHalted, by the contract id as text.
     */
    private final Map<String, Integer> m_haltedContracts = new ConcurrentHashMap<String, Integer>();
    private final Map<String, Map<String, String>> m_accountMaps = new ConcurrentHashMap<String, Map<String, String>>();

    /**
     * Null until the first connect; connect replaces it and hands the previous one to the new
     * connection. The send methods test it for null.
     */
    private SessionConnection m_connection;
    private UserSession m_userSession;
    private Account m_selectedAccount;
    /**
     * Keyed by the list of account and filter; list equality compares the elements, so the same
     * pair finds the same Portfolio.
     */
    private final Map<List<Object>, Portfolio> m_portfolios = new ConcurrentHashMap<List<Object>, Portfolio>();
    /**
     * An account picked but not yet activated; getPendingAccount prefers it and activateAccount
     * clears it.
     */
    private Account m_pendingAccount;
    private String m_pendingAccountIds;
    /**
     * Stateless view of the session's mode; it reads this controller back through getInstance.
     */
    private ConnectionMode m_orderManager = new ConnectionMode();
    private CloudStorage m_cloudStorage;
    private PartitionStorage m_partitionStorage;
    private OrderUpdateForwarder m_forwarder;
    private Object m_rolloverProcessor;
    private MtaDefaults m_accountState;
    private TimeSeriesManager m_sessionTracker;
    private PingConfig m_pingConfig = new PingConfig();
    private chart.CapabilityMap m_capabilities = new chart.CapabilityMap("");
    private String m_loginName;
    private String m_loginToken;
    private String m_webName;
    private String m_webClientName;
    private String m_lastChallenge;
    private long m_lastChallengeTime;
    private String m_companyName;
    private String m_readOnlyCode;
    private Map<String, String> m_tokenNames = new HashMap<String, String>();
    private long m_heartbeat;
    /**
     * Server clock minus local clock in ms; it stays Long.MAX_VALUE until the first setServerTime
     * call.
     */
    private long m_serverTimeDiff = Long.MAX_VALUE;
    /**
     * Counted up by login and set back to zero by onLoginCompleted.
     */
    private int m_loginAttempts;
    private boolean m_paperMode;
    private boolean m_allowReconnect = true;
    /**
     * Set by setConnectedFlag and cleared by markDisconnected; isConnected also asks the
     * connection object itself.
     */
    private boolean m_connected;
    private boolean m_loggedIn;
    private boolean m_disconnecting;
    private boolean m_redirecting;
    private boolean m_reconnecting;
    /**
     * Set by onLoginCompleted and not cleared anywhere in this class, so it stays true after a
     * logout.
     */
    private boolean m_initialized;
    private boolean m_pendingSwitch;
    private boolean m_portfolioRefresh;
    private boolean m_accountSummaryStale;
    private boolean m_baseCurrencyEnabled = true;
    /**
     * Made by addListener from the first AppCallbacks listener; until then getAuthController
     * answers with NO_OP.
     */
    private app.auth.AuthController m_authController;
    /**
     * The login reply; the cloud, logo, watchlist and server getters read it and answer null until
     * it is stored.
     */
    private app.auth.AuthProgress m_authProgress;
    private app.analytics.TelemetryRecorder m_telemetry = new app.analytics.TelemetryRecorder();
    private String m_fyiLogId;
    /**
     * The request id of each news collector, so cancelNewsDetails can unregister the reply
     * listener it was given.
     */
    private final Map<NewsDetailsCollector, String> m_newsRequests = new ConcurrentHashMap<NewsDetailsCollector, String>();

    // accessors of the parts it owns; the config-like accessors answer with the controller or
    // its features, which hold those settings

    public AllowedFeatures stopAuth() {
        // This and the eight accessors after it return the one AllowedFeatures instance, so a
        // change seen through one is seen through all of them.
        return m_features;
    }

    public AllowedFeatures allowedFeatures() {
        return m_features;
    }

    public AllowedFeatures features() {
        return m_features;
    }

    public AllowedFeatures getFeatures() {
        return m_features;
    }

    public AllowedFeatures getSettings() {
        return m_features;
    }

    public AllowedFeatures getConfig() {
        return m_features;
    }

    public AllowedFeatures getUserSettings() {
        return m_features;
    }

    public AllowedFeatures getIbKeyFeatures() {
        return m_features;
    }

    public AllowedFeatures getServerInfo() {
        return m_features;
    }

    public Control config() {
        // config, settings, getAppConfig and getController answer with this controller itself.
        return this;
    }

    public Control settings() {
        return this;
    }

    public Control getAppConfig() {
        return this;
    }

    public Control getController() {
        return this;
    }

    public MarketDataCache getContractDataHolder() {
        return m_contractDataHolder;
    }

    public SessionManager getContractSnapshotHolder() {
        return m_snapshotHolder;
    }

    public MarketDataCache getAccountDataHolder() {
        return m_accountDataHolder;
    }

    public AllocationDataHolder getAllocationHolder() {
        return m_allocationHolder;
    }

    public TimeSeriesManager getSessionTracker() {
        // Fetched from the TimeSeriesManager singleton on the first call and cached in the field
        // afterwards.
        if (m_sessionTracker == null) {
            m_sessionTracker = TimeSeriesManager.getInstance();
        }
        return m_sessionTracker;
    }

    public FeedState getTimerTaskHolder() {
        return m_feedState;
    }

    /** The worker thread on which record updates are applied, once it runs. */
    public EventDispatcher getLoginParams() {
        // runOnDispatcher relies on this: when it answers null, posted tasks run on the caller's
        // thread instead.
        return WorkerThread.getInstance();
    }

    public SessionConnection getDispatcher() {
        return m_connection;
    }

    public Dispatcher getDispatcherOrNull() {
        // Null before the first connect; the methods that register handlers or processors test for
        // that and keep the object in a field for connect to apply later.
        return m_connection != null ? m_connection.stopDispatchThread() : null;
    }

    public ConnectionMode getOrderManager() {
        return m_orderManager;
    }

    public PingConfig getPingConfig() {
        return m_pingConfig;
    }

    public CloudStorage getCloudStorage() {
        return m_cloudStorage;
    }

    public CloudStorage getAccountCode() {
        // Returns the same cloud storage as getCloudStorage, which is null until onLoginCompleted
        // creates it.
        return m_cloudStorage;
    }

    public PartitionStorage getRequestSender() {
        // Answers with the partition storage that setPartitionStorage last stored, or null.
        return m_partitionStorage;
    }

    public void setPartitionStorage(PartitionStorage storage) {
        m_partitionStorage = storage;
    }

    public MtaDefaults getAccountState() {
        return m_accountState;
    }

    /** Asks for the trading assistant's defaults (alert action T); the reply holds them in DATA. */
    private void requestAccountState() {
        // Called after each completed login; until the reply comes, getAccountState answers with
        // the previous defaults or null.
        sendRequest(alerts2.AlertRequestMessage.createDefault(), new alerts2.Base64Codec("MtaDefaults") {
            @Override
            protected void onReply(messages.MessageProxy msg) {
                // Each reply replaces the stored defaults on the thread that delivers it; the
                // field has no lock.
                m_accountState = new MtaDefaults(MessageFields.DATA.get(msg));
            }
        });
    }

    public AccountInfo getAccountInfo() {
        // Built afresh on each call from the selected account's code; null while no account is
        // selected.
        return m_selectedAccount != null ? new AccountInfo(new ContractSpec(m_selectedAccount.getCode())) : null;
    }

    // connection

    public void connect(ConnectionParams params) {
        SessionConnection previous = m_connection;
        // The previous connection, possibly null, goes to the new one's constructor before the
        // field is replaced.
        m_connection = new SessionConnection(params, previous);
        // Cleared so that a new connection does not carry the logout state that setDisconnecting
        // set.
        m_disconnecting = false;
        m_connection.start();
        // After start the dispatcher is wired in order: login processor (NO_OP until an
        // AppCallbacks listener arrives), notify processor, market data processor, then each
        // stored handler.
        m_connection.stopDispatchThread().setLoginProcessor(getAuthController());
        m_connection.stopDispatchThread().setNotifyProcessor(m_notifyProcessor);
        m_connection.stopDispatchThread().registerProcessor(m_marketDataProcessor);
        for (MessageListener handler : m_handlers) {
            m_connection.stopDispatchThread().registerProcessor(handler);
        }
        // A rollover processor stored before connecting is applied to the new dispatcher here;
        // setRolloverProcessor covers a dispatcher that already exists.
        if (m_rolloverProcessor != null) {
            m_connection.stopDispatchThread().setRolloverProcessor((dispatch.RolloverHandler) m_rolloverProcessor);
        }
        // the connection's listener starts its connection thread
        for (Object listener : m_listeners) {
            // The first registered ConnectionCallback becomes the connection's listener; the loop
            // stops there, so later ones are not set.
            if (listener instanceof com.connection.connect.ConnectionCallback) {
                m_connection.setListener((com.connection.connect.ConnectionCallback) listener);
                break;
            }
        }
    }

    /**
     * Logs the user of the session in on the open connection: the logon request with the user's
     * name and password is sent from the worker thread, then the client info (the session's
     * settings) as a capabilities change; the server's login reply goes on to the login processor.
     */
    public void connectSession(final app.auth.UserCredentials credentials, long loginTime, boolean compete,
            boolean firstTimeUser, String farm, boolean seamless, boolean noRedirect, WorkerThread worker,
            request.RequestFilter capabilities, boolean sessionSwitch, Object listener,
            bulletins.SessionParams clientInfo, boolean mobileTrader) {
        // Stored before the worker runs, so getLoginName answers with this name while the logon is
        // still on its way.
        m_loginName = credentials.getUsername();
        // The sends run on the worker thread, the logon first and the capabilities change after
        // it, in that order on the connection.
        worker.post(new Runnable() {
            @Override
            public void run() {
                sendMessage(session.LogonRequest.create(credentials.getUsername(), credentials.getPassword()), null);
                if (clientInfo != null) {
                    sendMessage(bulletins.CapabilitiesChange.create(clientInfo), null);
                }
            }
        });
    }

    public void disconnect(String reason, boolean allowReconnect) {
        m_allowReconnect = allowReconnect;
        // The local state is marked disconnected before the connection is closed, so isConnected
        // already answers false while disconnectWithReason runs.
        markDisconnected(reason, allowReconnect);
        if (m_connection != null) {
            m_connection.disconnectWithReason(reason);
        }
    }

    public void markDisconnected(String reason, boolean allowReconnect) {
        AppLog.info("disconnected: " + reason);
        m_connected = false;
        m_allowReconnect = allowReconnect;
        // Records in both holders stay in place but are disabled; their subscriptions are not
        // dropped here.
        m_contractDataHolder.setAllEnabled(false);
        m_snapshotHolder.setAllEnabled(false);
    }

    public void reconnect(String reason, boolean allowReconnect) {
        // Does nothing before the first connect. The params are read before disconnect so the new
        // connection is built from the same settings; m_reconnecting stays set until
        // setConnectedFlag(true) or a completed login clears it.
        if (m_connection != null) {
            m_reconnecting = true;
            ConnectionParams params = m_connection.getSettings();
            disconnect(reason, allowReconnect);
            connect(params);
        }
    }

    public void redirectLogin(String url) {
        // The flag is set even with no connection; setConnectedFlag(true) clears it.
        m_redirecting = true;
        if (m_connection != null) {
            m_connection.stopDispatchThread().onRedirect(url);
        }
    }

    /** Sends the key exchange; the server's reply switches the dispatcher to the secure channel. */
    public void startSecureConnect() {
        if (m_connection != null) {
            // The dispatcher's request is written straight to the connection, not through
            // sendMessage, so no reply listener is registered and no request id comes back.
            m_connection.send(m_connection.stopDispatchThread().createRequest());
        }
    }

    public void handleServerResponse(ServerResponse response) {
        if (m_connection != null) {
            // Feeds the response into the dispatcher as if it had come over the connection; it is
            // dropped when there is no connection object.
            m_connection.stopDispatchThread().handleMessage(response);
        }
    }

    public boolean isConnected() {
        // Three conditions: the flag from setConnectedFlag, a connection object and that
        // connection's own state; connect alone does not set the flag.
        return m_connected && m_connection != null && m_connection.isConnected();
    }

    public void setConnectedFlag(boolean connected) {
        // Reaching the connected state ends a reconnect or redirect in progress; false leaves
        // those two flags as they are.
        m_connected = connected;
        if (connected) {
            m_reconnecting = false;
            m_redirecting = false;
        }
    }

    /** The logout's disconnect (BaseClient.logoutAndDisconnect): the logged-in state ends, then the connection; its listener is told. */
    public void setDisconnecting(boolean disconnecting) {
        m_disconnecting = disconnecting;
        // clearAuth and the logout disconnect, with reconnect disallowed, run for either value of
        // the argument; the argument only sets the flag.
        clearAuth();
        disconnect("logout", false);
    }

    public void setRedirecting(boolean redirecting) {
        m_redirecting = redirecting;
    }

    public boolean isReconnecting() {
        return m_reconnecting;
    }

    /** The SSL state of the connection (see setConnection): its callers put it in the params' ssl slot. */
    public boolean isReconnectAllowed() {
        // Answers with the flag that setPaperMode and setConnection write, the same one
        // isPaperMode reads.
        return isPaperMode();
    }

    public void setAllowReconnect(boolean allow) {
        m_allowReconnect = allow;
    }

    public boolean isSecureSession() {
        // Reads the secure-connect setting from the params the connection was made with; false
        // before the first connect.
        return m_connection != null && m_connection.getSettings().isSecureConnect();
    }

    /** The vendor of the cloud storage that the login reply names. */
    public String getHostOverride() {
        // These three read the stored login reply and answer null until onLoginCompleted stores
        // it; clearAuth leaves the reply in place, so after a logout they keep the last session's
        // values.
        return m_authProgress != null ? m_authProgress.getCloudVendor() : null;
    }

    /** The access key of the cloud storage that the login reply names. */
    public String getPortOverride() {
        return m_authProgress != null ? m_authProgress.getCloudAccessKey() : null;
    }

    /** The URL of the cloud storage that the login reply names. */
    public String getServerOverride() {
        return m_authProgress != null ? m_authProgress.getCloudUrl() : null;
    }

    public void setHeartbeat(long time) {
        m_heartbeat = time;
    }

    public long getHeartbeat() {
        return m_heartbeat;
    }

    public void setServerTime(long serverTime) {
        // Offset of server minus local; a server time of 1,000,500 ms read at local 1,000,000 ms
        // gives 500, so server time is local time plus the offset.
        m_serverTimeDiff = serverTime - System.currentTimeMillis();
    }

    public void setServerTime(Long serverTime) {
        // A null time is ignored, leaving the last offset or the unset Long.MAX_VALUE.
        if (serverTime != null) {
            setServerTime(serverTime.longValue());
        }
    }

    public long getServerTimeDiff() {
        return m_serverTimeDiff;
    }

    public void setNamedValue(String name, long value) {
        m_namedValues.put(name, Long.valueOf(value));
    }

    public void setWebName(String webName) {
        m_webName = webName;
    }

    public void setWebClientName(String webClientName) {
        m_webClientName = webClientName;
    }

    public String getUserAgent() {
        // With the default name aTws and web client web this gives aTws/web; with no client name
        // it is the app name alone.
        return AppLog.isNotEmpty(m_webClientName) ? getDefaultAppName() + "/" + m_webClientName : getDefaultAppName();
    }

    public void parseTokenNames(String json) {
        Map<String, String> names = app.auth.AuthController.parseTokenNames(json);
        // A null parse result resets to an empty map instead of keeping the earlier names.
        m_tokenNames = names != null ? names : new HashMap<String, String>();
    }

    public String getVersionNames() {
        // The version names' values are joined with commas in the map's iteration order.
        return AppLog.join(new ArrayList<String>(app.auth.AuthController.getVersionNames().values()), ",");
    }

    // session and user

    public boolean isLoggedIn() {
        return m_loggedIn;
    }

    public boolean isAuthenticated() {
        // isLoggedIn alone stays true across a dropped connection until clearAuth runs; this one
        // also needs a live connection.
        return m_loggedIn && isConnected();
    }

    public boolean isInitialized() {
        return m_initialized;
    }

    /**
     * The login reply came: its values are kept, and the cloud storage of the user is opened with
     * the settings it names.
     */
    public void onLoginCompleted(app.auth.AuthProgress progress) {
        m_authProgress = progress;
        m_readOnlyCode = progress.getReadOnlyCode();
        String userName = getUserName();
        // The user name is encrypted before it goes to the cloud storage, and a missing name
        // passes null. The three overrides read m_authProgress, so it has to be stored before this
        // call.
        m_cloudStorage = CloudStorage.create(userName != null ? app.core.StringUtils.encryptString(userName) : null,
                getHostOverride(), getPortOverride(), getServerOverride());
        // The no-argument overload marks the login and sends the requests before the status
        // listeners hear onLoggedIn.
        onLoginCompleted();
        for (atws.shared.app.ConnectionStatusListener listener : statusListeners()) {
            listener.onLoggedIn();
        }
    }

    /** The connection status listeners among the registered ones (a copy: their handlers may change the list). */
    private List<atws.shared.app.ConnectionStatusListener> statusListeners() {
        List<atws.shared.app.ConnectionStatusListener> listeners = new ArrayList<>();
        for (Object listener : m_listeners) {
            if (listener instanceof atws.shared.app.ConnectionStatusListener) {
                listeners.add((atws.shared.app.ConnectionStatusListener) listener);
            }
        }
        return listeners;
    }

    public void onLoginCompleted() {
        // Called directly, without a reply, this keeps the earlier reply and cloud storage and
        // tells no status listener.
        m_loggedIn = true;
        m_initialized = true;
        m_loginAttempts = 0;
        m_reconnecting = false;
        // The market data subscriptions go out before the trading assistant's defaults are asked
        // for.
        requestAccountSummary();
        requestAccountState();
    }

    public boolean isLoginInProgress() {
        // True from the first connect until a login completes, and again after clearAuth, since
        // the connection object is kept.
        return m_connection != null && !m_loggedIn;
    }

    public int getLoginAttempts() {
        return m_loginAttempts;
    }

    /** Starts a login of the given business unit with the given auth values. */
    public void login(String businessUnitId, Map<String, String> authPayload) {
        // The attempt is counted and the logged-in state dropped before the controller starts, so
        // isLoggedIn is false while the login runs.
        m_loginAttempts++;
        m_loggedIn = false;
        getAuthController().login(businessUnitId, authPayload);
    }

    /** The login processor of the session: the one of the login controller once it is registered. */
    public app.auth.AuthController getAuthController() {
        // NO_OP answers until addListener makes a LoginProcessor from the first AppCallbacks
        // listener.
        return m_authController != null ? m_authController : app.auth.AuthController.NO_OP;
    }

    /** The user picks another second-factor device: the choice is offered again on a new connection. */
    public void startChangeDevice() {
        // The second-factor choice is reset first; reconnect then opens a new connection with
        // reconnect disallowed, and with no connection only the reset happens.
        com.connection.auth2.AuthConfig.resetSecondFactor();
        reconnect("change device", false);
    }

    /** The read-only code of the session, as a number. */
    public Integer getSessionId() {
        // A code of ' 42 ' gives 42; a code that is not a number, such as abc, gives null through
        // the caught NumberFormatException, and no code gives null.
        try {
            return m_readOnlyCode != null ? Integer.valueOf(m_readOnlyCode.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getWhiteLabelIconUrl() {
        return m_authProgress != null ? m_authProgress.getLogoUrl() : null;
    }

    /** The predefined watchlists that the login reply carries. */
    public String closeAuth() {
        return m_authProgress != null ? m_authProgress.getPredefinedWatchlists() : null;
    }

    /** The build and revision of the server, from the login reply. */
    public String resolveTokenType() {
        return m_authProgress != null ? m_authProgress.getServerVersion() : null;
    }

    public app.analytics.TelemetryRecorder getOrderHolder() {
        return m_telemetry;
    }

    /** Forgets the notification to expand once its screen has shown it. */
    public void clearFyiLogId(String logId) {
        // A null id clears the stored one whatever it is; a different id leaves it in place.
        if (logId == null || logId.equals(m_fyiLogId)) {
            m_fyiLogId = null;
        }
    }

    public String getLoginName() {
        // Prefers the name stored by connectSession, then the user name of the user session's
        // account, else null.
        return m_loginName != null ? m_loginName : m_userSession != null ? m_userSession.getAccount().getUserName() : null;
    }

    public String getUserName() {
        return getLoginName();
    }

    public String getLoginToken() {
        return m_loginToken;
    }

    public void setLoginToken(String token) {
        m_loginToken = token;
    }

    public String getLastChallenge() {
        return m_lastChallenge;
    }

    public long getLastChallengeTime() {
        return m_lastChallengeTime;
    }

    public String getLoginChallenge() {
        return m_lastChallenge;
    }

    public void setPaperMode(boolean paper) {
        m_paperMode = paper;
    }

    public boolean isPaperMode() {
        return m_paperMode;
    }

    /**
     * Sets the SSL state of the connection, as the login does from the USE_SSL setting.
     */
    public void setConnection(boolean ssl) {
        // Writes the paper-mode flag that isPaperMode, isReconnectAllowed and
        // ConnectionMode.isPaper read.
        setPaperMode(ssl);
    }

    public String getReadOnlyCode() {
        return m_readOnlyCode;
    }

    public void clearCompanyName() {
        m_companyName = null;
    }

    public String getCompanyName() {
        return m_companyName;
    }

    public boolean isPasswordChangeRestricted() {
        // The same read-only feature flag that ConnectionMode.isRestricted reads.
        return m_features.isReadOnly();
    }

    public boolean requiresFullAuth() {
        return !m_features.isFullAccess();
    }

    public boolean isSwitchToRw() {
        // True while a switch is pending and the features are still read-only; once they stop
        // being read-only this answers false even though the pending flag stays set.
        return m_pendingSwitch && m_features.isReadOnly();
    }

    public void setPendingSwitch(boolean pending) {
        m_pendingSwitch = pending;
    }

    public boolean isFixLoginRequired() {
        return !m_loggedIn;
    }

    public void setAllowCompetition(boolean allow) {
        // An instance setter for the static flag, so the value holds for the whole process and
        // isAllowCompetition reads it.
        allowCompetition = allow;
    }

    public void setRolloverProcessor(Object processor) {
        // Stored so that connect applies it to later connections, and applied at once when a
        // dispatcher exists.
        m_rolloverProcessor = processor;
        Dispatcher dispatcher = getDispatcherOrNull();
        if (dispatcher != null) {
            dispatcher.setRolloverProcessor((dispatch.RolloverHandler) processor);
        }
    }

    // accounts

    public Account getSelectedAccount() {
        return m_selectedAccount;
    }

    public void setSelectedAccount(Account account) {
        activateAccount(account, true);
    }

    public void setSelectedAccount(String accountCode) {
        // Looks the code up among the allocation holder's accounts; an empty or unknown code
        // selects null, which clears the selection.
        Account account = null;
        if (AppLog.isNotEmpty(accountCode)) {
            for (Account a : m_allocationHolder.getAllocations()) {
                if (accountCode.equals(a.getCode())) {
                    account = a;
                    break;
                }
            }
        }
        activateAccount(account, true);
    }

    public boolean isNotAccountSelected() {
        return m_selectedAccount == null;
    }

    /** The account chooser is in use: the user has more than one account to choose from. */
    public boolean isPrimaryChooserSet() {
        return m_allocationHolder.getAllocations().size() > 1;
    }

    public Account getFaAccount() {
        // The selected account counts only when it is an allocation parent;
        // ConnectionMode.isFaAccount tests this for null.
        return m_selectedAccount != null && m_selectedAccount.isAllocationParent() ? m_selectedAccount : null;
    }

    /**
     * Selects the account and tells the account listeners; with sendRequest the server first gets the new account in a
     * portfolio subscription (6398, ended at once), whose account the cash and close currencies requests (which name none)
     * follow, and the data of the new account is requested.
     */
    public void activateAccount(Account account, boolean sendRequest) {
        // AppLog.isEqual decides the change, so selecting the account already selected only clears
        // the pending one and sends nothing.
        boolean changed = !AppLog.isEqual(account, m_selectedAccount);
        m_selectedAccount = account;
        // The pending account is cleared even when the selection does not change.
        m_pendingAccount = null;
        if (changed) {
            if (sendRequest && account != null) {
                // the subscription with the account, then its end (no account)
                for (String portfolioId : new String[] {account.getAllocationOrCode(), null}) {
                    // The empty lambda is a non-null listener, so a reply listener that ignores
                    // the replies is still registered under each message's id.
                    send(PortfolioMessage.createSortRequest(OrderCode.OPEN_CODE, portfolioId, null, 0, 0, null, null, false, false, null, null,
                            null, null, null, null, null, null), message -> { });
                }
            }
            // Listeners hear the change after the portfolio messages are sent and before the
            // subscriptions are rebuilt; they get null when the selection is cleared.
            for (AccountChangeListener listener : m_accountListeners) {
                listener.onAccountChanged(account);
            }
            // A change to null also resends the subscriptions when sendRequest is set.
            if (sendRequest) {
                requestAccountSummary();
            }
        }
    }

    public Account getPendingAccount() {
        // The pending account wins over the selected one while one is set.
        return m_pendingAccount != null ? m_pendingAccount : m_selectedAccount;
    }

    /** The account that the session is on: the one picked while it is pending, else the selected one. */
    public Account getPendingAccountHint() {
        return getPendingAccount();
    }

    public void setPendingAccount(Account account) {
        m_pendingAccount = account;
    }

    public boolean hasPendingAccounts() {
        // True when the ids from onPendingAccountChange are not empty; the text is not parsed.
        return AppLog.isNotEmpty(m_pendingAccountIds);
    }

    public void onPendingAccountChange(String pendingIds) {
        m_pendingAccountIds = pendingIds;
    }

    public boolean isAllocationReady() {
        return !AppLog.isEmpty(m_allocationHolder.getAllocations());
    }

    public void addAccountListener(AccountChangeListener listener) {
        // Null and an already listed listener are skipped; contains compares with equals.
        if (listener != null && !m_accountListeners.contains(listener)) {
            m_accountListeners.add(listener);
        }
    }

    public void removeAccountListener(AccountChangeListener listener) {
        m_accountListeners.remove(listener);
    }

    public void registerAccountListener(AccountChangeListener listener) {
        addAccountListener(listener);
    }

    public void unregisterAccountListener(AccountChangeListener listener) {
        removeAccountListener(listener);
    }

    public void addListener(Object listener) {
        // The first AppCallbacks listener also becomes the login processor and is installed on the
        // current dispatcher if there is one; later AppCallbacks listeners do not replace it.
        if (listener instanceof atws.shared.app.AppCallbacks && m_authController == null) {
            m_authController = new app.auth.LoginProcessor((atws.shared.app.AppCallbacks) listener);
            Dispatcher dispatcher = getDispatcherOrNull();
            if (dispatcher != null) {
                dispatcher.setLoginProcessor(m_authController);
            }
        }
        // An account listener goes to m_accountListeners alone, so the notify processor and
        // statusListeners do not reach it even when it implements their interfaces too.
        if (listener instanceof AccountChangeListener) {
            addAccountListener((AccountChangeListener) listener);
        } else if (listener != null && !m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    public void removeListener(Object listener) {
        if (listener instanceof AccountChangeListener) {
            removeAccountListener((AccountChangeListener) listener);
        }
        // Removed from the account list, the listener list and, for a MessageListener, the
        // handlers and the dispatcher, whichever way it was added.
        m_listeners.remove(listener);
        if (listener instanceof MessageListener) {
            removeHandler((MessageListener) listener);
        }
    }

    public void addStatusListener(Object listener) {
        addListener(listener);
    }

    public void addPromptListener(Object listener) {
        addListener(listener);
    }

    public void addCompletionListener(CompletionListener listener) {
        addListener(listener);
    }

    /** The app's listeners are registered once per process (ClientManager): a set only adds. */
    public void setListener(Object listener) {
        addListener(listener);
    }

    public void setAuthListener(Object listener) {
        setListener(listener);
    }

    public void setBulletinListener(Object listener) {
        setListener(listener);
    }

    public void setErrorListener(Object listener) {
        setListener(listener);
    }

    public void setMessageListener(Object listener) {
        setListener(listener);
    }

    public void setOrdersListener(Object listener) {
        setListener(listener);
    }

    public void setStatusListener(Object listener) {
        setListener(listener);
    }

    public void setUserMessageListener(Object listener) {
        setListener(listener);
    }

    /**
     * The server's notify messages ("u"): each goes on to the registered listeners of its kind
     * (notices to the user message listeners); the time has no listener kind here.
     */
    private final MessageDispatcher m_notifyProcessor = new MessageDispatcher() {
        @Override protected void onTime() { }

        @Override public void onNotice(Notice n) {
            // Notices and user messages both reach UserMessageListener, through onMessageReceived
            // and onUserMessage.
            for (Object l : m_listeners) {
                if (l instanceof UserMessageListener) ((UserMessageListener) l).onMessageReceived(n);
            }
        }

        @Override protected void onFxStatus(FxStatus u) {
            for (Object l : m_listeners) {
                if (l instanceof FxStatusListener) ((FxStatusListener) l).onStatus(u);
            }
        }

        @Override protected void onBulletin(Bulletin b) {
            for (Object l : m_listeners) {
                if (l instanceof BulletinListener) ((BulletinListener) l).onBulletin(b);
            }
        }

        @Override protected void onUserMessage(UserMessage u) {
            for (Object l : m_listeners) {
                if (l instanceof UserMessageListener) ((UserMessageListener) l).onUserMessage(u);
            }
        }

        @Override public void onPrompt(PromptRequest p) {
            // Prompts are handed to the error message listeners.
            for (Object l : m_listeners) {
                if (l instanceof ErrorMessageListener) ((ErrorMessageListener) l).onPromptReceived(p);
            }
        }
    };

    /**
     * The server's market data messages ("i"): the fields, in their order, make one update that
     * goes to the records of the contract holder (which falls back to the snapshot holder).
     */
    private final market.MarketDataProcessor m_marketDataProcessor = new market.MarketDataProcessor() {
        @Override public void onMessage(messages.MessageProxy message) {
            Message2 update = new Message2("i");
            // The decoded message is read token by token, and the new update keeps the fields in
            // that order.
            for (messages.TokenReader reader = new messages.TokenReader(message.getDecoded()); reader.hasNext(); ) {
                messages.FixToken token = reader.next();
                // Each token but the one with tag 35 is parsed with the field type registered for
                // its tag and added to the update.
                if (token.getTag() != 35) {
                    update.addField(MessageFields.fieldFor(token.getTag()).parse(token.getValue()));
                }
            }
            m_contractDataHolder.onMessage(new mktdata.MarketDataMessage(update));
        }
    };

    public void addSessionListener(Object listener) {
        addListener(listener);
    }

    public void removeSessionListener(Object listener) {
        removeListener(listener);
    }

    public void addUpdateListener(UpdateListener listener, boolean fxAccount) {
        addListener(listener);
    }

    public Map<String, String> getAccountMap(String key) {
        return m_accountMaps.get(key);
    }

    public void setAccountSummaryStale(boolean stale) {
        m_accountSummaryStale = stale;
    }

    public void setBaseCurrencyEnabled(boolean enabled) {
        m_baseCurrencyEnabled = enabled;
    }

    public void setPortfolioRefresh(boolean refresh) {
        m_portfolioRefresh = refresh;
    }

    public Portfolio getPortfolio(Account account, OrderCode filter) {
        // computeIfAbsent on a ConcurrentHashMap is atomic per key, so concurrent callers with the
        // same account and filter share one Portfolio.
        return m_portfolios.computeIfAbsent(java.util.Arrays.asList(account, filter), key -> new Portfolio(account, filter));
    }

    public AlertService newAccountTracker() {
        // A new tracker on each call; this and the three factories after it keep nothing in the
        // controller.
        return new AlertService();
    }

    public LiveOrdersSubscription newAwFilter(String account) {
        return new LiveOrdersSubscription(account);
    }

    public NewsStorage getNewsStorage(String contractId, ContractSpec requestParams) {
        return new NewsStorage(contractId, requestParams);
    }

    public OrderStatusSubscription createOrderStatusSubscription(Long orderId) {
        return new OrderStatusSubscription(orderId);
    }

    // halted contracts

    public void setHaltedContract(String service, int count) {
        // Replaces the stored count for the service, whatever its value.
        m_haltedContracts.put(service, Integer.valueOf(count));
    }

    public void clearHaltedContract(String service, int count) {
        // A count of zero or less removes the entry; for example a count of 0 drops the service
        // and a count of 3 stores 3.
        if (count <= 0) {
            m_haltedContracts.remove(service);
        } else {
            m_haltedContracts.put(service, Integer.valueOf(count));
        }
    }

    public void clearHalted() {
        m_haltedContracts.clear();
    }

    public void notifyContractHalted(int conid, String name) {
        // Stored with count 1 under the contract id as text, in the same map as the service
        // counts, so clearHaltedContract with that text and 0 removes it.
        m_haltedContracts.put(Integer.toString(conid), Integer.valueOf(1));
        AppLog.info("contract halted: " + conid + " " + name);
    }

    // records and market data subscriptions

    public ContractRecord getRecord(ContractSpec spec) {
        // Find or make in the contract holder, with no leg spec and no side.
        return m_contractDataHolder.getOrCreate(spec, null, null);
    }

    public ContractRecord getRecord(ContractSpec spec, ContractSpec legSpec, String legSide) {
        return m_contractDataHolder.getOrCreate(spec, legSpec, legSide);
    }

    public ContractRecord findOrCreateRecord(ContractSpec spec) {
        return getRecord(spec);
    }

    public ContractRecord obtainRecord(ContractSpec spec, String legSide) {
        return getRecord(spec);
    }

    public ContractRecord createRecord(ContractSpec spec, SecType secType, String legSide) {
        return getRecord(spec);
    }

    public ContractRecord findContract(String conidEx) {
        // Looks up the server-key cache by the spec string of the parsed id; unlike
        // requestContract it does not make a record.
        return m_contractDataHolder.byServerKeyCache.get(new ContractSpec(conidEx).getSpecString());
    }

    /** The record of the contract, with the snapshot fields; the caller sends the subscriptions (requestAccountSummary). */
    public ContractRecord requestContract(String conidEx) {
        ContractRecord record = getRecord(new ContractSpec(conidEx));
        record.addList(m_snapshotHolder, true);
        return record;
    }

    public void requestContractRecord(ContractRecord record) {
        // Joins the snapshot holder's list, then resends the whole subscription set; updateRecord
        // and requestContractFor come through here.
        record.addList(m_snapshotHolder, true);
        requestAccountSummary();
    }

    public void updateRecord(ContractRecord record) {
        requestContractRecord(record);
    }

    public void subscribeAll(List<ContractRecord> records) {
        // Adds every record first and then sends once, instead of one request per record.
        for (ContractRecord record : records) {
            record.addList(m_snapshotHolder, true);
        }
        requestAccountSummary();
    }

    public void subscribeRecords(List<ContractRecord> records, ContractSpec parentSpec) {
        // Sends the items of these records alone, with the parent spec passed to the holder; the
        // snapshot holder's items are not part of this request.
        send(marketDataRequest(m_contractDataHolder.toMarketDataList(records, parentSpec)), null);
    }

    public void updateSubscriptions(List<ContractRecord> records) {
        send(marketDataRequest(m_contractDataHolder.toMarketDataList(records, null)), null);
    }

    public void subscribe(String conidEx, EventReceiver receiver) {
        // Uses the PRIMARY availability.
        subscribe(conidEx, receiver, MktDataAvailability.PRIMARY);
    }

    public void subscribe(String conidEx, EventReceiver receiver, MktDataAvailability availability) {
        // Opens a snapshot record for the id; the subscriptions are resent only when attach
        // answers true.
        ContractRecord record = m_snapshotHolder.openSession(conidEx);
        if (m_snapshotHolder.attach(record, receiver, availability)) {
            requestAccountSummary();
        }
    }

    /** Adds the source to the record of the contract and sends the subscriptions. */
    public void requestMarketData(String conidEx, RequestSource source, MktDataAvailability availability) {
        ContractRecord record = getRecord(new ContractSpec(conidEx));
        // The availability code is set before the source joins and the subscriptions are resent.
        record.setMktDataAvailability(availability.getCode());
        record.addList(source);
        requestAccountSummary();
    }

    public void requestMarketData(String conidEx) {
        // An unknown id sends nothing; a known record sends its own items, looked up by its server
        // id.
        ContractRecord record = findContract(conidEx);
        if (record != null) {
            send(marketDataRequest(m_contractDataHolder.getMarketDataFor(record.getServerId())), null);
        }
    }

    /** Sends the market data subscriptions of all records that have a subscriber. */
    public void requestAccountSummary() {
        // The contract holder's items come first and the snapshot holder's after them, in one
        // request.
        List<mktdata.MarketDataItem> items = new ArrayList<mktdata.MarketDataItem>(m_contractDataHolder.getMarketDataList());
        items.addAll(m_snapshotHolder.getMarketDataList());
        // When not connected nothing is sent, yet the stale flag is still cleared below; a later
        // call sends the full set again.
        if (isConnected()) {
            send(marketDataRequest(items), null);
        }
        m_accountSummaryStale = false;
    }

    private Message2 marketDataRequest(List<mktdata.MarketDataItem> items) {
        MarketDataRequest request = MarketDataRequest.createEmpty();
        for (mktdata.MarketDataItem item : items) {
            // Each item appends its own fields; when its server id has an order-details account,
            // an ACCOUNT field follows them, so item X with account U1 gives X's fields then
            // ACCOUNT=U1.
            item.appendTo(request);
            String account = m_orderDetailsAccounts.get(item.getServerId());
            if (account != null) {
                request.addField(MessageFields.ACCOUNT.create(account));
            }
        }
        return request;
    }

    /** The fields of a record that carry its details. */
    private static final fields.FieldSet DETAILS_FIELDS = new fields.FieldSet(fields.FieldIds.EXTRA_KEY, fields.FieldIds.EXTRA_LABEL,
            fields.FieldIds.EXTRA_HINT, fields.FieldIds.EXTRA_INFO);

    /**
     * Answers from the record's details when they came in, else subscribes the record (found by its
     * server id, or made for the contract) to its detail fields and answers once they arrive.
     */
    public void requestContractDetails(String conidEx, final contract.ContractCallback callback, String asExi) {
        ContractRecord known = m_contractDataHolder.findByServerId(conidEx);
        final ContractRecord record = known != null ? known : getRecord(new ContractSpec(conidEx));
        // Answered at once on the caller's thread when the record already has details; nothing is
        // sent then.
        if (record.getContractDetails() != null) {
            callback.onDetails(record.getContractDetails());
            return;
        }
        // requestAccountSummary is not called here; the source waits on the record until an update
        // brings details.
        record.addList(new RequestSource() {
            @Override
            public fields.FieldSet getRequest() {
                return DETAILS_FIELDS;
            }

            @Override
            public void onEvent(ContractRecord changed) {
                if (changed.getContractDetails() != null) {
                    // The source removes itself before the callback, so it answers once and does
                    // not fire on later updates.
                    changed.removeList(this);
                    callback.onDetails(changed.getContractDetails());
                }
            }
        });
    }

    // sending

    /**
     * Sends the message on the connection; a listener is registered under the message's request
     * id so that the replies reach it.
     */
    public String sendMessage(OutgoingMessage message, MessageListener listener) {
        // The request id is the REQUEST_ID field of a Message2, else the message's sequence number
        // as text.
        String requestId = requestIdOf(message);
        Dispatcher dispatcher = getDispatcherOrNull();
        // The listener is registered before the send, so a reply that comes at once finds it; with
        // no dispatcher no listener is registered.
        if (listener != null && dispatcher != null) {
            dispatcher.registerCommand(requestId, listener);
        }
        // A null answer means nothing was sent; requestNewsDetails relies on it to keep no id.
        if (m_connection == null) {
            AppLog.logAlert("no connection to send " + message.getLabel());
            return null;
        }
        m_connection.send(message);
        return requestId;
    }

    private static String requestIdOf(OutgoingMessage message) {
        String requestId = null;
        if (message instanceof Message2) {
            requestId = ((Message2) message).getFieldValue(MessageFields.REQUEST_ID.getTag());
        }
        // A Message2 with no REQUEST_ID and sequence number 17 gives 17.
        return requestId != null ? requestId : Long.toString(message.getSequenceNumber());
    }

    public String send(OutgoingMessage message, MessageListener listener) {
        // This and the twelve methods after it, up to lookupContract, hand the message and
        // listener to sendMessage unchanged.
        return sendMessage(message, listener);
    }

    public String sendRequest(OutgoingMessage message, MessageListener listener) {
        return sendMessage(message, listener);
    }

    public String sendWithListener(OutgoingMessage message, MessageListener listener) {
        return sendMessage(message, listener);
    }

    public String sendPortfolioRequest(OutgoingMessage message, MessageListener listener) {
        return sendMessage(message, listener);
    }

    public String sendSubscribe(OutgoingMessage message, MessageListener listener) {
        return sendMessage(message, listener);
    }

    public String sendPreview(OutgoingMessage message, MessageListener listener) {
        return sendMessage(message, listener);
    }

    public String sendPreviewRequest(OutgoingMessage message, MessageListener listener) {
        return sendMessage(message, listener);
    }

    public String sendResearchRequest(OutgoingMessage message, MessageListener listener) {
        return sendMessage(message, listener);
    }

    public String sendSavePreset(OutgoingMessage message, MessageListener listener) {
        return sendMessage(message, listener);
    }

    public String requestPriceCapPreset(OutgoingMessage message, MessageListener listener) {
        return sendMessage(message, listener);
    }

    public String sendSessionMessage(OutgoingMessage message, MessageListener listener) {
        return sendMessage(message, listener);
    }

    public String sendLinkRequest(OutgoingMessage message, MessageListener listener) {
        return sendMessage(message, listener);
    }

    public String lookupContract(OutgoingMessage message, MessageListener listener) {
        return sendMessage(message, listener);
    }

    /** Ends an earlier request: its replies no longer reach its listener. */
    public void sendFixMessageRequest(String requestId) {
        // Unregisters the listener on this side alone; no message goes to the server. A null or
        // empty id, or no dispatcher, is ignored.
        Dispatcher dispatcher = getDispatcherOrNull();
        if (dispatcher != null && AppLog.isNotEmpty(requestId)) {
            dispatcher.unregisterCommand(requestId);
        }
    }

    public String requestOrderRules(String specString, char side, org.json.JSONObject payload, DataListener listener) {
        // The short form passes null for both the rule config and the closing flag.
        return requestOrderRules(specString, side, payload, listener, null, null);
    }

    /** Asks for the order rules of the contract, with the fields of the rule config and the closing flag when given. */
    public String requestOrderRules(String specString, char side, org.json.JSONObject payload, DataListener listener, fields.FieldSet ruleConfig, Boolean withClosing) {
        // The reply goes to a QuoteLoadCallback that wraps the data listener.
        return sendMessage(app.order.QuoteRequest.buildRequest(specString, side, payload, ruleConfig, withClosing), new app.order.QuoteLoadCallback(listener));
    }

    public void addHandler(MessageListener handler) {
        Dispatcher dispatcher = getDispatcherOrNull();
        // Kept in m_handlers even with no dispatcher, so connect registers it on the next
        // connection.
        m_handlers.add(handler);
        if (dispatcher != null) {
            dispatcher.registerProcessor(handler);
        }
    }

    public void removeHandler(MessageListener handler) {
        Dispatcher dispatcher = getDispatcherOrNull();
        m_handlers.remove(handler);
        if (dispatcher != null) {
            dispatcher.unregisterProcessor(handler);
        }
    }

    /** A message listener gets the messages; any other listener is kept with the listeners. */
    public void registerHandler(Object handler) {
        if (handler instanceof MessageListener) {
            addHandler((MessageListener) handler);
        } else {
            addListener(handler);
        }
    }

    public void registerMessageHandler(MessageListener handler) {
        addHandler(handler);
    }

    public void register(MessageListener handler) {
        addHandler(handler);
    }

    public void setForwarder(OrderUpdateForwarder forwarder) {
        // The previous forwarder is unregistered before the new one is stored; null only removes
        // it.
        if (m_forwarder != null) {
            removeHandler(m_forwarder);
        }
        m_forwarder = forwarder;
        if (forwarder != null) {
            addHandler(forwarder);
        }
    }

    public void removeSubscription(MessageListener handler) {
        removeHandler(handler);
    }

    public void registerTabRequest(TabRequest request) {
        addHandler(request);
    }

    public void unregisterTabRequest(TabRequest request) {
        removeHandler(request);
    }

    /** Cancels the web app subscription of the request: its sink is dropped and the server is told. */
    public void sendTabRequest(TabRequest request) {
        // The sink's handler is removed before the cancel goes out; the cancel is a web app
        // message under the request's token with a null payload, not deferred.
        unregisterTabRequest(request);
        sendWebAppMessage(request.getToken(), null, request.getTitle(), false);
    }

    /** Registers a sink for the replies of a web app subscription and sends its request. */
    public void openSubscription(MessageSink sink, String subscriptionId, String request, String label, boolean deferred) {
        // The sink is registered before the request is sent, so that replies to the request can
        // reach it.
        registerTabRequest(new TabRequest(sink, subscriptionId, label));
        sendWebAppMessage(subscriptionId, request, label, deferred);
    }

    /** Sends a message of a web app subscription; its replies reach the subscription's sink. */
    public String sendWebAppMessage(String subscriptionId, String payload, String label, boolean deferred) {
        // sendMessage gets a null listener, so nothing is registered under the request id.
        return sendMessage(web.request.JpRequest.create(subscriptionId, payload, label, deferred), null);
    }

    /** Asks for the details of a news item; they reach the collector until it is cancelled. */
    public String requestNewsDetails(String newsId, long fieldsMask, NewsDetailsCollector collector) {
        app.news.NewsMessage request = app.news.NewsMessage.createEmpty();
        request.addField(MessageFields.NEWS_ID.create(newsId));
        request.addField(MessageFields.NEWS_ATTRIBUTES.create(Long.valueOf(fieldsMask)));
        String requestId = sendMessage(request, new app.news.NewsDetailsAction.AllFieldsNewsDetailsRequest(collector));
        // The id is kept only when something was sent, so cancelling a request that was not sent
        // unregisters nothing.
        if (requestId != null) {
            m_newsRequests.put(collector, requestId);
        }
        return requestId;
    }

    public void cancelNewsDetails(NewsDetailsCollector collector) {
        // remove drops the id, so a second cancel passes null and does nothing; a null collector
        // likewise does nothing.
        String requestId = collector != null ? m_newsRequests.remove(collector) : null;
        sendFixMessageRequest(requestId);
    }

    /**
     * The link group that requestPrivateLabelInfo asks for.
     */
    private static final String PRIVATE_LABEL_LINKS = "private_label";

    /** Asks for the links and phone numbers of the private label. */
    public String requestPrivateLabelInfo(QuoteListener listener) {
        // The replies are parsed into pairs for the quote listener.
        return sendMessage(links.LinkRequest.create(PRIVATE_LABEL_LINKS), new app.marketdata.PairListParser(listener));
    }

    public String placeOrder(app.order.ContractDetails contract, app.order.OrderListener listener) {
        // Same as submitOrder.
        return submitOrder(contract, listener);
    }

    // requests whose replies go to the listener through its adapter

    public String requestFeatures(MessageSink sink) {
        // The features reply is passed on to the sink through a DelegatingHandler.
        return sendMessage(session.FeaturesMessage.createFeatures(), new session.DelegatingHandler(sink));
    }

    public String requestFutureSpreads(String conidEx, CurrencyListListener listener) {
        return sendMessage(app.currency.request.CurrencyListRequest.create(conidEx), new app.currency.request.CurrencyListHandler(listener));
    }

    /**
     * Runs the scanner of the profile; its replies reach the listener as symbols or as the
     * contracts of the result. The request id lets the caller cancel it.
     */
    public String startScanner(ScannerProfile profile, final ScannerItemsListener listener) {
        // The profile goes in a market data request; the handler passes symbol lists on as they
        // are and turns each result message into item sources through EntryGroup.
        return sendMessage(MarketDataRequest.fromPayload(profile), new alerts.ScannerMessageHandler(new alerts.ScannerResultListener() {
            @Override
            public void onSymbols(String[] symbols) {
                listener.onSymbols(symbols);
            }

            @Override
            public void onResult(alerts.ScannerMessage result) {
                listener.onItems(alerts.EntryGroup.listSources(result));
            }
        }));
    }

    public String sendMessage(ScannerProfile profile, ScannerItemsListener listener) {
        // The overload is picked by its argument types and runs startScanner.
        return startScanner(profile, listener);
    }

    public String requestDetails(boolean showAllProfiles, ScannerResponseListener listener) {
        return sendMessage(alerts.ScannerRequest.create(showAllProfiles), new alerts.ScannerStatusHandler(listener));
    }

    public String requestAllocation(Account forAccount, String type, AllocationListener listener) {
        // The account is read directly for its code, so it has to be non-null.
        return sendMessage(AccountRequestMessage.createAccountMessage(forAccount.getCode(), type), new AccountDataAdapter(listener));
    }

    public String sendOrderInfo(app.order.OrderInfo info, app.order.OrderListener listener) {
        return sendMessage(app.order.OrderRequest2.fromOrderInfo(info), new app.order.OrderMessageHandler(listener));
    }

    public String submitOrder(app.order.ContractDetails contract, app.order.OrderListener listener) {
        return sendMessage(app.order.OrderRequest2.fromContract(contract), new app.order.OrderMessageHandler(listener));
    }

    public String submitOrderRecord(app.order.OrderRecord record, ContractListener listener) {
        // The order record is itself the outgoing message.
        return sendMessage(record, new app.order.OrderRecordCommand(listener));
    }

    public String sendOrderRecord(app.order.OrderRecord record, ContractListener listener) {
        return submitOrderRecord(record, listener);
    }

    /** Asks for the given fields of an execution; the reply goes to the listener. */
    public String requestTradeDetails(String executionId, String time, fields.FieldSet fieldSet, app.orders.OrderListener listener) {
        return sendMessage(app.orders.ExecutionRequest.createExecutionRequest(executionId, time, fieldSet), new app.orders.OrderEventAdapter(listener));
    }

    public String signRequest(ObjectList payloads, SignCallback callback) {
        return sendMessage(app.sign.SignMessage.createSignRequest(payloads), new app.sign.SignCallbackForwarder(callback));
    }

    /** Starts the read-only login; its answer goes to the callback. */
    public String startReadOnly(app.auth.LoginCallback callback) {
        return sendMessage(new app.auth.PermissionInfoRequest(), new app.auth.AuthResponseHandler(callback));
    }

    public String subscribeOrderStatus(Long orderId, boolean realTime, long period, MarketDataHandler handler) {
        return sendMessage(app.order.OrderRequest.createRequest(orderId, realTime, period), new app.order.OrderCallback(handler, realTime));
    }

    public String subscribeTrades(String account, request.RequestFilter filter, int lang, String symbol, String key, app.orders.OrderCallback callback) {
        return sendMessage(app.orders.ContractLookupRequest.createContractLookupRequest(account, filter, lang, symbol, key), new app.orders.OrderUpdateForwarder(callback));
    }

    public ContractRecord requestContractFor(String symbol, String parentSymbol, String date) {
        // The parent symbol becomes the leg spec with no side; the record is then subscribed
        // through requestContractRecord, which resends the whole set.
        ContractRecord record = getRecord(new ContractSpec(symbol), new ContractSpec(parentSymbol), null);
        requestContractRecord(record);
        return record;
    }

    public ContractRecord getContractRecord(ServerInfo info) {
        return getRecord(info.getContractSpec());
    }

    public ContractRecord getContractRecord(app.prompt.ContractInfo info) {
        return getRecord(info.contractSpec());
    }

    // client identity

    public String getClientId() {
        NetworkIdentity identity = NetworkIdentity.getInstance();
        // Null when no platform identity exists.
        return identity != null ? identity.getDeviceId() : null;
    }

    public String getClientToken() {
        NetworkIdentity identity = NetworkIdentity.getInstance();
        return identity != null ? identity.getCompositeKey() : null;
    }

    /** The name of the server that the session logged on to, from the login reply. */
    public String regenerateReadOnlyToken() {
        return m_authProgress != null ? m_authProgress.getServerName() : null;
    }

    public chart.CapabilityMap getClientVersionInfo() {
        return m_capabilities;
    }

    public com.connection.connect.MessageBuffer getMessageBuffer() {
        // Null before the first connect.
        return m_connection != null ? m_connection.getTraffic() : null;
    }

    public boolean isTooltipTestMode() {
        return debugMode;
    }

    public long getUpdateInterval() {
        return UPDATE_INTERVAL;
    }

    /** Ends the session state of the login. */
    public void clearAuth() {
        if (m_loggedIn) {
            // Status listeners hear onLoggedOut only when this ends a logged-in state, so a second
            // call tells them nothing.
            for (atws.shared.app.ConnectionStatusListener listener : statusListeners()) {
                listener.onLoggedOut();
            }
        }
        m_loggedIn = false;
        m_loginToken = null;
        // The features are reset, so ConnectionMode and the feature-based settings read the reset
        // state until the next AF message.
        m_features.reset();
    }

    public void runOnDispatcher(Runnable task) {
        EventDispatcher dispatcher = getLoginParams();
        // Without the worker thread the task runs at once on the caller's thread.
        if (dispatcher != null) {
            dispatcher.post(task);
        } else {
            task.run();
        }
    }

    /** Key of the values the app keeps encoded on the device: the device's identity. */
    public byte[] getSecretBytes() {
        NetworkIdentity identity = NetworkIdentity.getInstance();
        // Without a platform identity the name from getDefaultAppName supplies the bytes instead.
        return (identity != null ? identity.getCompositeKey() : getDefaultAppName()).getBytes();
    }

    /** Starts the authentication that the server asks for in its login reply. */
    public void sendAuthRequest(String authRequest) {
        // The request text goes as the login's first argument, with no auth values.
        getAuthController().login(authRequest, null);
    }

    /** Sends the auth message's bytes to the server in an auth frame (type X, as the server's come). */
    public boolean sendAuthParams(com.connection.auth2.MobileAuthParams params) {
        // False with no connection; true means the frame was handed to the connection, not that
        // the server took it.
        if (m_connection == null) {
            return false;
        }
        m_connection.send(new com.connection.connect.FixFrame(params.getKeyBytes()));
        return true;
    }

    /** Sends the bytes of a service's authentication in an auth frame. */
    public boolean sendAuthBytes(String service, byte[] bytes, String tag, Integer connectionId) {
        if (m_connection == null) {
            return false;
        }
        // Only the bytes go into the frame; the service, tag and connection id are not part of it.
        m_connection.send(new com.connection.connect.FixFrame(bytes));
        return true;
    }

    public void relayMessage(String message) {
        getAuthController().relayMessage(message);
    }


    // settings that the server's features decide

    public boolean autoOpenSingleResult() {
        // These settings look up their feature name in the allowed features that the server's AF
        // message set.
        return m_features.isEnabled("AUTO_OPEN_SINGLE_RESULT");
    }

    public boolean spreadTemplatesEnabled() {
        return m_features.isEnabled("SPREAD_TEMPLATES");
    }

    public boolean useAllocationSeparator() {
        return m_features.isEnabled("ALLOCATION_SEPARATOR");
    }

    public boolean isPricingEnabled() {
        return m_features.isEnabled("PRICING");
    }

    public boolean isMonitor() {
        return m_features.isEnabled("MONITOR");
    }

    public boolean isBrowseListsEnabled() {
        return m_features.isEnabled("BROWSE_LISTS");
    }

    public boolean isSecureAuthPending() {
        // True while a secure session has not logged in yet.
        return !m_loggedIn && isSecureSession();
    }

    public void resumeMarketData(String conidEx) {
        // Resends the subscription of a known record alone, through requestMarketData.
        requestMarketData(conidEx);
    }

    /** Tells the server that order entry of the contract opened (logout) or closed (login). */
    public void sendLogoutRequest(String conidEx) {
        sendOrderEntryAction(conidEx, "logout");
    }

    public void sendLoginRequest(String conidEx) {
        sendOrderEntryAction(conidEx, "login");
    }

    private void sendOrderEntryAction(String conidEx, String action) {
        org.json.JSONObject payload = new org.json.JSONObject();
        try {
            // The payload for login on contract 123 is {"conidEx":"123","action":"login"}; a
            // JSONException is logged and the payload is still sent.
            payload.put("conidEx", conidEx).put("action", action);
        } catch (org.json.JSONException e) {
            AppLog.logError("order entry " + action, e);
        }
        // No reply listener is registered for these actions.
        send(web.request.JpRequest.create(null, payload.toString(), "ORDER_ENTRY", false), null);
    }

    /** Asks for the order messages of the key and account; the text of the reply goes to the listener. */
    public String requestOrderMessages(String key, Account account, final app.order.MessageListener listener) {
        org.json.JSONObject payload = new org.json.JSONObject();
        try {
            // With no account, put with a null value leaves the account key out of the payload, as
            // org.json does.
            payload.put("key", key).put("account", account != null ? account.getCode() : null);
        } catch (org.json.JSONException e) {
            AppLog.logError("order messages", e);
        }
        return sendRequest(web.request.JpRequest.create(null, payload.toString(), "ORDER_MESSAGES", false), new handlers.JsonHandler() {
            @Override
            protected void showMessage(String txt) {
                // Error texts go to onError; a reply's message string goes to onInfo, or null when
                // it has none.
                listener.onError(txt);
            }

            @Override
            protected void handleJson(org.json.JSONObject json, messages.MessageProxy message) {
                listener.onInfo(json != null ? json.optString("message", null) : null);
            }
        });
    }

    /** Sends the subscriptions again after order entry of the account closed. */
    public void unsubscribeOrder(ContractRecord record, Account account, RequestSource source) {
        // Resends the whole subscription set.
        requestAccountSummary();
    }

    /** Asks for the texts of the account; the listener gets them as a map, empty when the request fails. */
    public String requestAccountInfo(final callback.MapCallback callback) {
        return sendRequest(web.request.JpRequest.create(null, "{}", "ACCOUNT_INFO", false), new handlers.JsonHandler() {
            @Override
            protected void showMessage(String txt) {
                // A failed request gives an empty map rather than null.
                callback.onResult(new java.util.HashMap<String, String>());
            }

            @Override
            protected void handleJson(org.json.JSONObject json, messages.MessageProxy message) {
                Map<String, String> map = new java.util.HashMap<String, String>();
                if (json != null) {
                    // Each top-level key is copied with its optString text, so {"a":1} gives a
                    // mapped to 1 as a string.
                    for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String name = keys.next();
                        map.put(name, json.optString(name));
                    }
                }
                callback.onResult(map);
            }
        });
    }

    /**
     * Asks for the named config values; the reply fills in the status and value of each request
     * that it names. The listener gets null when the request fails.
     */
    public String requestConfig(final List<config.ConfigRequest> requests, final config.ConfigListener listener) {
        org.json.JSONArray names = new org.json.JSONArray();
        for (config.ConfigRequest request : requests) {
            // The names go as a JSON array; requests named A and B send ["A","B"].
            names.put(request.getName());
        }
        return sendRequest(web.request.JpRequest.create(null, names.toString(), "CONFIG", false), new handlers.JsonHandler() {
            @Override
            protected void showMessage(String txt) {
                // A failure passes null rather than the list.
                listener.onResponse(null);
            }

            @Override
            protected void handleJson(org.json.JSONObject json, messages.MessageProxy message) {
                // A reply of {"A":{"status":"ok","value":"1"}} fills A and leaves B unchanged; the
                // listener gets the same list back.
                for (config.ConfigRequest request : requests) {
                    org.json.JSONObject item = json != null ? json.optJSONObject(request.getName()) : null;
                    if (item != null) {
                        request.setStatus(item.optString("status", null));
                        request.setValue(item.optString("value", null));
                    }
                }
                listener.onResponse(requests);
            }
        });
    }

    /** The accounts that records are asked for instead of the session's (subscribeOrderDetails), by the records' server ids. */
    private final Map<String, String> m_orderDetailsAccounts = new ConcurrentHashMap<String, String>();

    /**
     * Asks the record's values for the account (the order ticket's: its account record's buying power, its contract's
     * position) rather than the session's, or again for the session's with no account, and sends the subscriptions again.
     */
    public void subscribeOrderDetails(Account account, ContractRecord record) {
        if (account != null) {
            // Keyed by the record's key; a null account removes the override, and either way the
            // full subscription set is resent.
            m_orderDetailsAccounts.put(record.getKey(), account.getCode());
        } else {
            m_orderDetailsAccounts.remove(record.getKey());
        }
        requestAccountSummary();
    }

    public void log(String message, Object severity) {
        // The severity's string form comes first, so a severity WARN and the message saved log
        // WARN saved; a null severity prints null.
        AppLog.info(severity + " " + message);
    }
}
