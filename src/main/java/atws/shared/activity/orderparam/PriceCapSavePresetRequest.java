/*
 * Builds the JSON "set_preset" request that stores a price-cap preset for one product, order side
 * and the primary group, and sets it as the message's JSON payload.
 */
package atws.shared.activity.orderparam;

import org.json.JSONException;
import org.json.JSONObject;

import messages.fields.MessageFields;

class PriceCapSavePresetRequest extends ServerMessage {

    public PriceCapSavePresetRequest(PriceCapPreset preset, int productId, char side) throws JSONException {
        prepare();

        JSONObject content = new JSONObject();
        content.put("action", "set_preset");

        JSONObject data = new JSONObject();
        data.put("order_side", String.valueOf(side));
        // Unlike the get request, product_id is always sent, with no check for an unset id.
        data.put("product_id", productId);
        data.put("group_id", "primary");

        JSONObject fieldsContent = new JSONObject();
        fieldsContent.put("fields", toFieldsJson(preset));
        data.put("fields_data", fieldsContent);
        content.put("data", data);

        setPayload(MessageFields.JSON_PAYLOAD.wrapJson(content.toString()));
    }

    /**
     * Produces {"price_cap_primary": {"value", "extra_value", "modifier"}}, the shape
     * PriceCapGetPresetResponse reads under fields_data.fields. A null field is left out, since
     * JSONObject.put with a null value removes the key.
     */
    public static JSONObject toFieldsJson(PriceCapPreset preset) throws JSONException {
        JSONObject primary = new JSONObject();
        primary.put("value", preset.getValue());
        primary.put("extra_value", preset.getExtraValue());
        primary.put("modifier", preset.getModifier());
        JSONObject fieldContent = new JSONObject();
        fieldContent.put("price_cap_primary", primary);
        return fieldContent;
    }
}
