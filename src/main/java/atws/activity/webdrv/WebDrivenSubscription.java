/*
 * Connects a web app shown in a WebDrivenHost to a server subscription opened through Control, and
 * carries messages both ways. onSubscribed opens the subscription with receiveListener. Its onJson
 * either routes a "DL" file list into the web view or passes any other message to the host through
 * buildMessage, and it queues work while no host is attached. setConsumer drains that queue under
 * the listener's lock. Data sent by the web app enters handleSentData, where preProcessSentData
 * either handles an action locally (settings, trading, quotes, watchlist, news, back, URLs) or
 * returns text that goes on to the server. onUnsubscribe signs off, cancels any pending HTTP
 * fetch, releases the host and sends a TabRequest for this subscription id.
 */
package atws.activity.webdrv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import app.core.AppLog;
import app.core.FileDecoder;
import app.core.JsonUtils;
import app.core.StringUtils;

import app.analytics.ViewTreeInspector;

import app.control.Control;
import app.control.StringRegistry;

import atws.activity.base.ActivityHost;
import atws.activity.news.RestWebAppNewsDetailsActivity;
import atws.activity.webdrv.restapiwebapp.WebAppUrlParams;
import atws.app.ClientManager;
import atws.app.R;
import atws.activityhelper.ActivityHelper;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.activity.orderparam.AbstractConfirmDialogBuilder;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.connection.Providers;
import atws.shared.dialogs.SuppressibleDialog;
import atws.shared.localization.AppResources;
import atws.shared.persistent.AppPersistentStorage;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.util.UiUtils;

import app.prompt.ContractSpec;

import messages.Message2;
import messages.MessageProxy;

import web.request.DownloadPayload;
import web.request.HandshakePayload;
import web.request.HttpFetchTask;
import web.request.MessageSink;
import web.request.NameValuePair;
import web.request.TabRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class represents current Mobile WebApp implementation from the client side.
 * It serves background communication with the server side.
 */
public abstract class WebDrivenSubscription<T extends Activity> extends ActivityStateBinder<T> implements WebAppListener {

    /**
     * The last alert dialog shown by showAlertDialog, kept so that getDialog can return it.
     */
    private SuppressibleDialog dialog;
    /**
     * The HTTP fetch started most recently by sendHttpRequest. It is cleared when a result
     * arrives, when its timeout fires, or on unsubscribe.
     */
    private HttpFetchTask httpRequest;

    /**
     * The attached host. While it is null, received messages wait in pendingMessages instead of
     * being delivered.
     */
    private WebDrivenHost consumer;
    /**
     * Created lazily on the first "open_news" action and reused after that, with newsDetails
     * replaced on each request.
     */
    private WebDrivenSubscription<T>.NewsDetailsSubscription newsDetailsSubscription;
    /**
     * The class name of the bound activity. It is passed as the key when web app telemetry is
     * recorded.
     */
    private String activityKey;
    private OpenUrlSubscription openUrlSubscription;
    /**
     * Work received while no host was attached, kept in arrival order. It is cleared on each new
     * subscription and drained by setConsumerNow.
     */
    private ConcurrentLinkedQueue<QueuedMessage> pendingMessages = new ConcurrentLinkedQueue<QueuedMessage>();
    /**
     * INITIAL from onSubscribed until the first "DL" message is handled, then NONE. While it is
     * NONE, later "DL" messages are only logged.
     */
    private ReceiveState state = ReceiveState.NONE;

    /**
     * Set when the WebApp sent data, cleared when back press is sent to the WebApp.
     */
    private final AtomicBoolean waitingForReply = new AtomicBoolean();
    /**
     * Regenerated on every subscribe. It tags every message that goes to the server for this
     * subscription.
     */
    private String subscriptionId;
    private final ToastState toastState;
    private final ReloadPolicy reloadPolicy;
    /**
     * Set once an activity is bound. unregisterNotifications uses it to decide whether to remove
     * this subscription from the activity provider.
     */
    private boolean activated;

    /**
     * onJson is synchronized on this listener instance, and setConsumer locks the same object, so
     * delivering and queueing cannot interleave with a queue drain.
     */
    private final MessageSink receiveListener = new MessageSink() {
        // A "DL" message's "P" payload goes to loadFileList in state INITIAL; in state SIMPLE it
        // goes to downloadFiles, and the payload is queued if no host is attached. Any other type
        // goes to sendOrQueue. Logging comes afterwards, and a JSONException from either step is
        // only logged, so for example an empty "FL" array throws while its first name is read for
        // the log line.
        @Override
        public synchronized void onJson(JSONObject obj, MessageProxy messageProxy) {
            try {
                String messageType = obj.getString("T");
                if (messageType.equals("DL")) {
                    if (state != ReceiveState.NONE) {
                        JSONObject payload = obj.getJSONObject("P");
                        if (state == ReceiveState.INITIAL) {
                            WebDrivenHost consumer = WebDrivenSubscription.this.consumer;
                            if (consumer != null) {
                                loadFileList(payload, consumer);
                            } else {
                                pendingMessages.offer(
                                        new QueuedMessage(QueuedMessageType.INITIAL_FILE_DOWNLOAD, payload));
                            }
                            state = ReceiveState.NONE;
                            AppLog.logWithFlag("Initial files received", true);
                        } else if (state == ReceiveState.SIMPLE) {
                            WebDrivenHost consumer = WebDrivenSubscription.this.consumer;
                            if (consumer != null) {
                                downloadFiles(payload, consumer);
                            } else {
                                pendingMessages.offer(
                                        new QueuedMessage(QueuedMessageType.FILE_DOWNLOAD, payload));
                            }
                            state = ReceiveState.NONE;
                            AppLog.logWithFlag("Files received", true);
                        }
                    }
                } else {
                    sendOrQueue(obj);
                    if (Control.isAuthenticating()) {
                        AppLog.logWithFlag("Web driven receive data", true);
                    }
                }
                if (messageType.equals("DL")) {
                    if (Control.isAuthenticating()) {
                        AppLog.logWithFlag(obj.toString(), true);
                    } else {
                        AppLog.logWithFlag("File download received: " + obj.getJSONObject("P").getJSONArray("FL").getJSONObject(0).getString("FN"), true);
                    }
                } else if (obj.has("P") && hasMarketData(obj)) {
                    logMessage(obj, messageProxy, true);
                } else if (AppLog.equalsIgnoreEmpty(messageType, "BT")) {
                    logMessage(obj, messageProxy, true);
                } else {
                    logMessage(obj, messageProxy, false);
                }
            } catch (JSONException e) {
                AppLog.logError("onReceiveData error " + e, e);
            }
        }

        // Logs when authenticatingOnly is false, or when it is true and Control reports
        // authentication in progress. A checked proxy gets the "[DECRYPTED]:" prefix, and its
        // debug string replaces the JSON only when Message2.validating is also set.
        private void logMessage(JSONObject obj, MessageProxy messageProxy, boolean authenticatingOnly) {
            if ((authenticatingOnly && Control.isAuthenticating()) || !authenticatingOnly) {
                boolean decrypted = messageProxy != null && messageProxy.isChecked();
                AppLog.logWithFlag((decrypted ? "[DECRYPTED]:" : "") + (Message2.validating && decrypted ? messageProxy.toDebugString() : obj.toString()), true);
            }
        }

        // A failed transmission is logged and shown as a short toast through toastState.
        @Override
        public void onText(String text) {
            AppLog.logWithFlag("Web driven transmission failed because of " + text, true);
            toastState.setToast(text, Toast.LENGTH_SHORT);
        }
    };

    /**
     * Reload policy can be applied when {@code consumer.loadWebViewData()} is called.
     */
    public enum ReloadPolicy {
        ALWAYS,
        ONLY_IF_NEEDED
    }

    /**
     * Can be null between unbind and the next attach, so callers check the result before use.
     */
    public WebDrivenHost getConsumer() {
        return consumer;
    }

    /**
     * Web app events need no handling here.
     */
    @Override
    public void onWebAppEvent() {
        // We don't do anything here.
    }

    /**
     * @return {@code true} if the WebApp sent data and no back press was sent since.
     */
    boolean isWaitingForReply() {
        return waitingForReply.get();
    }

    /**
     * Exposed so subclasses can pass the same listener wherever onJson handling is needed. Its
     * lock is also the one setConsumer relies on.
     */
    protected MessageSink getReceiveListener() {
        return receiveListener;
    }

    protected String getSubscriptionId() {
        return subscriptionId;
    }

    /**
     * Defaults to ReloadPolicy.ALWAYS, so each file list reloads the web view.
     */
    public WebDrivenSubscription(BaseSubscription.SubscriptionKey key) {
        this(key, ReloadPolicy.ALWAYS);
    }

    public WebDrivenSubscription(BaseSubscription.SubscriptionKey key, ReloadPolicy reloadPolicy) {
        super(key);
        this.reloadPolicy = reloadPolicy;
        toastState = new ToastState();
    }

    /**
     * Posts the load through BaseTwsPlatform.post rather than running it inline. The result of
     * loadFilesIntoWebView is discarded.
     */
    public void loadFilesInBackground(final JSONArray fl, final WebDrivenHost consumer) {
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                loadFilesIntoWebView(fl, consumer);
            }
        });
    }

    /**
     * An empty list loads the URL of the file already stored under getWebAppName. Otherwise only
     * entries whose "FN" equals that name are stored and applied, and others are skipped. Returns
     * false when there is no host or the JSON is malformed.
     */
    private boolean loadFilesIntoWebView(JSONArray fl, WebDrivenHost consumer) {
        if (consumer == null) {
            return false;
        }

        boolean rc = true;
        try {
            JSONObject finfo;
            if (fl.length() == 0) {
                consumer.loadWebViewData(AppPersistentStorage.getInstance().getWebAppFileUrl(getWebAppName()));
            } else {
                for (int i = 0; i < fl.length(); ++i) {
                    finfo = fl.getJSONObject(i);
                    if (finfo.getString("FN").equals(getWebAppName())) {
                        String fileUrl = storeFileAndGetContent(finfo);
                        applyWebViewData(fileUrl, finfo, consumer);
                    }
                }
            }
        } catch (JSONException e) {
            AppLog.logWithFlag(e.getMessage(), true);
            rc = false;
        }
        return rc;
    }

    private void applyWebViewData(String fileUrl, JSONObject finfo, WebDrivenHost consumer) {
        // Without new file content (no "FD") and with content already shown, reloading is skipped unless
        // the policy says to always reload.
        String currentURL = consumer.webViewData();
        if (reloadPolicy == ReloadPolicy.ALWAYS || finfo.has("FD") || AppLog.isNullOrEmpty(currentURL)) {
            consumer.loadWebViewData(fileUrl);
        } else {
            AppLog.logWithFlag(String.format("WebDrivenSubscription.loadWebViewData: skipped reloading %s since same content", currentURL), true);
        }
    }

    /**
     * The caller has already checked that "P" exists. This one also needs "P" to be an object;
     * otherwise getJSONObject throws and onJson's catch only logs the error.
     */
    private boolean hasMarketData(JSONObject obj) throws JSONException {
        return obj.getJSONObject("P").has("data") && obj.getJSONObject("P").getJSONObject("data").has("market_data");
    }

    /**
     * Passed to every openSubscription and sendWebAppMessage call. Subclasses override it to
     * change that flag.
     */
    protected boolean isDeferred() {
        return false;
    }

    /**
     * The order matters. Old registrations and messages queued for the previous subscription are
     * dropped first, then the state is reset to expect the initial file list, and a fresh id is
     * made before openSubscription uses it.
     */
    @Override
    protected void onSubscribed() {
        unregisterNotifications();
        pendingMessages.clear();
        state = ReceiveState.INITIAL;
        initSubscriptionId();
        Control.getInstance().openSubscription(receiveListener, subscriptionId, getRequestBuilder().toString(), getSubscriptionParams().getLabel(), isDeferred());
    }

    /**
     * Uses the next id from Message2, so each subscribe uses an id different from the last.
     */
    protected void initSubscriptionId() {
        this.subscriptionId = Message2.nextMessageId();
    }

    /**
     * Only an activity that was once bound is removed from the activity provider.
     */
    protected void unregisterNotifications() {
        if (isActivated()) {
            Providers.getActivityProvider().removeActivity(this);
        }
    }

    private boolean isActivated() {
        return activated;
    }

    /**
     * signOff runs first, while subscriptionId still names this subscription. The fetch is
     * cancelled and cleared so its timeout runnable finds nothing. The host is told to unsubscribe
     * before sendCancel sends the final TabRequest.
     */
    @Override
    protected void onUnsubscribe() {
        signOff();
        HttpFetchTask httpRequest = this.httpRequest;
        if (httpRequest != null) {
            httpRequest.cancel(true);
            this.httpRequest = null;
        }
        WebDrivenHost consumer = this.consumer;
        if (consumer != null) {
            consumer.unsubscribe();
        }
        sendCancel();
    }

    /**
     * Builds a TabRequest with a null first argument, this subscription id and the tab label, and
     * sends it through Control.
     */
    public void sendCancel() {
        Control.getInstance().sendTabRequest(new TabRequest(null, subscriptionId, getSubscriptionParams().getLabel()));
    }

    /**
     * The host must implement WebDrivenHost, or the cast throws ClassCastException. Attaching
     * drains queued messages into it.
     */
    @Override
    protected void onAttachBase(ActivityHost host) {
        setConsumer((WebDrivenHost) host);
        updateActivityKey(host.getActivity());
    }

    /**
     * A null activity leaves the previous key in place.
     */
    private void updateActivityKey(Activity activity) {
        if (activity != null) {
            activityKey = ViewTreeInspector.getClassName(activity);
        }
    }

    /**
     * Clears the host so that later messages are queued instead of delivered to a detached view.
     */
    @Override
    protected void onUnbindBaseHook(ActivityHost host) {
        setConsumer(null);
    }

    /**
     * activated is set before the superclass binding runs.
     */
    @Override
    protected void onBindActivity(T activity) {
        activated = true;
        super.onBindActivity(activity);
        updateActivityKey(activity);
    }

    /**
     * Invalid JSON is logged but still marks waitingForReply, and nothing is sent. A telemetry
     * message returns early without touching waitingForReply. Any other message is sent to the
     * server only when preProcessSentData returns non-empty text.
     */
    public void handleSentData(String data) {
        JSONObject dataObj;
        try {
            dataObj = new JSONObject(data);
        } catch (JSONException e) {
            AppLog.logWithFlag(e.getMessage(), true);
            dataObj = null;
        }

        if (dataObj != null && handleTelemetry(dataObj)) {
            return;
        }

        waitingForReply.set(true);
        String preprocessed;
        if (dataObj != null) {
            preprocessed = preProcessSentData(dataObj);
        } else {
            preprocessed = null;
        }

        if (AppLog.isNotEmpty(preprocessed)) {
            Control.getInstance().sendWebAppMessage(subscriptionId, preprocessed, getSubscriptionParams().getLabel(), isDeferred());
        }
    }

    /**
     * Generic method for special WEB App client side telemetry handling.
     */
    private boolean handleTelemetry(JSONObject dataObj) {
        // When the action matches, the "data" object (null if absent) is recorded under
        // activityKey, and true tells the caller to stop processing.
        final String TELEMETRY_ACTION = "web_app_telemetry";
        if (TELEMETRY_ACTION.equals(dataObj.optString("action"))) {
            Control.getInstance().getOrderHolder().recordTelemetry(activityKey, dataObj.optJSONObject("data"));
            return true;
        }
        return false;
    }

    /**
     * "url", "method" and "timeout" are required, and a missing one throws JSONException, which is
     * only logged. "user_agent", "requestID" and "referer" are optional and become null. A new
     * fetch replaces the one stored in httpRequest.
     */
    void sendHttpRequest(String data) {
        try {
            JSONObject dataObj = new JSONObject(data);
            final String url = dataObj.getString("url");
            final String method = dataObj.getString("method");
            final String userAgent = dataObj.has("user_agent") ? dataObj.getString("user_agent") : null;
            final String requestId = dataObj.has("requestID") ? dataObj.getString("requestID") : null;
            final String referer = dataObj.has("referer") ? dataObj.getString("referer") : null;
            final int timeout = dataObj.getInt("timeout");
            httpRequest = new HttpFetchTask();

            // new Handler() binds to the calling thread's Looper. After timeout milliseconds the
            // request stored in the field at that moment is cancelled and cleared if it has not
            // been cancelled already.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (httpRequest != null && !httpRequest.isCancelled()) {
                        httpRequest.cancel(true);
                        httpRequest = null;
                    }
                }
            }, timeout);

            HttpFetchTask.FetchListener listener = new HttpFetchTask.FetchListener() {

                @Override
                public String getUrl() {
                    return url;
                }

                @Override
                public String getMethod() {
                    return method;
                }

                @Override
                public String getUserAgent() {
                    return userAgent;
                }

                @Override
                public String getTag() {
                    return requestId;
                }

                @Override
                public String getReferer() {
                    return referer;
                }

                @Override
                public int getTimeout() {
                    return timeout;
                }

                // The response goes back to the web app and the field is cleared, so the pending
                // timeout finds nothing to cancel.
                @Override
                public void onResult(int code, String text, String request) {
                    sendHttpResponse(code, text, request);
                    httpRequest = null;
                }

                @Override
                public void onError(int code, String message, String request) {
                    AppLog.debug("WebDrivenSubscription. Request cancelled for URL: " + url + " responseCode: " + code + " message: " + message);
                }

                @Override
                public void onCancel() {
                    AppLog.warn("WebDrivenSubscription. Request cancelled for URL: " + url);
                }

                @Override
                public String toString() {
                    return "HttpRequester: " +
                            "url=" + url + " " +
                            "method=" + method + " " +
                            "userAgent=" + userAgent + " " +
                            "requestId=" + requestId + " " +
                            "referer=" + referer + " " +
                            "timeout=" + timeout;
                }
            };

            AppLog.logWithFlag("Sending http request: " + listener, true);
            httpRequest.execute(listener);
        } catch (JSONException e) {
            AppLog.logWithFlag(e.getMessage(), true);
        }
    }

    /**
     * Sends {"status": code, "responseText": text} to the host, adding "requestID" only when the
     * request tag is non-null. The response is dropped if no host is attached.
     */
    private void sendHttpResponse(int code, String text, String request) {
        JSONObject result = new JSONObject();
        AppLog.logWithFlag("Received http request: " + "code=" + code + " requestId=" + request + " message=" + text, true);
        try {
            result.put("status", code);
            result.put("responseText", text);
            if (request != null) {
                result.put("requestID", request);
            }
            WebDrivenHost consumer = this.consumer;
            if (consumer != null) {
                consumer.sendHttpResponseToWebApp(result.toString());
            }
        } catch (JSONException e) {
            AppLog.logWithFlag(e.getMessage(), true);
        }
    }

    /**
     * Says which helper replays a queued payload in setConsumerNow.
     */
    private enum QueuedMessageType {
        INITIAL_FILE_DOWNLOAD,
        FILE_DOWNLOAD,
        SIMPLE
    }

    /**
     * Controls how onJson treats "DL" messages.
     */
    private enum ReceiveState {
        INITIAL,
        SIMPLE,
        NONE
    }

    /**
     * Drops the host, so that the subscription keeps no view of the activity it was shown in.
     */
    public void release() {
        setConsumer(null);
    }

    protected void setConsumer(WebDrivenHost consumer) {
        // onJson holds the same lock: a file list that arrives meanwhile is not queued after the drain and lost
        synchronized (receiveListener) {
            setConsumerNow(consumer);
        }
    }

    /**
     * Queued items replay in FIFO order: file lists through the same helpers onJson would use, and
     * simple messages through buildMessage. A JSONException from one item is logged and draining
     * goes on. A null host only clears the field.
     */
    private void setConsumerNow(WebDrivenHost consumer) {
        this.consumer = consumer;
        if (consumer != null) {
            while (!pendingMessages.isEmpty()) {
                QueuedMessage msg = pendingMessages.poll();
                try {
                    switch (msg.getType()) {
                        case INITIAL_FILE_DOWNLOAD:
                            loadFileList(msg.getObject(), consumer);
                            break;
                        case FILE_DOWNLOAD:
                            downloadFiles(msg.getObject(), consumer);
                            break;
                        case SIMPLE:
                            sendSimpleMessage(msg.getObject(), consumer);
                            break;
                    }
                } catch (JSONException e) {
                    AppLog.logWithFlag("Consuming message failed: " + e.getMessage(), true);
                }
            }
        }
    }

    /**
     * Pairs a payload with the handler that should replay it.
     */
    private class QueuedMessage {
        private JSONObject object;
        private QueuedMessageType type;

        QueuedMessageType getType() {
            return type;
        }

        JSONObject getObject() {
            return object;
        }

        QueuedMessage(QueuedMessageType type, JSONObject object) {
            this.object = object;
            this.type = type;
        }
    }

    /**
     * For example, label "X" and web app name "Y" give "web_app_X_Y". Because of the fixed prefix
     * this key is never empty, so the emptiness checks elsewhere matter only for subclass
     * overrides.
     */
    protected String getStorageKey() {
        return "web_app_" + getSubscriptionParams().getLabel() + "_" + getWebAppName();
    }

    /**
     * Reads the settings saved locally under the storage key (null if none), lets
     * getStorageProvider().buildPayload build the payload from them, and sends it to the server.
     */
    public void sendHandshake() {
        String local = null;
        String key = getStorageKey();
        if (AppLog.isNotEmpty(key)) {
            local = ApplicationSettings.instance.getStringOrDefault(key, null);
        }
        Control.getInstance().sendWebAppMessage(subscriptionId, getStorageProvider().buildPayload(local), getSubscriptionParams().getLabel(), isDeferred());
        AppLog.logWithFlag("Handshake sent", true);
    }

    /**
     * Sends {"T":"OFF"} for the current subscription id. A JSON failure is logged and
     * unsubscribing continues.
     */
    private void signOff() {
        try {
            JSONObject msg = new JSONObject();
            msg.put("T", "OFF");
            Control.getInstance().sendWebAppMessage(subscriptionId, msg.toString(), getSubscriptionParams().getLabel(), isDeferred());
        } catch (JSONException e) {
            AppLog.logWithFlag("Couldn't sign off from web app: " + e.getMessage(), true);
        }
    }

    /**
     * Returns the text to send to the server, or null when the action was handled locally or
     * failed. "get_watchlist" is checked first and wraps the whole object. A missing "action"
     * throws JSONException, which yields null.
     */
    private String preProcessSentData(JSONObject dataObj) {
        try {
            JSONObject msg = new JSONObject();
            String action = dataObj.getString("action");
            // "user_input" and "clientStarted" below need an exact match. Most other actions go
            // through equalsIgnoreUnderscore.
            if (AppLog.equalsIgnoreEmpty(action, "get_watchlist")) {
                return wrapGetWatchlist(dataObj);
            } else {
                JSONObject obj = dataObj.optJSONObject("data");
                AppLog.info("preProcessSentData action=" + action + "; data=" + dataObj);
                if (action.equals("user_input")) {
                    wrapInputMessage(msg, dataObj);
                    return msg.toString();
                } else if (action.equals("clientStarted")) {
                    wrapAttachmentMessage(msg, dataObj);
                    return msg.toString();
                } else if (equalsIgnoreUnderscore(action, "url-open")) {
                    openUrl(dataObj);
                    return null;
                } else if (equalsIgnoreUnderscore(action, "save_settings_local")) {
                    // Stores the "data" object as JSON text under the storage key. sendHandshake
                    // and "get_settings_local" read it back later.
                    String key = getStorageKey();
                    if (AppLog.isNotEmpty(key)) {
                        ApplicationSettings.instance.putString(key, dataObj.getJSONObject("data").toString());
                    }
                    return null;
                } else if (equalsIgnoreUnderscore(action, "get_settings_local")) {
                    String key = getStorageKey();
                    if (AppLog.isNotEmpty(key)) {
                        String settings = ApplicationSettings.instance.getStringOrDefault(key, null);
                        JSONObject out = new JSONObject();
                        out.put("action", "get_settings_local");
                        // If no settings were stored, an empty object is sent as the data.
                        out.put("data", settings != null ? new JSONObject(settings) : new JSONObject());
                        WebDrivenHost wh = getConsumer();
                        if (wh != null) {
                            wh.sendToWebApp(out.toString());
                        }
                    }
                    return null;
                } else if (equalsIgnoreUnderscore(action, "trade_contract")) {
                    // The order side comes from the data's own "action" field. conidEx and that
                    // side must be non-empty, while secType and source may be empty.
                    String conidEx = obj.optString("conidEx");
                    String secType = obj.optString("secType");
                    String side = obj.optString("action");
                    String origin = obj.optString("source");
                    if (AppLog.isNotEmpty(conidEx) && AppLog.isNotEmpty(side)) {
                        tradeContract(side, conidEx, secType, origin);
                    } else {
                        AppLog.logAlert(String.format("CalendarSubscription.preProcessSentData: '%s' failed due ConidEx or Side missing (data=%s)", action, obj));
                    }
                } else if (equalsIgnoreUnderscore(action, "quote_details")
                        || equalsIgnoreUnderscore(action, "open_quote_details")) {
                    showQuote(obj);
                } else if (equalsIgnoreUnderscore(action, "add_to_watchlist")) {
                    // "conidEx" may be an array or a single string. A string such as "A" is
                    // wrapped as ["A"], so addToWatchlist always receives an array.
                    JSONArray conidEx = obj.optJSONArray("conidEx");
                    String conidExchange = null;
                    if (conidEx == null) {
                        conidExchange = obj.optString("conidEx");
                    }
                    if (AppLog.isNotEmpty(conidExchange)) {
                        conidEx = new JSONArray();
                        conidEx.put(conidExchange);
                    }
                    if (conidEx != null) {
                        addToWatchlist(conidEx);
                    } else {
                        AppLog.logAlert(String.format("CalendarSubscription.preProcessSentData: '%s' failed due ConidEx missing (data=%s)", action, obj));
                    }
                } else if (AppLog.isEqual(action, "open_news")) {
                    // Needs a "data" object and a news reader descriptor with a REST config. A
                    // missing "newsId" is only logged, and a missing "conidEx" sets the conid to
                    // Integer.MAX_VALUE.
                    if (obj != null) {
                        RestWebAppDescriptor wad = RestWebAppDescriptor.byType(WebAppType.NEWS_READER);
                        if (wad != null && wad.getRestConfig() != null) {
                            if (newsDetailsSubscription == null) {
                                newsDetailsSubscription = new NewsDetailsSubscription();
                            }
                            // Each request replaces newsDetails with config.copy() and then sets
                            // the id, conid and title on it before start2.
                            newsDetailsSubscription.newsDetails = wad.getRestConfig().copy();
                            String newsId = obj.optString("newsId");
                            String conid = obj.optString("conidEx");

                            if (AppLog.isNullOrEmpty(newsId)) {
                                AppLog.logAlert("RestWebAppSectionSubscription.preProcessCustomSentData incomplete data: " + dataObj);
                            } else {
                                newsDetailsSubscription.newsDetails.setNewsId(newsId);
                                newsDetailsSubscription.newsDetails.setConid(AppLog.isNotEmpty(conid) ? new ContractSpec(conid).getConid() : Integer.MAX_VALUE);
                                newsDetailsSubscription.newsDetails.setTitle(AppResources.getString(R.string.NEWS_DETAILS));
                                newsDetailsSubscription.start2();
                            }
                        }
                    }
                } else if (AppLog.isEqual(action, "back")) {
                    // "data" is required here. Only "exit": true acts: it shows the optional
                    // "message" as a long toast if an activity is bound, then finishes the web
                    // app, all on the platform thread.
                    final JSONObject data = dataObj.getJSONObject("data");
                    if (data.optBoolean("exit")) {
                        BaseTwsPlatform.post(new Runnable() {
                            @Override
                            public void run() {
                                T a = getActivity();
                                String s = data.optString("message", null);
                                if (a != null && s != null) {
                                    Toast.makeText(a, s, Toast.LENGTH_LONG).show();
                                }
                                finishWebApp();
                            }
                        });
                    }
                } else {
                    // Every other action goes to the subclass hook. Its text, if any, is sent to
                    // the server.
                    return getUserActionParam(dataObj, action);
                }
            }
        } catch (JSONException e) {
            AppLog.logWithFlag(e.getMessage(), true);
        }
        return null;
    }

    /**
     * Produces {"T":"IN","P": dataObj}, with the whole object from the web app as the payload.
     */
    protected void wrapInputMessage(JSONObject msg, JSONObject dataObj) throws JSONException {
        msg.put("T", "IN");
        msg.put("P", dataObj);
    }

    /**
     * Produces {"T":"AT","P":{"CT": data}}. When "data" is missing, "P" is an empty object.
     */
    protected void wrapAttachmentMessage(JSONObject msg, JSONObject dataObj) throws JSONException {
        msg.put("T", "AT");
        JSONObject data = dataObj.optJSONObject("data");
        JSONObject p = new JSONObject();
        if (data != null) {
            p.put("CT", data);
        }
        msg.put("P", p);
    }

    /**
     * Only a WebDrivenFragmentActivity can be finished this way. For any other activity, or none,
     * nothing happens.
     */
    protected void finishWebApp() {
        T a = getActivity();
        if (a != null && a instanceof WebDrivenFragmentActivity) {
            ((WebDrivenFragmentActivity) a).finishWebAppActivity();
        }
    }

    /**
     * Handles file lists that arrive after the initial one, and runs on the thread that delivers
     * the message.
     */
    public abstract void loadFiles(JSONArray fl, WebDrivenHost consumer);

    /**
     * Used for the first file list after subscribe. "FL" is required, and its load is posted
     * instead of run inline.
     */
    private void loadFileList(JSONObject payload, WebDrivenHost consumer) throws JSONException {
        loadFilesInBackground(payload.getJSONArray("FL"), consumer);
    }

    private void downloadFiles(JSONObject payload, WebDrivenHost consumer) throws JSONException {
        loadFiles(payload.getJSONArray("FL"), consumer);
    }

    /**
     * Converts the server message with the subclass's buildMessage before handing it to the host.
     */
    private void sendSimpleMessage(JSONObject obj, WebDrivenHost consumer) {
        consumer.sendToWebApp(buildMessage(obj));
    }

    /**
     * Adds "theme" to the given object and returns that same object. A JSONException is rethrown
     * unchecked through sneakyThrow.
     */
    protected JSONObject addThemeParam(JSONObject data) {
        try {
            data.put("theme", UiUtils.getThemeName());
            return data;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads the locale from the host's resources, so a host must be attached; with a null consumer
     * this throws NullPointerException.
     */
    protected JSONObject addLanguageParam(JSONObject data) {
        try {
            data.put("preferred_lang", consumer.getResources().getConfiguration().locale.toString());
            return data;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The user name is added only through StringUtils.encryptString, and it is left out when
     * empty.
     */
    protected JSONObject addUserParam(JSONObject data) throws JSONException {
        String user = Control.getInstance().getUserName();
        if (AppLog.isNotEmpty(user)) {
            data.put("user", StringUtils.encryptString(user));
        }
        return data;
    }

    protected abstract HandshakePayload getStorageProvider();

    protected abstract TabRequest.TabType getSubscriptionParams();

    protected abstract DownloadPayload getRequestBuilder();

    protected abstract String getWebAppName();

    @Override
    protected boolean canSubscribe() {
        return false;
    }

    /**
     * While no host is attached, the message is queued as SIMPLE and built with buildMessage
     * later, when setConsumer drains the queue.
     */
    protected void sendOrQueue(JSONObject msg) {
        WebDrivenHost consumer = this.consumer;
        if (consumer != null) {
            sendSimpleMessage(msg, consumer);
        } else {
            pendingMessages.offer(new QueuedMessage(QueuedMessageType.SIMPLE, msg));
        }
    }

    /**
     * Sends msg.toString() as is, without buildMessage or queueing. Returns false and logs an
     * alert when msg or the host is null.
     */
    public boolean directSendMessage(JSONObject msg) {
        WebDrivenHost consumer = getConsumer();
        if (msg != null && consumer != null) {
            consumer.sendToWebApp(msg.toString());
            return true;
        }
        AppLog.logAlert("WebDrivenSubscription.directSendMessageToWebApp data send failed. Consumer: " + consumer + " Data: " + msg);
        return false;
    }

    /**
     * Removes underscores before comparing, for example "save_settings_local" and
     * "savesettingslocal" both become "savesettingslocal". Hyphens are kept.
     */
    private boolean equalsIgnoreUnderscore(String s1, String s2) {
        return AppLog.equalsIgnoreEmpty(s1.replaceAll("_", ""), s2.replaceAll("_", ""));
    }

    protected String getWebAppVersion() {
        return null;
    }

    /**
     * Produces {"P": list, "T": "IN"}, plus "V" when a version is given.
     */
    protected String wrapGetWatchlist(JSONObject list) throws JSONException {
        JSONObject resp = new JSONObject();
        resp.put("P", list);
        resp.put("T", "IN");
        String version = getWebAppVersion();
        if (AppLog.isNotEmpty(version)) {
            // The version must be decimal integer text: Integer.parseInt throws
            // NumberFormatException, which the JSONException handlers do not catch.
            resp.put("V", Integer.parseInt(version));
        }
        return resp.toString();
    }

    /**
     * For example, ("7", "close", null) gives {"action":"close","data":{"requestID":"7"}}. Empty
     * arguments are left out, and a JSON failure returns null.
     */
    protected JSONObject buildActionMessage(String requestID, String action, String status) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("action", action);
            JSONObject data = new JSONObject();
            if (AppLog.isNotEmpty(requestID)) data.put("requestID", requestID);
            if (AppLog.isNotEmpty(status)) data.put("status", status);
            msg.put("data", data);
            return msg;

        } catch (JSONException e) {
            AppLog.logAlert(e.getMessage());
            return null;
        }
    }

    /**
     * When "FD" is present, it is decoded and written under "FN" with version "FV", so "FV" is
     * then required. The stored file's URL is returned either way, and applyWebViewData uses "FD"
     * to decide whether to reload.
     */
    private String storeFileAndGetContent(JSONObject info) throws JSONException {
        String fileName = info.getString("FN");
        if (info.has("FD")) {
            String fileVersion = info.getString("FV");
            String content = FileDecoder.decode(info.getString("FD"));
            AppPersistentStorage.getInstance().writeWebAppFile(fileName, fileVersion, content);
        }
        return AppPersistentStorage.getInstance().getWebAppFileUrl(fileName);
    }

    /**
     * Runs on the platform thread. A missing "data" or "url" is logged, and an empty URL raises
     * only an alert. The OpenUrlSubscription is created once and reused.
     */
    protected void openUrl(JSONObject object) {
        final JSONObject finalObject = object;
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                String url = null;
                try {
                    url = finalObject.getJSONObject("data").getString("url");
                } catch (Exception e) {
                    AppLog.logException(e);
                }
                if (AppLog.isNullOrEmpty(url)) {
                    AppLog.logAlert("Empty url for open-url action !");
                } else {
                    if (openUrlSubscription == null) {
                        openUrlSubscription = new OpenUrlSubscription();
                    }
                    openUrlSubscription.open(url);
                }
            }
        });
    }

    /**
     * True only when the stored file has content. The version is used only in the alert logged for
     * an empty file that has a version, and read errors give false.
     */
    public static boolean isWebAppFileAvailable(String fileName, String version) {
        try {
            String file = SharedPersistentStorage.getInstance().readWebAppFile(fileName);
            if (AppLog.isNotEmpty(file)) {
                return true;
            } else if (AppLog.isNotEmpty(version)) {
                AppLog.logAlert("Empty file=" + fileName + " is stored under version=" + version);
            }
        } catch (Exception e) {
            AppLog.logError("Could not read webapp file: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Shows an alert described by the WebApp data: id, flags, order_id, conidEx, message_ids, url,
     * title (or title_id), text (or text_id) and user_actions.
     */
    protected void showAlert(JSONObject dataObj) {
        try {
            String id = JsonUtils.optString(dataObj, "id");
            Long orderId = JsonUtils.optLong(dataObj, "order_id");
            String conidEx = JsonUtils.optString(dataObj, "conidEx");
            // The message ids are also registered with StringRegistry before the dialog is built.
            JSONArray ids = JsonUtils.optJSONArray(dataObj, "message_ids");
            List<String> messageIds = new ArrayList<String>();
            if (ids != null) {
                for (int i = 0; i < ids.length(); ++i) {
                    messageIds.add(ids.getString(i));
                }
                StringRegistry.addNames(messageIds);
            }

            // A "title" or "text" value is used when present; otherwise "title_id" or "text_id" is
            // used.
            String title = getStringOrAlt(dataObj, "title", "title_id");
            List<String> titles = new ArrayList<String>();
            titles.add(title);

            String text = getStringOrAlt(dataObj, "text", "text_id");
            List<String> texts = new ArrayList<String>();
            texts.add(text);

            JSONArray flags = JsonUtils.optJSONArray(dataObj, "flags");

            List<String> flgs = new ArrayList<String>();
            if (flags != null) {
                for (int i = 0; i < flags.length(); ++i) {
                    flgs.add(flags.getString(i));
                }
            }

            JSONArray urls = JsonUtils.optJSONArray(dataObj, "url");

            List<String> urls2Show = new ArrayList<String>();

            if (urls != null) {
                for (int i = 0; i < urls.length(); ++i) {
                    urls2Show.add(urls.getString(i));
                }
            }

            JSONArray actions = JsonUtils.optJSONArray(dataObj, "user_actions");
            String[] buttonLabels = new String[actions.length()];
            String[] buttonCodes = new String[actions.length()];

            boolean hasSuppressable = false;

            // Each button label is the action's text followed by "|option" for each option. For
            // example, text "OK" with options ["s","x"] gives "OK|s|x", and any "s" option makes
            // the alert suppressible.
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.getJSONObject(i);
                JSONArray options = JsonUtils.optJSONArray(action, "options");
                String actionTextId = getStringOrAlt(action, "text", "text_id");
                String actionId = JsonUtils.optString(action, "id");
                String optionsStr = actionTextId;
                if (options != null) {
                    for (int j = 0; j < options.length(); ++j) {
                        String option = options.getString(j);
                        optionsStr += "|" + option;
                        if (option.equals("s")) {
                            hasSuppressable = true;
                        }
                    }
                }
                buttonLabels[i] = optionsStr;
                buttonCodes[i] = actionId;
            }

            AlertSubscription alert = new AlertSubscription(buttonLabels, buttonCodes, messageIds, texts, titles, id, conidEx, orderId, urls2Show, flgs, hasSuppressable);
            showAlertDialog(alert);
        } catch (JSONException e) {
            AppLog.logWithFlag(e.getMessage(), true);
        }
    }

    /**
     * Builds the text sent to the WebApp for a received message.
     */
    protected abstract String buildMessage(JSONObject obj);

    /**
     * Hook for actions not handled here. The default returns null, so nothing is sent.
     */
    protected String getUserActionParam(JSONObject dataObj, String action) throws JSONException {
        return null;
    }

    /**
     * Receives the alert id, "action_flags" and the chosen "user_action" when the user picks a
     * button.
     */
    protected abstract void handleUserAction(JSONObject obj);

    /**
     * Clears waitingForReply even when no host is attached. Sends {"action":"back","data":{}} and
     * returns true only if a host received it.
     */
    public boolean sendBackPress() {
        waitingForReply.set(false);
        JSONObject jsonToSend = new JSONObject();
        try {
            jsonToSend.put("action", "back");
            jsonToSend.put("data", new JSONObject());
        } catch (JSONException e) {
            AppLog.logError("WebDrivenSubscription.sendBackPressToWebApp: " + e, e);
            return false;
        }

        WebDrivenHost consumer = getConsumer();
        if (consumer != null) {
            consumer.sendToWebApp(jsonToSend.toString());
            return true;
        } else {
            AppLog.debug("no consumer: sendBackPressToWebApp ignored");
        }
        return false;
    }

    /**
     * Builds the dialog for one alert and reports the user's choice back to the owning
     * subscription.
     */
    private class AlertSubscription extends AbstractConfirmDialogBuilder {

        /**
         * Set by showDialog before the dialog is created, so the option listener can call
         * handleUserAction.
         */
        private WebDrivenSubscription owner;

        /**
         * Known only once the dialog is created: {@code true} if the created dialog is not suppressed.
         */
        private boolean hidesButtons;
        private final String alertId;
        private final Long orderId;
        private final String conidEx;
        private final List<String> flags;

        AlertSubscription(String[] buttonLabels, String[] buttonCodes, List<String> messageIds, List<String> texts, List<String> titles, String alertId, String conidEx, Long orderId, List<String> urls, List<String> flgs, boolean suppressable) {
            super(buttonLabels, buttonCodes, messageIds, texts, titles, alertId, suppressable, true, urls);
            this.alertId = alertId;
            this.orderId = orderId;
            this.conidEx = conidEx;
            this.flags = flgs;
        }

        /**
         * Reports the alert id and chosen code. "h" is added when hidesButtons is set, and "u"
         * when the dialog says user action is enabled; for example, an unsuppressed dialog with
         * user action enabled sends ["h","u"].
         */
        @Override
        protected SuppressibleDialog.OptionListener createOptionListener(final SuppressibleDialog dialog) {
            return new SuppressibleDialog.OptionListener() {
                @Override
                public void onOptionSelected(String code) {
                    JSONObject jsonToSend = new JSONObject();
                    JSONArray flags = new JSONArray();
                    try {
                        jsonToSend.put("id", alertId);
                        if (hidesButtons) {
                            flags.put("h");
                        }
                        if (dialog.isUserActionEnabled()) {
                            flags.put("u");
                        }

                        jsonToSend.put("action_flags", flags);
                        jsonToSend.put("user_action", code);
                        owner.handleUserAction(jsonToSend);
                    } catch (JSONException e) {
                        AppLog.logWithFlag(e.getMessage(), true);
                    }

                }
            };
        }

        SuppressibleDialog showDialog(WebDrivenSubscription owner, Activity activity) {
            this.owner = owner;
            // hidesButtons is computed only after createDialog, so it reflects whether this dialog
            // turned out suppressed.
            SuppressibleDialog dialog = super.createDialog(activity, 128, false);
            hidesButtons = !dialog.isSuppressed();
            return dialog;
        }
    }

    /**
     * Without a bound activity the alert is dropped. Otherwise the dialog is built and kept in the
     * field on the UI thread, then shown through showIfNeeded.
     */
    protected void showAlertDialog(final AlertSubscription alert) {
        final T activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog = alert.showDialog(WebDrivenSubscription.this, activity);
                    dialog.showIfNeeded();
                }
            });
        }
    }

    Dialog getDialog() {
        return dialog;
    }

    /**
     * Falls back to the alternative key only when the first lookup gives null.
     */
    private String getStringOrAlt(JSONObject obj, String key, String alternative) throws JSONException {
        String res = JsonUtils.optString(obj, key);
        return res == null ? JsonUtils.optString(obj, alternative) : res;
    }

    /**
     * The value is the stored file path, or null when isWebAppFileAvailable finds no content for
     * it.
     */
    protected NameValuePair getSubscriptionData() {
        String name = getWebAppName();
        String value = AppPersistentStorage.getInstance().getWebAppFilePath(name);
        return new NameValuePair(name, !isWebAppFileAvailable(name, value) ? null : value);
    }

    /**
     * Needs a bound activity. If no account is selected and startFullAuth reports it started, the
     * trade is abandoned.
     */
    private void tradeContract(final String action, final String conidEx, final String secType, final String origin) {
        final T activity = getActivity();
        if (activity == null)
            return;

        if (Control.getInstance().isNotAccountSelected()) {
            if (ActivityHelper.startFullAuth(activity)) {
                return;
            }
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                ContractSelectedParcelable conData = createContractDetails(conidEx, secType);

                // Only the first character of the side is passed, for example "BUY" gives 'B'.
                // preProcessSentData has already rejected an empty side.
                char actionVal = action.charAt(0);
                Intent intent = new Intent(activity, Providers.getNavigation().orderEntryActivity());
                intent.putExtra("atws.contractdetails.data", conData);
                intent.putExtra("atws.act.contractdetails.orderSide", actionVal);
                intent.putExtra("atws.act.contractdetails.orderOrigin", origin);
                intent.putExtra("atws.activity.transparent", true);
                activity.startActivity(intent);

                AppLog.info(String.format("WebDrivenSubscription.tradeContract: action '%s', conidEx '%s'", actionVal, conidEx));
            }
        });
    }

    /**
     * A null object or an empty "conidEx" only logs an alert. secType may be empty.
     */
    protected void showQuote(JSONObject dataObj) {
        if (dataObj != null) {

            String conidEx = dataObj.optString("conidEx");
            String secType = dataObj.optString("secType");

            if (AppLog.isNotEmpty(conidEx)) {
                openContractDetails(conidEx, secType);
            } else {
                AppLog.logAlert(String.format("WebDriveSubscription.processShowQuoteAction: show quote failed due ConidEx missing (data=%s)", dataObj));
            }
        } else {
            AppLog.logAlert("WebDriveSubscription.processShowQuoteAction failed. dataObj is null");
        }
    }

    /**
     * Starts the contract details screen on the UI thread. Nothing happens when no activity is
     * bound.
     */
    protected void openContractDetails(final String conidEx, final String secType) {
        final T activity = getActivity();
        if (activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                ContractSelectedParcelable conData = createContractDetails(conidEx, secType);
                Intent intent = new Intent(activity, Providers.getNavigation().contractDetailsActivity());
                intent.putExtra("atws.contractdetails.data", conData);
                intent.putExtra("atws.activity.transparent", true);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Entries that cannot be read as strings are logged and skipped. The collected list is passed
     * as a Bundle to activity.showDialog.
     */
    protected void addToWatchlist(final JSONArray conidEx) {
        final T activity = getActivity();
        if (activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> list = new ArrayList<String>();

                for (int i = 0; i < conidEx.length(); i++) {
                    try {
                        list.add(conidEx.getString(i));
                    } catch (JSONException e) {
                        AppLog.logError("WebAppComboSubscription.addToWatchlist", e);
                    }
                }

                Bundle b = new Bundle();
                b.putStringArrayList("atws.activity.conidExchange", list);
                activity.showDialog(127, b);
            }
        });
    }

    /**
     * Fills only conidEx and secType, and leaves the other fields null.
     */
    protected ContractSelectedParcelable createContractDetails(String conidEx, String secType) {
        return new ContractSelectedParcelable(conidEx, null, null, secType, null,
                null, null, null, null, null, null);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The compiler takes E as unchecked at each call site, so a checked JSONException escapes
        // without being declared. The declared return type lets callers write "throw
        // sneakyThrow(e)".
        throw (E) thrown;
    }

    /**
     * onAction opens news details only when newsDetails is set and Control allows news, and it
     * always calls releaseCurrent afterwards.
     */
    private class NewsDetailsSubscription extends ActionState {
        private WebAppUrlParams newsDetails;

        @Override
        protected void onAction() {
            if (newsDetails != null && Control.getInstance().stopAuth().canOpenNews()) {
                Intent intent = RestWebAppNewsDetailsActivity.createNewsDetailsIntent(WebDrivenSubscription.this.getActivity(), newsDetails);
                WebDrivenSubscription.this.getActivity().startActivity(intent);
            }
            releaseCurrent();
        }
    }

    /**
     * Stores the URL that onAction opens through UiUtils.openLinkOrSymbol in the current activity.
     * An empty URL is ignored.
     */
    private class OpenUrlSubscription extends ActionState {

        private String url;

        /**
         * Open given url
         *
         * @param url url to open
         */
        void open(String url) {
            this.url = url;
            start2();
        }

        @Override
        public void onAction() {
            final String url2Open = url;
            if (AppLog.isNotEmpty(url2Open)) {
                UiUtils.openLinkOrSymbol(WebDrivenSubscription.this.getActivity(), url2Open);
            }
        }
    }
}
