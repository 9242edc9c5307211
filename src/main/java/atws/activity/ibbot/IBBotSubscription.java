/*
 * Drives the bot web app session: it picks the handshake payload, relays server messages to the
 * web app, and wraps user actions from the web app into server messages. Launch details set by the
 * fragment decide the handshake: with no intent id an order-style request is sent, otherwise an
 * intent request. Incoming messages are dispatched on their T code. The message id they carry is
 * kept, passed into the next handshake, and read when the sign-off action list is built.
 */
package atws.activity.ibbot;

import android.os.Bundle;

import app.core.AppLog;

import atws.activity.webdrv.WebDrivenHost;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.orderparam.OrderData;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import web.request.DownloadPayload;
import web.request.HandshakePayload;
import web.request.NameValuePair;
import web.request.TabRequest;

public class IBBotSubscription extends WebDrivenSubscription {

    private String originId;
    private String conidEx;
    private String messageId = null;
    private String intentId;
    private Bundle intentParameters;
    private OrderData orderData;

    /**
     * Static toggles that signOff reads to add the DEFINE and RO_RW actions.
     */
    public static boolean defineEnabled = true;
    public static boolean readOnlyEnabled = false;

    IBBotSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public void setOriginId(String originId) {
        this.originId = originId;
    }

    public void setConidEx(String conidEx) {
        this.conidEx = conidEx;
    }

    void setIntent(String intentId, Bundle intentParameters) {
        this.intentId = intentId;
        this.intentParameters = intentParameters;
    }

    void setOrderData(OrderData orderData) {
        this.orderData = orderData;
    }

    @Override
    protected TabRequest.TabType getSubscriptionParams() {
        return TabRequest.TabType.BOT;
    }

    @Override
    protected DownloadPayload getRequestBuilder() {
        ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(getSubscriptionData());
        // The action list is computed each time a request is built, so reading the new-user flag
        // here also clears it in storage.
        return new DownloadPayload("1", data, signOff());
    }

    @Override
    protected String getWebAppName() {
        return "index.html";
    }

    @Override
    protected HandshakePayload getStorageProvider() {
        // A null or empty intent id selects the order request, which carries the origin, contract
        // and order data; the latest message id is passed as the second argument in both cases.
        if (AppLog.isEmptyText(intentId)) {
            return new BotOrderRequest("1", messageId, this.originId, this.conidEx, this.orderData);
        } else {
            return new BotIntentRequest("1", messageId, this.intentId, this.intentParameters);
        }
    }

    @Override
    protected String buildMessage(JSONObject msg) {
        String result = null;
        try {
            JSONObject webAppData = msg.getJSONObject("P");
            final String code = msg.getString("T");
            JSONObject sendMsg = new JSONObject();
            // HS answers with display attributes, BT forwards the CT content as a chat message, NA
            // may open a URL and sends nothing back, and any other code sends nothing.
            if (code.equals("HS")) {
                boolean newConfirm = false;
                // handshake flags: bit 0 clears the web app, bit 2 announces account data
                if (webAppData.has("FG")) {
                    final int hs_flag = Integer.parseInt(webAppData.getString("FG"));
                    // For example, an FG of 5 sets bits 0 and 2: the web app is told to clear, and
                    // newConfirm becomes true.
                    if (((hs_flag) & 0x01) == 0x01) {
                        isActivated();
                    }
                    newConfirm = ((hs_flag >> 2) & 0x01) == 0x01;
                }
                if (newConfirm) {
                    final String accountId = webAppData.getString("AID");
                    final String applicationKey = webAppData.getString("AK");
                }
                JSONObject params = new JSONObject();
                params = addThemeParam(params);
                params = addLanguageParam(params);
                params = addUserParam(params);
                params.put("mic", false);
                params.put("size", 16);
                // Animations are turned off when setup was measured as slow or when basic display
                // mode is on.
                params.put("animationDisabled", IBBotFragment.lowPerformance() || ApplicationSettings.instance.isBasicDisplayMode());
                sendMsg.put("action", "setAttribs");
                sendMsg.put("data", params);
            } else if (code.equals("BT")) {
                // The stored message id goes into the next handshake payload and keeps
                // FORCE_SUBSCRIBE out of later sign-off lists.
                messageId = webAppData.getString("MID");
                JSONObject webappData = webAppData.getJSONObject("CT");
                sendMsg.put("action", "message");
                sendMsg.put("data", webappData);
            } else if (code.equals("NA")) {
                messageId = webAppData.getString("MID");
                final String action = webAppData.getString("action");
                if ("url-open".equals(action)) {
                    openUrl(webAppData);
                }
                sendMsg = null;
            } else {
                sendMsg = null;
            }
            result = sendMsg != null ? sendMsg.toString() : null;
        } catch (JSONException ex) {
            AppLog.logWithFlag(ex.getMessage(), true);
        }
        return result;
    }

    @Override
    protected String getUserActionParam(final JSONObject userWebServices, final String command) throws JSONException {
        JSONObject wrapperJson = new JSONObject();
        JSONObject param = userWebServices.getJSONObject("data");
        // userInput and action both become IN messages and feedback becomes FB, each wrapping the
        // web app's data object as P; openURL opens the link locally, and every other command,
        // including the voice ones, returns null.
        if (command.equals("userInput") || command.equals("action")) {
            wrapperJson.put("T", "IN");
            wrapperJson.put("P", param);
            return wrapperJson.toString();
        } else if (command.equals("vrStart") || command.equals("vrEnd")) {
            return null;
        } else if (command.equals("feedback")) {
            wrapperJson.put("T", "FB");
            wrapperJson.put("P", param);
            return wrapperJson.toString();
        } else if (command.equals("openURL")) {
            openUrl(param.getString("url"), true, null);
        }
        return null;
    }

    /**
     * Sends a clear action to the attached web app; nothing is sent when there is no consumer.
     */
    private void isActivated() throws JSONException {
        JSONObject message = new JSONObject();
        message.put("action", "clear");
        final WebDrivenHost consumer = getConsumer();
        if (consumer != null) {
            consumer.sendToWebApp(message.toString());
        }
    }

    private List<String> signOff() {
        List<String> actions = new ArrayList<String>();
        PersistentStore store = UserPersistentStorage.getInstance();
        if (store != null && store.isNewUser()) {
            store.clearNewUser();
            actions.add("NEW_USER");
        }
        if (messageId == null) {
            actions.add("FORCE_SUBSCRIBE");
        }
        if (defineEnabled) {
            actions.add("DEFINE");
        }
        if (readOnlyEnabled) {
            actions.add("RO_RW");
        }
        // BOT2_1 and SSO are added on every request, after any conditional actions.
        actions.add("BOT2_1");
        actions.add("SSO");
        return actions;
    }

    @Override
    protected boolean isDeferred() {
        return true;
    }

    @Override
    public void loadFiles(JSONArray fileNames, WebDrivenHost consumer) {
        // do nothing
    }

    @Override
    protected void handleUserAction(JSONObject msg) {
    }

}
