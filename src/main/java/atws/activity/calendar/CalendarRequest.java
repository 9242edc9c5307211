/*
 * Handshake payload for the calendar web app. A non-null conid exchange is added as "CEX", and
 * compact mode adds "CAL":{"compact":true}. For example, "X" with compact set gives CEX "X" plus
 * that CAL object; null with compact unset adds nothing.
 */
package atws.activity.calendar;

import org.json.JSONException;
import org.json.JSONObject;

import web.request.HandshakePayload;

public class CalendarRequest extends HandshakePayload {

    private final boolean compact;
    private final String conidExchange;


    public CalendarRequest(String requestId, String conidExchange, boolean compact) {
        super(requestId, null);
        this.conidExchange = conidExchange;
        this.compact = compact;

    }

    @Override
    protected void writeExtras(JSONObject json) throws JSONException {
        if (conidExchange != null) {
            json.put("CEX", conidExchange);
        }
        if (compact){
            JSONObject compactJson = new JSONObject();
            compactJson.put("compact", compact);
            json.put("CAL", compactJson);
        }
    }
}
