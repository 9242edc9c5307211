package atws.push;

import app.core.AppLog;

import atws.ibkey.IbKeyPushManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the JSON payload of a push message and hands it to its handler, chosen by the keys that
 * the payload carries.
 */
public class PushMessageHandler {

    /**
     * The payload as JSON, or null when it is missing or not JSON.
     */
    public static JSONObject parseJson(String payload) {
        if (!AppLog.isNotEmpty(payload)) {
            return null;
        }
        try {
            return new JSONObject(payload);
        } catch (JSONException e) {
            AppLog.logError("PushMessageHandler: unparseable payload " + payload, e);
            return null;
        }
    }

    public static void dispatch(String title, String text, JSONObject json) {
        AppLog.info("PushMessageHandler.dispatch() title=" + title + "; text=" + text);
        if (json.has("seamless.auth_url")) {
            IbKeyPushManager.processIbKeySeamlessMessage(json.optString("seamless.auth_url"));
        } else if (json.has("debitcard.PRN")) {
            IbKeyPushManager.processIbKeyPreauth(json);
        } else if (json.has("custVerify.custVerifyCode")) {
            IbKeyPushManager.processIbKeyCustomerVerification(json);
        } else if (json.has("genericmessage.generic_message")) {
            IbKeyPushManager.processGeneralMessage(json, json.optString("genericmessage.id", title));
        } else {
            AppLog.logAlert("PushMessageHandler: no handler for push message " + json);
        }
    }
}
