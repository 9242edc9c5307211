/*
 * Builds the handshake payload that asks the bot web app to run a named intent, nesting the intent
 * name and its parameters under BOT.COMMAND.
 */
package atws.activity.ibbot;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import web.request.HandshakePayload;

public class BotIntentRequest extends HandshakePayload {

    private final String m_intentName;
    private final Bundle m_intentParameters;

    BotIntentRequest(String msgId, String fileName, String intentName, Bundle intentParameters) {
        super(msgId, fileName);
        m_intentName = intentName;
        m_intentParameters = intentParameters;
    }

    @Override
    protected void writeExtras(JSONObject payload) throws JSONException {
        JSONObject bot = new JSONObject();
        bot.put("COMMAND", buildCommandJson());
        payload.put("BOT", bot);
    }

    private JSONObject buildCommandJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("INTENT", m_intentName);
        result.put("INTENT_PARAMETERS", buildIntentParametersJson());
        return result;
    }

    private JSONObject buildIntentParametersJson() throws JSONException {
        JSONObject result = new JSONObject();
        // A null bundle still yields an empty INTENT_PARAMETERS object; each value is read with
        // getString, so an entry that is not a String gives null and JSONObject.put drops that
        // key.
        if (m_intentParameters != null) {
            for (String key : m_intentParameters.keySet()) {
                result.put(key, m_intentParameters.getString(key));
            }
        }
        return result;
    }
}
