/*
 * Drives the video web app for VideoActivity: it requests a VIDEO tab, builds the handshake and
 * download payloads, and reduces incoming messages to their "P" payload. Size toggles can come
 * from the web app's "toggle_webapp_size" action or from toggleWebappSize. Both pass through
 * equalsIgnoreUnderscore, which records webSize and forwards the change to the VideoFragment when
 * one is attached. When a URL has been set, each attachment message is followed by an "open_video"
 * command that carries it. Unsubscribing is skipped while picture-in-picture is enabled, and the
 * picture-in-picture feature is advertised only where it is supported.
 */
package atws.activity.video;

import app.core.AppLog;

import atws.activity.webdrv.WebDrivenHost;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.shared.util.PipUtils;

import web.request.DownloadPayload;
import web.request.HandshakePayload;
import web.request.NameValuePair;
import web.request.TabRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoSubscription extends WebDrivenSubscription<VideoActivity> {
    /**
     * Video URL handed to the web app after each attachment message; while it is null, no
     * open_video command is sent.
     */
    private String url;
    /**
     * The extended flag and title are written only together, by updateExtended, and are read back
     * through isActivated and signOff.
     */
    private boolean extended;
    private String title;
    /**
     * Current web app size. It starts as "regular" and decides which size toggleWebappSize
     * switches to next.
     */
    private String webSize = "regular";

    VideoSubscription(SubscriptionKey key) {
        super(key);
        setPendingSubscribe(true);
    }

    public boolean isActivated() {
        return extended;
    }

    public String signOff() {
        return title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void onUnsubscribe() {
        // With picture-in-picture enabled the base unsubscribe is skipped, so the subscription
        // stays active.
        if (!PipUtils.isPipEnabled()) {
            super.onUnsubscribe();
        }
    }

    @Override
    protected String getUserActionParam(JSONObject data, String actionType) throws JSONException {
        if ("toggle_webapp_size".equals(actionType)) {
            // getJSONObject throws JSONException when the nested "data" object is missing, and
            // that exception propagates to the caller instead of being logged below.
            JSONObject dToggle = data.getJSONObject("data");
            AppLog.info("preProcessCustomSentData FIELD_TOGGLE_WEBAPP_SIZE data=" + dToggle);
            String s = dToggle.optString("size");
            String title = dToggle.optString("title");
            AppLog.info(" size=" + s + "; title=" + title);
            // An empty size leaves webSize and the fragment unchanged, yet the action is still
            // consumed: null is returned rather than passing it to the base class.
            if (AppLog.isNotEmpty(s)) {
                try {
                    equalsIgnoreUnderscore(s, title);
                } catch (Exception e) {
                    AppLog.logError("onToggleWebappSize error: " + e, e);
                }
            }
            return null;
        }
        return super.getUserActionParam(data, actionType);
    }

    public void toggleWebappSize() {
        // Example: with webSize "regular" the new size is "extended" with a fixed title; from any
        // other value it becomes "regular" with a null title.
        String newSize = AppLog.matches(webSize, "regular") ? "extended" : "regular";
        String title = AppLog.matches(webSize, "regular") ? "Real Vision" : null;
        equalsIgnoreUnderscore(newSize, title);
    }

    private void equalsIgnoreUnderscore(String size, String title) {
        webSize = size;
        // With no fragment attached, only webSize changes.
        VideoFragment f = (VideoFragment) getFragment();
        if (f != null) {
            f.onToggleWebappSize(size, title);
        }
    }

    public void updateExtended(boolean isExtended, String title) {
        extended = isExtended;
        this.title = title;
    }

    @Override
    protected TabRequest.TabType getSubscriptionParams() {
        return TabRequest.TabType.VIDEO;
    }

    @Override
    protected HandshakePayload getStorageProvider() {
        return new HandshakePayload("1", null) {
            @Override
            protected void writeExtras(JSONObject data) {
                // nothing to add here
            }
        };
    }

    @Override
    protected DownloadPayload getRequestBuilder() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The request carries a single parameter, the subscription data, plus the feature list
        // built by getEnabledFeatures.
        params.add(getSubscriptionData());
        return new DownloadPayload("1", params, getEnabledFeatures());
    }

    @Override
    protected String buildMessage(JSONObject json) {
        try {
            // Both "P" and "T" are required: a missing key throws JSONException, which is logged
            // and yields null.
            JSONObject po = json.getJSONObject("P");
            String type = json.getString("T");
            if (AppLog.isEnabled()) {
                AppLog.info("VideoSubscription.preProcessReceivedData: " + json);
            }

            // Type "HS" drops the payload, so null is returned. Any other type besides "BT" is
            // logged as unexpected, but its payload is still returned.
            if (!AppLog.equalsIgnoreEmpty(type, "BT")) {
                if (AppLog.matches(type, "HS")) {
                    po = null;
                } else {
                    AppLog.logAlert("VideoSubscription.preProcessReceivedData: unexpected message type=\"" + type + "\", " + json);
                }
            }

            if (po != null) {
                return po.toString();
            }
        } catch (JSONException e) {
			AppLog.logWithFlag(e.getMessage(), true);
        }
        return null;
    }

    @Override
    protected void wrapInputMessage(JSONObject o, JSONObject json) throws JSONException {
        super.wrapInputMessage(o, json);
        // Version marker added after the base class has filled the outgoing message.
        o.put("V", "1");
    }

    @Override
    public void loadFiles(JSONArray arr, WebDrivenHost host) {
        AppLog.logAlert("VideoSubscription.filesReceived: fileList=" + arr + ", consumer=" + host);
    }

    @SuppressWarnings("UnusedParameters")
    @Override
    protected void handleUserAction(JSONObject dataToCheck) {
        AppLog.logAlert("VideoSubscription.replyToPrompt: data=" + dataToCheck);
    }

    @Override
    protected void wrapAttachmentMessage(JSONObject o, JSONObject json) throws JSONException {
        super.wrapAttachmentMessage(o, json);
        // The open_video command goes out through the consumer after the base attachment message,
        // as a separate send.
        if (url != null) {
            JSONObject data = new JSONObject().put("url", url);
            JSONObject torso = new JSONObject().put("action", "open_video").put("data", data);
            getConsumer().sendToWebApp(torso.toString());
        }
    }

    @Override
    protected void finishWebApp() {
        VideoFragment f = (VideoFragment) getFragment();
        if (f != null) {
            f.onWebAppBack();
        }
    }

    private List<String> getEnabledFeatures() {
        List<String> features = new ArrayList<String>();
        if (PipUtils.isPipSupported()) {
            features.add("PIC_IN_PIC");
        }
        return features;
    }

    @Override
    protected String getWebAppName() {
        return "video.html";
    }
}
