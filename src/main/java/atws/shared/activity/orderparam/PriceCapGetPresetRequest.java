/*
 * Builds the JSON "get_preset" request for the primary price-cap field of one product and order
 * side, and sets it as the message's JSON payload.
 */
package atws.shared.activity.orderparam;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppLog;
import messages.fields.MessageFields;

public class PriceCapGetPresetRequest extends ServerMessage {

    public PriceCapGetPresetRequest(int productId, char side) throws JSONException {
        prepare();

        JSONObject content = new JSONObject();
        content.put("action", "get_preset");

        JSONObject data = new JSONObject();
        data.put("order_side", String.valueOf(side));
        // product_id is sent only when the id is set; otherwise the request carries just the side,
        // group and field list.
        if (!AppLog.isUnsetInt(productId)) {
            data.put("product_id", productId);
        }
        data.put("group_id", "primary");

        JSONArray fields = new JSONArray();
        fields.put("price_cap_primary");
        data.put("fields", fields);
        content.put("data", data);

        setPayload(MessageFields.JSON_PAYLOAD.wrapJson(content.toString()));
    }
}
