/*
 * Keeps one replaceable URL logic and drives it from the subscription lifecycle. Subscribing,
 * replacing the logic while subscribed, or attaching a host that has no page loaded each ask the
 * logic to request SSO and load. Unsubscribing or replacing the logic resets the current one. A
 * load passes the URL to the consumer host, and an SSO failure stops the host's loading animation
 * and shows a nothing-to-display text. Incoming messages are forwarded only as their non-empty "P"
 * object; handshake, files, user actions, storage and download requests are not handled.
 */
package atws.activity.webdrv.restapiwebapp;

import android.app.Activity;

import app.core.AppLog;
import app.core.JsonUtils;

import atws.activity.base.ActivityHost;
import atws.activity.webdrv.WebDrivenHost;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.activity.webdrv.WebDrivenView;
import atws.app.R;
import atws.app.SubscriptionManager;

import web.request.DownloadPayload;
import web.request.HandshakePayload;
import web.request.TabRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscription of a full-screen REST web app; its URL logic is replaced on each launch and loads
 * the page once SSO succeeds.
 */
public class RestWebAppSectionSubscription2 extends WebDrivenSubscription<Activity> implements RestWebAppUrlLogic.UrlLogicCallback {

    /**
     * Null until replaceLogic gets non-null params; most methods copy it to a local before the
     * null check.
     */
    private RestWebAppUrlLogic urlLogic;

    public RestWebAppSectionSubscription2() {
        super(SubscriptionManager.restWebAppKey);
    }

    /**
     * Factory hook; a subclass can return its own logic for the params.
     */
    protected RestWebAppUrlLogic createUrlLogic(WebAppUrlParams urlParams) {
        return new RestWebAppUrlLogic(urlParams, this);
    }

    /**
     * Drops the current URL logic and builds one from the given params; a subscription already
     * running loads the new URL at once.
     */
    public void replaceLogic(WebAppUrlParams urlParams) {
        RestWebAppUrlLogic old = urlLogic;
        if (old != null) {
            old.reset();
        }
        // Null params leave no logic, so a later subscribe only logs an alert instead of loading.
        urlLogic = urlParams != null ? createUrlLogic(urlParams) : null;
        if (isSubscribed() && urlLogic != null) {
            urlLogic.requestSsoAndLoad();
        }
    }

    @Override
    protected void onSubscribed() {
        AppLog.logWithFlag(this + ".subscribe", true);
        RestWebAppUrlLogic logic = urlLogic;
        if (logic != null) {
            logic.requestSsoAndLoad();
        } else {
            AppLog.logAlert("RestWebAppSectionSubscription2.onSubscribed: no URL params");
        }
    }

    /**
     * A page that had no host to load in when subscribed (no SSO to wait for) loads once the host attaches.
     */
    @Override
    protected void onAttachBase(ActivityHost host) {
        super.onAttachBase(host);
        RestWebAppUrlLogic logic = urlLogic;
        // Reloads only while subscribed and when the consumer holds no page data yet, so
        // re-attaching a host with a page already loaded does not load it again.
        if (isSubscribed() && logic != null && AppLog.isNullOrEmpty(getConsumer().webViewData())) {
            logic.requestSsoAndLoad();
        }
    }

    @Override
    protected void onUnsubscribe() {
        AppLog.logWithFlag(this + ".unsubscribe", true);
        RestWebAppUrlLogic logic = urlLogic;
        if (logic != null) {
            logic.reset();
        }
    }

    @Override
    public void sendHandshake() {
    }

    @Override
    public void loadWebViewData(String url) {
        WebDrivenHost consumer = getConsumer();
        // With no consumer the load is dropped and only logged.
        if (consumer == null) {
            AppLog.logAlert("RestWebAppSectionSubscription2.loadWebapp failed: no consumer found");
            return;
        }
        consumer.loadWebViewData(url);
        RestWebAppUrlLogic logic = urlLogic;
        if (logic != null) {
            // Logged after the URL is handed on, naming the logic's base URL and asset file.
            AppLog.logWithFlag(String.format("RestWebAppSectionSubscription2.loadWebapp:%s, assetFile=%s", logic.getBaseUrl(), logic.getAssetFile()), true);
        }
    }

    @Override
    public void onSsoRequestFailed() {
        WebDrivenHost consumer = getConsumer();
        if (consumer == null) {
            AppLog.logAlert("RestWebAppSectionSubscription2.onSsoRequestFailed: no consumer found");
            return;
        }
        consumer.stopLoadingAnimation();
        // Hosts that are not a WebDrivenView, or that have no loading text, only stop the
        // animation.
        if (consumer instanceof WebDrivenView && ((WebDrivenView) consumer).loadingText() != null) {
            ((WebDrivenView) consumer).loadingText().setText(R.string.NOTHING_TO_DISPLAY_AT_THIS_TIME);
        }
    }

    @Override
    protected String buildMessage(JSONObject json) {
        try {
            // For example, {"P":{"a":1}} gives the text {"a":1}; a missing or empty "P", or a
            // JSONException, gives null.
            JSONObject payload = JsonUtils.optJSONObject(json, "P");
            if (payload != null && payload.length() > 0) {
                return payload.toString();
            }
        } catch (JSONException e) {
            AppLog.logWithFlag(e.getMessage(), true);
        }
        return null;
    }

    @Override
    public void loadFiles(JSONArray fl, WebDrivenHost consumer) {
        // not supported here
    }

    @Override
    protected void handleUserAction(JSONObject obj) {
        // not supported here
    }

    @Override
    protected HandshakePayload getStorageProvider() {
        return null;
    }

    @Override
    protected TabRequest.TabType getSubscriptionParams() {
        return TabRequest.TabType.FUNDUMENTALS;
    }

    @Override
    protected DownloadPayload getRequestBuilder() {
        return null;
    }

    @Override
    protected String getWebAppName() {
        RestWebAppUrlLogic logic = urlLogic;
        // The web app's name is the logic's asset file; null while no logic is set.
        return logic != null ? logic.getAssetFile() : null;
    }

    @Override
    public String toString() {
        // Includes the current logic, so the subscribe and unsubscribe log lines show which logic
        // was active.
        return getClass().getSimpleName() + ":" + urlLogic;
    }
}
