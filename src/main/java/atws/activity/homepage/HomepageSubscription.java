/*
 * Homepage web app subscription. It turns raw web app messages into payloads, limits user requests
 * to a fixed list, and manages loading, the tab request channel, privacy mode and the configure
 * screen. On subscribe it takes URL parameters from the homepage web app descriptor, or in dev
 * builds from a custom URL setting. It then starts SSO and loading through RestWebAppUrlLogic,
 * registers a TabRequest with Control and listens for privacy mode broadcasts. Privacy messages
 * wait for the initialized flag, which an HS or IN message sets and which unsubscribe and a
 * completed setup clear.
 */
package atws.activity.homepage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import app.core.AppLog;

import atws.activity.base.ActivityHost;
import atws.activity.webdrv.RestWebAppDescriptor;
import atws.activity.webdrv.WebAppType;
import atws.activity.webdrv.WebDrivenHost;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.activity.webdrv.restapiwebapp.RestWebAppUrlLogic;
import atws.activity.webdrv.restapiwebapp.WebAppUrlParams;
import atws.app.SubscriptionManager;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.component.PrivacyModeAware;

import app.control.Control;

import web.request.DownloadPayload;
import web.request.HandshakePayload;
import web.request.TabRequest;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomepageSubscription extends WebDrivenSubscription implements RestWebAppUrlLogic.UrlLogicCallback {
    /**
     * Built in createWebAppSender and unregistered from Control in onUnsubscribe.
     */
    private TabRequest webAppSender;

    private RestWebAppUrlLogic restApiController;

    /**
     * Set only from the outcome of the messages sent in setConfigureScreenOpened.
     */
    protected boolean configureScreenOpened;
    private LocalBroadcastManager broadcastManager;
    /**
     * Becomes true once an HS or IN message arrives. sendPrivacyMode sends nothing while it is
     * false.
     */
    private boolean initialized;

    protected HomepageSubscription() {
        super(SubscriptionManager.homepageKey);
        SubscriptionManager.addSubscription(this);
    }

    /**
     * Actions the web app may request. getUserActionParam returns null for any other action.
     */
    private final static List<String> allowedRequests = Arrays.asList(
        "get_fyis",
        "get_accounts",
        "get_quote",
        "get_market_updates",
        "get_top_positions",
        "get_market_indices",
        "get_top_news",
        "get_top_portfolio_news",
        "get_wl_list"
    );

    /**
     * Actions accepted in BT messages. Payloads with any other action are dropped.
     */
    private final static List<String> receivedActions = Arrays.asList(
            "watchlist",
            "get_fyis",
            "accounts",
            "get_market_updates",
            "top_positions",
            "market_indices",
            "top_news",
            "top_portfolio_news",
            "get_quote",
            "get_wl_list"
    );

    @Override
    protected String buildMessage(JSONObject data) {
        try {
            // getJSONObject throws when P is missing, so even HS and IN messages need a P object.
            // In that case the exception is logged and null is returned.
            JSONObject payload = data.getJSONObject("P");
            final String type = data.getString("T");
            if (AppLog.isEnabled()) {
                AppLog.info(String.format("HomepageSubscription.preProcessReceivedData: type=%s (data=%s)", type, data));
            }
            if (AppLog.isEqual(type, "HS") || AppLog.equalsIgnoreEmpty(type, "IN")) {
                // The flag is set before sending privacy mode, because sendPrivacyMode checks it.
                // If the flag is open, open_configure is then sent again.
                initialized = true;
                final Activity activity = getActivity();
                if (activity instanceof PrivacyModeAware) {
                    sendPrivacyMode((PrivacyModeAware) activity);
                }
                if (configureScreenOpened) {
                    setConfigureScreenOpened(true);
                }
                payload =  null;
            } else if (AppLog.equalsIgnoreEmpty(type, "BT")) {
                // A known action passes the whole P object through as a string. For example,
                // action top_news returns P, while an unlisted action is logged and yields null.
                final String action = payload.getString("action");
                if (!receivedActions.contains(action)) {
                    AppLog.logAlert("HomepageSubscription.preProcessReceivedData. Unknown action " + action);
                    payload = null;
                }
            } else {
                // Any other message type yields null.
                payload = null;
            }

            if (payload != null) {
                return payload.toString();
            }
        } catch (JSONException e) {
            AppLog.logAlert(e.getMessage());
        }
        return null;
    }

    @Override
    protected String getUserActionParam(final JSONObject data,
                                     final String action) throws JSONException {
        // Every allowed action goes through the same wrapGetWatchlist wrapper, not only watchlist
        // requests.
        if( allowedRequests.contains( action)) {
            return wrapGetWatchlist(data);
        } else {
            AppLog.debug("HomepageSubscription.preProcessCustomSentData unknown action '" + action + "': " + data.toString());

            return null;
        }
    }

    @Override
    protected String getWebAppName() {
        final RestWebAppDescriptor webAppDescriptor = findHomepageWebApp();
        // Null when no homepage descriptor is registered.
        return webAppDescriptor != null ? webAppDescriptor.getRestConfig().getAssetFileName() : null;
    }

    @Override
    public void loadFiles(JSONArray requests, WebDrivenHost tab) {
    }

    @Override
    protected void onSubscribed() {
        RestWebAppUrlLogic correctedRestApiController = this.restApiController;
        WebAppUrlParams params = null;
        // Resets the previous controller, if any, before a new one may replace it.
        if ( correctedRestApiController != null ) {
            correctedRestApiController.reset();
        }
        String customHomepageUrl = ApplicationSettings.instance.getHomepageNossoCustomUrl();

        final RestWebAppDescriptor descriptor = findHomepageWebApp();
        if (descriptor != null) {
            params = descriptor.getRestConfig();
        }
        // In dev builds a non-empty custom URL overrides the descriptor. It uses asset name
        // homepage and skips SSO authentication.
        if (ApplicationSettings.instance.isDevBuild()
                && AppLog.isNotEmpty(customHomepageUrl)) {
            params = new WebAppUrlParams();
            params.setBaseUrl(customHomepageUrl).setAssetFileName("homepage").setSkipSsoAuthentication(true);
        }
        // With no descriptor and no override nothing is set up, and restApiController may stay
        // null. onUnsubscribe checks for that.
        if ( params != null) {
            restApiController = new RestWebAppUrlLogic(params, this);
            restApiController.requestSsoAndLoad();
            // The id is set before createWebAppSender reads it for the TabRequest.
            initSubscriptionId();
            final TabRequest request = createWebAppSender();
            Control.getInstance().registerTabRequest(request);
            registerPrivacyModeReceiver();

           // Cleared so privacy messages are held back until the newly loaded web app sends HS or
           // IN.
           initialized = false;
        }
    }

    @Override
    protected void onUnsubscribe() {
        // Cleared first so nothing more is sent. signOff then removes the broadcast receiver.
        initialized = false;
        signOff();

        Control.getInstance().unregisterTabRequest(webAppSender);
        if (restApiController != null) {
            restApiController.reset();
        }
        super.onUnsubscribe();
    }

    @Override
    protected void onAttachBase(final ActivityHost fragment) {
        super.onAttachBase(fragment);

        final Activity activity = getActivity();
        // Pushes the current privacy mode on attach. Nothing is sent while the subscription is not
        // initialized.
        if (activity instanceof PrivacyModeAware) {
            sendPrivacyMode((PrivacyModeAware) activity);
        }
    }

    private void registerPrivacyModeReceiver() {
        // The LocalBroadcastManager is taken from the first available activity and kept. Without
        // an activity the receiver is not registered.
        if (broadcastManager == null) {
            final Activity activity = getActivity();
            if (activity != null) {
                broadcastManager = LocalBroadcastManager.getInstance(activity);
            }
        }
        if (broadcastManager != null) {
            broadcastManager.registerReceiver(privacyModeReceiver, privacyModeFilter);
        }
    }

    private void signOff() {
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(privacyModeReceiver);
        }
    }

    private final BroadcastReceiver privacyModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Activity activity = getActivity();
            if (activity instanceof PrivacyModeAware) {
                sendPrivacyMode((PrivacyModeAware) activity);
            }
        }
    };

    /**
     * Receiving this broadcast action resends the current privacy mode.
     */
    private final IntentFilter privacyModeFilter = new IntentFilter("atws.PRIVACY_MODE_ACTION");

    void sendPrivacyMode(final PrivacyModeAware activity) {
        // After initialization this sends {"action":"set_privacy_mode","data":{"isPrivate":true}}
        // or the same with false. JSON errors are only logged.
        if (activity != null && initialized) {
            final boolean privacyMode = activity.privacyMode();
            try {
                final JSONObject options = new JSONObject();
                options.put("isPrivate", privacyMode);
                final JSONObject data = new JSONObject();
                data.put("action", "set_privacy_mode");
                data.put("data", options);
                directSendMessage(data);
            } catch (JSONException e) {
                AppLog.logAlert("HomepageSubscription.BroadcastReceiver.onReceive JSON compose message error " + e.getMessage());
            }
        }
    }

    protected boolean isConfigureScreenOpened() {
        return configureScreenOpened;
    }

    protected void setConfigureScreenOpened(boolean configureScreenOpened) {
        // Opening sends open_configure and stores whether directSendMessage reported success.
        // Closing sends a back press and keeps the flag true only if that send failed, so a
        // successful back press makes it false.
        if (configureScreenOpened) {
            try {
                final JSONObject data = new JSONObject();
                data.put("action", "open_configure");

                this.configureScreenOpened = directSendMessage(data);
            } catch (JSONException e) {
                AppLog.logError("HomepageActivity. Can't send configure message to webapp. JSON exception", e);
                this.configureScreenOpened = false;
            }
        } else {
            this.configureScreenOpened = !sendBackPress();
        }
    }

    private TabRequest createWebAppSender() {
        // Reads the subscription id, so initSubscriptionId must run before this.
        webAppSender = new TabRequest(getReceiveListener(), getSubscriptionId(), getSubscriptionParams().getLabel());
        return webAppSender;
    }

    private RestWebAppDescriptor findHomepageWebApp() {
        return RestWebAppDescriptor.byType(WebAppType.HOMEPAGE);
    }

    @Override
    public void loadWebViewData(String url) {
        // Load requests from the URL logic go to the current consumer. Without a consumer the load
        // is logged and skipped.
        WebDrivenHost consumer = getConsumer();
        if (consumer == null) {
            AppLog.logAlert("HomepageSubscription.loadWebapp failed: no consumer found");
            return;
        }

        consumer.loadWebViewData(url);
        AppLog.logWithFlag(String.format("HomepageSubscription.loadWebapp: %s, assetFile=%s", restApiController.getBaseUrl(), restApiController.getAssetFile()), true);
    }

    @Override
    public void onSsoRequestFailed(){
    }

    @Override
    protected String getWebAppVersion() {
        return "1";
    }

    @Override
    protected TabRequest.TabType getSubscriptionParams() {
        return TabRequest.TabType.HOMEPAGE;
    }

    @Override
    protected HandshakePayload getStorageProvider() {
        // Handshake payload with version 1 and no extra fields.
        return new HandshakePayload("1", null) {
            @Override
            protected void writeExtras(final JSONObject json) {
            }
        };
    }

    @Override
    protected DownloadPayload getRequestBuilder() {
        return null;
    }

    @Override
    protected void handleUserAction(final JSONObject msg) {
    }
}
