/*
 * Turns a message's JSON field into a JSONObject and passes it to the subclass hook, whatever the
 * parse outcome.
 */
package handlers;

import app.core.AppLog;
import messages.MessageProxy;
import messages.fields.MessageFields;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonHandler extends MessageHandler {

    @Override
    protected void handleMessage(MessageProxy message) {
        JSONObject jsonObj = parseJson(message);
        handleJson(jsonObj, message);
    }

    /**
     * Returns null both when the JSON field is absent and when its text fails to parse. The parse
     * error is logged, not thrown, so every handleJson implementation must accept a null object.
     */
    public static JSONObject parseJson(MessageProxy message) {
        String s = MessageFields.jsonField.extract(message.getFieldMap());
        if (s != null) {
            try {
                return new JSONObject(s);
            } catch (JSONException e) {
                AppLog.logError("Error parsing JSONObject", e);
            }
        }
        return null;
    }

    protected abstract void handleJson(JSONObject json, MessageProxy message);
}
