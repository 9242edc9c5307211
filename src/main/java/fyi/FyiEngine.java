/*
 * Keeps one client to the notification service for the session, holding the loaded notifications
 * and the unread count and passing changes on to registered FyiListener objects. start builds the
 * client once and subscribes notificationListener, whose callbacks merge incoming pages by id,
 * fetch configurations for updated items and push counts and lists to listeners. Every public
 * operation is wrapped in an EngineTask and handed to runTask, which runs it against the current
 * client or logs and drops it when there is none. After destroy, start must run again before tasks
 * do anything, and setSettings must come before counts are dispatched or listeners are added,
 * since both read the settings offset.
 */
package fyi;

import app.control.Control;
import app.core.AppLog;
import app.core.NetworkIdentity;
import app.core.PrefixedLogger;
import app.fyi.Fyi;
import app.fyi.FyiLogger;
import app.fyi.lib.base.FyiClientCallback;
import app.fyi.protocol.FyiKeys;
import app.fyi.lib.base.FyiResponseCallback;
import app.fyi.lib.base.FyiResultCallback;
import app.fyi.config.ConfigurationsListener;
import app.fyi.config.ConfigurationsReceiver;
import app.fyi.config.FyiConfiguration;
import app.fyi.config.FyiPropertyBounds;
import app.fyi.config.FyiPropertyType;
import app.fyi.message.JsonFieldWriter;
import app.fyi.message.Message2;
import app.fyi.model.ConfigType;
import app.fyi.model.ConfigUpdate;
import app.fyi.lib.model.Disclaimer;
import app.fyi.lib.model.Disclaimers;
import app.fyi.lib.model.FyiClient;
import app.fyi.model.JsonSerializable;
import app.fyi.lib.model.NotificationData;
import app.fyi.lib.model.NotificationsListener;
import app.fyi.lib.model.TypeCallback;
import client.api.fyi.callback.ExtendedHtmlCallback;
import client.api.fyi.model.DisclaimerCallback;
import client.api.fyi.model.ExtendedHtml;
import com.raltara.service.PushService2;
import fyi.settings.FyiSettings;
import handlers.FyiHandler;
import handlers.JsonHandler;
import session.SessionMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FyiEngine {

    /**
     * Unit of work run by runTask; its parameter is the client read at run time, and inside the
     * anonymous tasks that parameter shadows the engine field.
     */
    private interface EngineTask {
        void execute(FyiClient engine);
    }

    static {
        // Initialize FYI logger
        Fyi.install(new Fyi(new FyiLogger() {
            @Override
            public void logInfo(String message) {
                LOG.logInfo(message);
            }

            @Override
            public void logDebug(String message) {
                // Debug messages are dropped here unless the prefixed logger has debug on, so
                // library code can call logDebug freely.
                if (isDebugEnabled()) {
                    LOG.logDebug(message);
                }
            }

            @Override
            public boolean isDebugEnabled() {
                return PrefixedLogger.isDebugEnabled();
            }

            @Override
            public void logWarn(String message) {
                LOG.logWarn(message);
            }

            @Override
            public void logFatal(String message) {
                LOG.logFatal(message);
            }

            @Override
            public void logException(Exception exception) {
                // Exceptions are logged as errors with an empty message, so the exception itself
                // carries all the detail.
                LOG.logError("", exception);
            }
        }));
    }

    /**
     * Full page size for loadMore, and the held-notification count at which loadMore stops
     * requesting; see loadMore for a trace.
     */
    private final int maxNotifications;
    /**
     * Smaller page size, used by loadLatest and for topping up once the held count is close to the
     * maximum.
     */
    private final int minNotifications;

    /**
     * Loaded notifications in arrival order, guarded by lock; onNotifications never appends a
     * notification whose id is already held.
     */
    private final List<NotificationData> notifications = new ArrayList<>();
    /**
     * Created in initEngine and set to null by destroy, both under lock; runTask reads it once per
     * task.
     */
    private FyiClient<JsonHandler> engine;
    /**
     * Handle given by the client through onHandle; each FyiHandler built in sendMessage receives
     * its current value.
     */
    private JsonFieldWriter<JsonHandler> engineHandle;
    /**
     * Latest unread total from the server, before the settings offset is added on dispatch.
     */
    private int notificationCount;
    private boolean testMode;
    private FyiSettings settings;
    /**
     * True while more pages may exist: start sets it, a short MORE page or stop clears it;
     * volatile because it is read without the lock.
     */
    private volatile boolean hasMore;
    /**
     * Guards notifications, notificationCount and the creation and removal of engine; listener
     * dispatch always happens after it is released.
     */
    private final Object lock = new Object();
    /**
     * Copy-on-write, so dispatch loops keep working while listeners are added or removed, even by
     * a listener removing itself inside a callback.
     */
    private final List<FyiListener> listeners = new CopyOnWriteArrayList<>();
    private static final PrefixedLogger LOG = new PrefixedLogger("FYI: ");

    public FyiEngine(int maxNotifications, int minNotifications) {
        this.maxNotifications = maxNotifications;
        this.minNotifications = minNotifications;
    }

    public void setSettings(FyiSettings settings) {
        this.settings = settings;
    }

    /**
     * Receives pushes and page results from the client; start subscribes it.
     */
    private final NotificationsListener notificationListener = new NotificationsListener() {
        @Override
        public void onTotal(NotificationsListener.Section section, NotificationsListener.LoadMode mode, int total, int unread) {
            synchronized (lock) {
                notificationCount = unread;
            }
            // Called outside the lock; listeners receive unread plus the settings offset, for
            // example 3 unread with offset 1 gives 4.
            dispatchCount(unread);
        }

        @Override
        public void onNotification(NotificationsListener.LoadMode mode, final NotificationData n) {
            // A single pushed notification is not stored directly: configurations are listed
            // first, so updateNotification can give listeners the item together with the current
            // configuration list.
            runTask(new EngineTask() {
                @Override
                public void execute(FyiClient engine) {
                    engine.listConfigurations(new ConfigurationsListener() {

                        @Override
                        public void onVersion(int version) {
                            // Not needed
                        }

                        @Override
                        public void onError(String message) {
                            AppLog.logAlert(message);
                        }

                        @Override
                        public void onConfigurations(int total, List<FyiConfiguration> configurations) {
                            updateNotification(n, configurations);
                        }
                    });
                }
            });
        }

        @Override
        public void onNotifications(NotificationsListener.LoadMode mode, List<NotificationData> data) {
            // Splits the page into ids already held and new ones; for example, holding A and B and
            // receiving B and C marks B as a duplicate and appends only C.
            List<NotificationData> duplicates = new LinkedList<>();
            List<NotificationData> newNotifications = new LinkedList<>(data);
            synchronized (lock) {
                for (NotificationData newn : newNotifications) {
                    for (NotificationData n : notifications) {
                        if (n.getId().equals(newn.getId())) {
                            duplicates.add(newn);
                        }
                    }
                }
                newNotifications.removeAll(duplicates);
                notifications.addAll(newNotifications);
            }
            if (NotificationsListener.LoadMode.MORE.equals(mode)) {
                // A page of exactly max or min items means more may follow, so hasMore stays on; a
                // shorter page ends it.
                FyiEngine.this.hasMore = data.size() == maxNotifications || data.size() == minNotifications;
            }

            for (NotificationData n : newNotifications) {
                LOG.logWithFlag("Recived notification:" + n, true);
            }

            for (NotificationData n : duplicates) {
                LOG.logWithFlag("Updated notification:" + n, true);
            }

            // Listeners get only the new items; duplicates go through onNotification, so the held
            // copies are refreshed and reported as updated details.
            dispatchNotifications(newNotifications);
            for (NotificationData element : duplicates) {
                onNotification(mode, element);
            }
        }
    };

    public boolean hasMore() {
        return this.hasMore;
    }

    public FyiSettings getSettings() {
        return this.settings;
    }

    /**
     * Sent only when start runs again with an existing client, or with the next registerDevice.
     */
    public void setTestMode(boolean enable) {
        this.testMode = enable;
    }

    /**
     * Resets count and hasMore. A new engine registers the device; an existing one only updates
     * test mode.
     */
    public void start(final String deviceId) {
        final boolean existed;
        // The client is built under the lock so two concurrent starts cannot both create one;
        // existed records which branch ran, for use by the task below.
        synchronized (lock) {
            this.notificationCount = 0;
            this.hasMore = true;
            if (this.engine == null) {
                initEngine();
                existed = false;
            } else {
                existed = true;
            }
        }
        // Runs after the lock is released: it subscribes the listener on every start, then
        // refreshes test mode on a reused client or registers the device with a new one.
        runTask(new EngineTask() {

            @Override
            public void execute(FyiClient engine) {
                engine.subscribe(notificationListener);
                if (existed) {
                    engine.setTestMode(testMode);
                } else {
                    registerDefault(deviceId);
                }
            }
        });
    }

    private void initEngine() {
        // The network device id is given to the client as its user.
        String user = NetworkIdentity.getInstance().getDeviceId();
        engine = new FyiClient<>(new FyiClientCallback<JsonHandler>() {
            @Override
            public void sendMessage(Message2 message) {
                // Outgoing messages go over the session channel; the handler gets the handle last
                // stored by onHandle, which is null if none has arrived yet.
                Control.getInstance().sendSessionMessage(new SessionMessage(message), new FyiHandler(engineHandle, FyiEngine.this));
            }

            @Override
            public void onHandle(JsonFieldWriter<JsonHandler> handle) {
                FyiEngine.this.engineHandle = handle;
            }

            @Override
            public void onError(String message, JsonHandler msg) {
                LOG.logFatal(message);
            }

            @Override
            public boolean canSend() {
                return false;
            }
        }, user);
        LOG.logWithFlag("FYI engine init done", true);
    }

    /**
     * Unlike destroy, this keeps the client and the loaded notifications; it only ends paging and
     * tells each listener to reset.
     */
    public void stop() {
        this.hasMore = false;
        for (FyiListener listener : listeners) {
            listener.onReset();
        }
    }

    /**
     * Requests nothing once maxNotifications are held. With max 50 and min 10: holding 0 loads 50;
     * holding 30 loads 50, since 30+10 is under 50; holding 45 loads 10, since 45+10 reaches 50,
     * and the smaller size is chosen.
     */
    public void loadMore() {
        int count = notifications.size();
        if (count < maxNotifications) {
            int loadBy;
            if (count != 0 && count + minNotifications >= maxNotifications) {
                loadBy = minNotifications < maxNotifications ? minNotifications : maxNotifications;
            } else {
                loadBy = maxNotifications;
            }
            loadNotifications(loadBy);
        }
    }

    /**
     * One small page, requested after the last held id, or with a null id when nothing is held.
     */
    public void loadLatest() {
        loadNotifications(minNotifications);
    }

    private void loadNotifications(final int count) {
        runTask(new EngineTask() {
            @Override
            public void execute(FyiClient engine) {
                // The callback only logs the reply version or error.
                engine.sendUpdate(new ConfigUpdate.Request(count, getLastNotificationId()), new FyiLogCallback(LOG));
            }
        });
    }

    /**
     * Reads the last element under the lock and its id after; returns null when the list is empty.
     */
    private String getLastNotificationId() {
        String id = null;
        NotificationData latest;
        synchronized (lock) {
            int last = notifications.size() - 1;
            latest = last > -1 ? notifications.get(last) : null;
        }
        if (latest != null) {
            id = latest.getId();
        }
        return id;
    }

    /**
     * Builds a request with a count of zero that carries the device URL, the network user id, the
     * MTA channel and the current test mode.
     */
    public void registerDevice(final String deviceId, final FyiResponseCallback listener) {
        runTask(new EngineTask() {
            @Override
            public void execute(FyiClient engine) {
                ConfigUpdate.Request update = new ConfigUpdate.Request(0);
                // A blank id or -1 becomes -1 here; see toDeviceUrl.
                update.setDeviceUrl(toDeviceUrl(deviceId));
                update.setUserId(NetworkIdentity.getInstance().getUserId());
                update.getChannels().add(FyiKeys.Channel.MTA);
                update.setTestMode(testMode);
                engine.sendRequest(update, listener);
            }
        });
    }

    /**
     * The field is read once, so a destroy that sets it to null midway still leaves this task its
     * instance; when there is no client the task is logged and dropped and its callbacks never
     * fire.
     */
    private void runTask(EngineTask task) {
            FyiClient<JsonHandler> instance = engine;
            if (instance == null) {
                AppLog.logAlert("FYIEngine is null, execution failed.");
            } else {
                task.execute(instance);
            }
    }

    /**
     * Registration whose reply is only logged.
     */
    public void registerDefault(String deviceId) {
        registerDevice(deviceId, new FyiLogCallback(LOG));
    }

    /**
     * Two steps: updateDevice with the id, then on success registration again with that id when
     * flag is true, or with -1 when false. An updateDevice error is only logged, and listener is
     * never called.
     */
    public void setNotificationState(final String id, final boolean flag, final FyiResponseCallback listener) {
        runTask(new EngineTask() {
            @Override
            public void execute(FyiClient engine) {
                engine.updateDevice(id, new FyiResponseCallback() {

                    @Override
                    public void onVersion(int version) {
                        registerDevice(flag ? id : "-1", listener);
                    }

                    @Override
                    public void onError(String message) {
                        AppLog.logAlert(message);
                    }
                });
            }
        });
    }

    /**
     * The receiver gets copies made by copyConfigurations, not the configuration objects the
     * client passed in.
     */
    public void fetchNotifications(final ConfigurationsReceiver receiver) {
        runTask(new EngineTask() {
            @Override
            public void execute(FyiClient engine) {
                engine.loadConfigurations(new FyiBaseCallback() {
                    @Override
                    public void onConfigurations(int total, List<FyiConfiguration> configurations) {
                        List<FyiConfiguration> copy = copyConfigurations(configurations);
                        receiver.onConfigurations(total, copy);
                    }
                });
            }
        });
    }

    /**
     * Copies each element through copyConfiguration, keeping the order; an empty list gives an
     * empty list.
     */
    public static List<FyiConfiguration> copyConfigurations(List<FyiConfiguration> configurations) {
        List<FyiConfiguration> copy = new ArrayList<>(configurations.size());
        for (FyiConfiguration element : configurations) {
            copy.add(element.copyConfiguration());
        }
        return copy;
    }

    /**
     * Removes from configs, in place, each entry whose type key has no match in metaConfigs, and
     * logs each removal; metaConfigs is left unchanged. For example, configs of types a and b with
     * meta configs of type a leaves only a.
     */
    public static void removeMismatched(List<FyiConfiguration> configs, List<FyiConfiguration> metaConfigs) {
        Iterator<FyiConfiguration> iter = configs.iterator();
        while (iter.hasNext()) {
            ConfigType type = iter.next().getConfigType();
            FyiConfiguration config = findByType(metaConfigs, type.getKey());
            if (config == null) {
                String msg = "There is discrepancy between user and meta configs with type: " + type;
                AppLog.logAlert(msg);
                iter.remove();
            }
        }
    }

    /**
     * Linear scan by type key; returns the first match, or null when none matches.
     */
    public static FyiConfiguration findByType(List<FyiConfiguration> configurations, String type) {
        for (FyiConfiguration configuration : configurations) {
            if (configuration.getConfigType().getKey().equals(type)) {
                return configuration;
            }
        }
        return null;
    }

    /**
     * Returns the text of the first disclaimer of the given type; when none matches it logs and
     * returns an empty string instead of null.
     */
    public static String getDisclaimer(Disclaimers disclaimers, ConfigType type) {
        for (Disclaimer element : disclaimers.getItems()) {
            if (element.getType().equals(type)) {
                return element.getText();
            }
        }
        AppLog.logAlert("Disclaimer message by requested type was not found");
        return "";
    }

    public void listConfigurations(final ConfigurationsListener listener) {
        runTask(new EngineTask() {
            @Override
            public void execute(FyiClient engine) {
                engine.listConfigurations(listener);
            }
        });
    }

    /**
     * Takes the client out under the lock and closes it outside the lock; runTask drops later
     * tasks until start builds a new client. Listeners stay registered and are not notified.
     */
    public void destroy() {
            FyiClient<JsonHandler> instance = null;
        synchronized (lock) {
            notifications.clear();
            notificationCount = 0;
            instance = engine;
            engine = null;
        }
        if (instance != null) {
            instance.close();
            LOG.logWithFlag("FYI engine destroy", true);
        }
    }

    /**
     * Configurations are listed first, so the read marking can find the configuration that matches
     * the notification's type.
     */
    public void loadDetails(final NotificationData notification) {
        runTask(new EngineTask() {
            @Override
            public void execute(FyiClient engine) {
                engine.listConfigurations(new ConfigurationsListener() {
                    @Override
                    public void onVersion(int version) {
                        // Not needed
                    }

                    @Override
                    public void onError(String message) {
                        AppLog.logAlert(message);
                    }

                    @Override
                    public void onConfigurations(int total, List<FyiConfiguration> config) {
                        setNotificationRead(notification, config);
                    }
                });
            }
        });
    }

    /**
     * Takes the first configuration whose type equals the notification's and sends the opposite of
     * its enabled flag; only on success is that flag stored locally and the notification
     * refreshed. The loop stops at the first match, and nothing is sent when none matches.
     */
    private void setNotificationRead(final NotificationData data, final List<FyiConfiguration> configs) {
        runTask(new EngineTask() {
            @Override
            public void execute(FyiClient engine) {
                for (FyiConfiguration configuration : configs) {
                    if (AppLog.isEqual(configuration.getConfigType(), data.getType())) {
                        final boolean enabled = !configuration.getEnabled();
                        engine.sendConfigUpdate(ConfigUpdate.Update.create(enabled, new ConfigType[]{data.getType()}),
                                new FyiResponseCallback() {
                                    @Override
                                    public void onVersion(int version) {
                                        configuration.setEnabled(enabled);
                                        updateNotification(data, configs);
                                    }

                                    @Override
                                    public void onError(String message) {
                                        LOG.logFatal(message);
                                    }
                                });
                        break;
                    }
                }
            }
        });
    }

    /**
     * Copies details into the held notification with the same id and dispatches only if one was
     * found; read here means found.
     */
    private void updateNotification(NotificationData details, List<FyiConfiguration> configs) {
        boolean read = false;
        synchronized (lock) {
            int idx = -1;
            for (int i = 0; i < notifications.size(); i++) {
                NotificationData notification = notifications.get(i);
                if (AppLog.matches(notification.getId(), details.getId())) {
                    notification.copyFrom(details);
                    idx = i;
                    break;
                }
            }
            read = idx > -1;
        }
        if (read) {
            dispatchDetails(details, configs);
        }
    }

    /**
     * One update covers all configs: one change for each non-null bound, or, for a config with no
     * non-null bound, a single change carrying only its type and enabled flag.
     */
    public void sendNotifications(final List<FyiConfiguration> configs, final FyiResponseCallback listener) {
        runTask(new EngineTask() {
            @Override
            public void execute(FyiClient engine) {
                ConfigUpdate.Update update = new ConfigUpdate.Update();
                update.setEncoding(JsonSerializable.JsonKey.JSON_ENCODING);
                for (FyiConfiguration conf : configs) {
                    boolean change = false;
                    Map<FyiPropertyType, FyiPropertyBounds> bounds = conf.getBounds();
                    for (FyiPropertyType type : bounds.keySet()) {
                        FyiPropertyBounds bound = bounds.get(type);
                        if (bound != null) {
                            update.addChange(new ConfigUpdate.ConfigChange(conf.getConfigType(), conf.getMta(), type, bound, conf.getEnabled()));
                            change = true;
                        }
                    }
                    if (!change) {
                        ConfigUpdate.ConfigChange change2 = new ConfigUpdate.ConfigChange(conf.getConfigType());
                        change2.setEnabled(conf.getEnabled());
                        update.addChange(change2);
                    }
                }
                engine.sendConfigUpdate(update, listener);
                // Listeners hear of the save as soon as the update is handed to the client, before
                // listener gets the server's reply.
                dispatchSaved(configs);
            }
        });
    }

    /**
     * A listener that is already registered is ignored; a new one is sent the current count and
     * list right away, so it need not wait for the next push.
     */
    public void addFetchListener(FyiListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            notifyListener(listener);
        }
    }

    private void notifyListener(FyiListener listener) {
        // The count includes the settings offset; the list is a snapshot of the held notifications
        // plus the pinned ones the settings return for them.
        listener.onCount(notificationCount + settings.getOffset());
        List<NotificationData> copy;
        synchronized (lock) {
            copy = new ArrayList<>(notifications);
            copy.addAll(settings.getPinnedNotifications(notifications));
        }
        listener.onNotifications(copy);
    }

    public void removeListener(FyiListener one) {
        listeners.remove(one);
    }

    /**
     * Wraps the single type in a list for requestTypes; callback receives that call's result.
     */
    public void requestType(final ConfigType type, final TypeCallback callback) {
        runTask(new EngineTask() {
            @Override
            public void execute(FyiClient engine) {
                List<ConfigType> types = new ArrayList<>();
                types.add(type);
                engine.requestTypes(types, callback);
            }
        });
    }

    /**
     * The disclaimers of the type, from a types request.
     */
    public void requestDisclaimer(final ConfigType type, final DisclaimerCallback callback) {
        requestType(type, new TypeCallback() {
            @Override
            public void onDisclaimers(Disclaimers disclaimers) {
                callback.onSuccess(disclaimers);
            }

            @Override
            public void onError(String message) {
                callback.onFailure(message);
            }
        });
    }

    /**
     * The extended HTML of the notification: the expand text of its details.
     */
    public void requestExtendedHtml(final String id, final ExtendedHtmlCallback callback) {
        requestWith(id, new FyiResultCallback() {
            @Override
            public void onResult(NotificationData data) {
                callback.onSuccess(new ExtendedHtml(data.getExpandText()));
            }

            @Override
            public void onError(String message) {
                callback.onFailure(message);
            }
        });
    }

    /**
     * The same single-type request, but made through requestTypesListener with a plain response
     * callback.
     */
    public void requestTypeCallback(final ConfigType type, final FyiResponseCallback callback) {
        runTask(new EngineTask() {
            @Override
            public void execute(FyiClient engine) {
                List<ConfigType> types = new ArrayList<>();
                types.add(type);
                engine.requestTypesListener(types, callback);
            }
        });
    }

    /**
     * When the settings report id as the newest, nothing is sent and the current count is
     * dispatched again; otherwise the seen state goes to the server, and only an error reply is
     * acted on, by logging it.
     */
    public void markSeen(final String id) {
        if (settings.isNewestId(id))  {
            dispatchCount(notificationCount);
        } else {
            runTask(new EngineTask() {
                @Override
                public void execute(FyiClient engine) {
                    engine.setState(id, true, new FyiResponseCallback() {
                        @Override
                        public void onVersion(int version) {
                            // Not needed
                        }

                        @Override
                        public void onError(String message) {
                            AppLog.logAlert(message);
                        }
                    });
                }
            });
        }
    }

    /**
     * Asks the client for the notification with this id; callback receives it or the error.
     */
    public void requestWith(final String id, final FyiResultCallback callback) {
        runTask(new EngineTask() {
            @Override
            public void execute(FyiClient engine) {
                engine.requestWithCallback(id, callback);
            }
        });
    }

    private void dispatchNotifications(List<NotificationData> newNotifications) {
        for (FyiListener listener : listeners) {
            listener.onNotifications(newNotifications);
        }
    }

    private void dispatchDetails(NotificationData data, List<FyiConfiguration> conf) {
        for (FyiListener listener : listeners) {
            listener.onNotificationUpdated(data, conf);
        }
    }

    /**
     * Each listener gets the unread value plus the settings offset.
     */
    private void dispatchCount(int unread) {
        for (FyiListener listener : listeners) {
            listener.onCount(settings.getOffset() + unread);
        }
    }

    private void dispatchSaved(List<FyiConfiguration> configs) {
        for (FyiListener listener : listeners) {
            listener.onSaved(configs);
        }
    }

    private String toDeviceUrl(String deviceId) {
        String uri = "-1";
        if (!AppLog.isBlank(deviceId) && !"-1".equals(deviceId)) {
            if (PushService2.isValidUrl(deviceId)) {
                uri = deviceId;
            } else {
                uri = "gcm://mtws@" + deviceId;
            }
        }
        return uri;
    }

    /**
     * Feeds the first loaded notification back as a subscription update and toggles the hasMore flag.
     */
    public void replayFirstNotification() {
        // The replay takes the same path as a pushed item: configurations are listed, then the
        // held copy with the same id is refreshed and reported.
        NotificationData first = notifications.get(0);
        notificationListener.onNotification(NotificationsListener.LoadMode.SUBSCRIPTION, first);
        // Flips hasMore: true becomes false, false becomes true.
        hasMore ^= true;
    }

}
