/*
 * Receives Firebase registration tokens and data messages. A new token that differs from the one
 * stored under "GcmRegistrationId" is saved and forwarded. Forwarding starts the FyiEngine on the
 * worker thread only when the user is logged in, push is supported, the user store has push
 * enabled and an engine exists. Data messages are posted to the platform thread, where the "ibllc"
 * entry is parsed as JSON and dispatched with the "title" and "message" entries.
 */
package atws.shared.gcm;

import app.control.Control;
import app.core.AppLog;
import app.core.AsyncLogger;
import atws.ibkey.IbKeyPushManager;
import atws.ibkey2.IbKeyPlatform;
import atws.push.PushMessageHandler;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.WorkerThread;
import atws.shared.connection.Providers;
import atws.shared.log.LogUploader;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;

import com.google.firebase.messaging.FirebaseMessagingService;

import fyi.FyiEngine;

import java.util.Map;

import org.json.JSONObject;

/**
 * Listens for GCM/FCM messages from the GCM/FCM servers and notifies them.
 */
public class GcmMessagesListenerService extends FirebaseMessagingService {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Log uploading is set up only when no async logger exists yet. A failure is logged
            // rather than thrown, so the service still starts.
            if (AsyncLogger.getInstance() == null) {
                LogUploader.initialize();
            }
        } catch (Exception e) {
            AppLog.logError("GcmMessagesListenerService.onCreate() error", e);
        }
    }

    /**
     * Receives a new registration token; stores it and sends it to the server when it has changed.
     */
    @Override
    public void onNewToken(String registrationId) {
        AppLog.info("GcmMessagesListenerService.onNewToken() registrationId=" + registrationId);
        IbKeyPlatform client = new IbKeyPlatform(Providers.getServiceProvider().getContext());
        // A token equal to the stored one causes no store write and no server call.
        if (!AppLog.areEqual(registrationId, client.getPrefString("GcmRegistrationId"))) {
            client.storePrefString("GcmRegistrationId", registrationId);
            sendRegistrationIdToServer(registrationId);
        }
    }

    public static void sendRegistrationIdToServer(final String registrationId) {
        try {
            // This runs before the login check, so it is attempted even when the rest of the
            // method does nothing. Any exception here or below is logged, not thrown.
            IbKeyPushManager.registerForPushIfNeeded();
            if (Control.getInstance().isLoggedIn() && Control.getInstance().stopAuth().isPushSupported()) {
                final PersistentStore persistentStore = UserPersistentStorage.getStore();
                final FyiEngine engine = BaseClient.getInstance().getServerConfig();
                if (persistentStore != null && persistentStore.isPushNotificationsEnabled() && engine != null) {
                    // engine.start runs on the worker thread, not on the thread that called this
                    // method.
                    WorkerThread.getInstance().submit(new Runnable() {
                        @Override
                        public void run() {
                            engine.start(registrationId);
                        }
                    });
                }
            }
        } catch (Exception e) {
            AppLog.logAlert("GcmMessagesListenerService.sendRegistrationIdToServer(): " + e);
        }
    }

    /**
     * Handles an incoming message and dispatches its data, if any.
     */
    @Override
    public void onMessageReceived(com.google.firebase.messaging.RemoteMessage message) {
        try {
            final Map<String, String> data = message.getData();
            // A null or empty data map is logged as "[no data]" and nothing is dispatched.
            boolean isEmpty = data == null || data.isEmpty();
            AppLog.info(String.format("GcmMessagesListenerService: received Msg Type=MESSAGE, Data=%s, From=%s", isEmpty ? "[no data]" : data.toString(), message.getFrom()));

            if (!isEmpty) {
                // The dispatch is posted to the platform thread, so it runs after
                // onMessageReceived has returned.
                BaseTwsPlatform.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyRegularGcm(data);
                    }
                });
            }
        } catch (Exception e) {
            AppLog.logError("fatal error: " + e, e);
        }
    }

    public static void notifyRegularGcm(Map<String, String> data) {
        final String msg = data.get("ibllc");
        AppLog.info("notifyRegularGcm. json=" + msg);
        final String title = data.get("title");
        final String text = data.get("message");
        // Nothing is dispatched when parseJson returns null.
        final JSONObject json = PushMessageHandler.parseJson(msg);
        if (json != null) {
            PushMessageHandler.dispatch(title, text, json);
        }
    }
}
