/*
 * Subscription for a web-app section that binds to a web view wrapper the activity supplies for
 * its URL, and turns incoming JSON messages into payload strings. Unbinding stops the
 * subscription, drops the provider and consumer and marks that a rebind is pending. The next bind
 * then subscribes again.
 */
package atws.activity.webdrv.section;

import android.app.Activity;

import app.core.AppLog;
import app.core.JsonUtils;

import atws.activity.performance.PerformanceDetailsWebViewWrapper;
import atws.activity.webdrv.WebDrivenHost;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import web.request.DownloadPayload;
import web.request.NameValuePair;

public abstract class CdSectionWebApp extends WebDrivenSubscription {
    private String title;
    /**
     * True between an unbind and the next bind. Only then does onBindActivity subscribe again; the
     * first bind does not subscribe here.
     */
    private boolean rebindPending;
    protected final String url;
    private WebViewWrapperProvider webViewProvider;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * callerId is not used here; the title is simply replaced.
     */
    protected void updateTitle(String title, String callerId) {
        setTitle(title);
    }

    public CdSectionWebApp(String url) {
        super(BaseSubscription.SubscriptionKey.EMPTY_KEY, ReloadPolicy.ALWAYS);
        this.url = url;
    }

    @Override
    protected void onUnbindActivity(Activity activity) {
        setSubscribed(false);
        rebindPending = true;
        webViewProvider = null;
        setConsumer((WebDrivenHost) null);
    }

    @Override
    protected void onBindActivity(Activity activity) {
        // An activity that does not provide wrappers leaves the consumer unchanged and only logs
        // an alert.
        if (activity instanceof WebViewWrapperProvider) {
            webViewProvider = (WebViewWrapperProvider) activity;
            bindGuiComponent2(webViewProvider.webViewWrapper(url));
        } else {
            AppLog.logAlert(String.format(getClass().getSimpleName() + ".preBind(...): activity type %s isn't ready for CdSectionWebApp", activity));
        }
        if (rebindPending) {
            setSubscribed(true);
            rebindPending = false;
        }
    }

    /**
     * A null wrapper clears the consumer, so no section is attached.
     */
    private void bindGuiComponent2(PerformanceDetailsWebViewWrapper webViewWrapper) {
        if (webViewWrapper != null) {
            webViewWrapper.setWebAppListener(this);
            webViewWrapper.setSubscription(this);
            setConsumer((WebDrivenHost) webViewWrapper);
        } else {
            setConsumer((WebDrivenHost) null);
            AppLog.info(getClass().getSimpleName() + ".bindGuiComponent(...): nothing to bind - GUI section could be disabled by user. ");
        }
    }

    @Override
    protected DownloadPayload getRequestBuilder() {
        ArrayList<NameValuePair> pairs = new ArrayList<>();
        pairs.add(getSubscriptionData());
        // The request is built with the literal "1" and a single pair holding the subscription
        // data.
        return new DownloadPayload("1", pairs, null);
    }

    @Override
    protected String buildMessage(JSONObject json) {
        try {
            JSONObject payload = JsonUtils.optJSONObject(json, "P");
            if (AppLog.isEnabled()) {
                String t = JsonUtils.optString(json, "T");
                AppLog.info(String.format("%s.preProcessReceivedData(...): type=%s (data=%s)", getClass().getSimpleName(), t, json));
            }
            if (payload != null && payload.length() > 0) {
                return payload.toString();
            }
        } catch (JSONException e) {
            AppLog.logWithFlag(e.getMessage(), true);
        }
        return null;
    }

    @Override
    public void loadFiles(JSONArray localFiles, WebDrivenHost consumer) {
        // not supported here
    }

    @Override
    protected void handleUserAction(JSONObject dataJson) {
        // not supported here
    }
}
