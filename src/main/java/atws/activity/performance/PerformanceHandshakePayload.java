package atws.activity.performance;

import atws.activity.webdrv.section.CexRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handshake of the performance details web app: the contract's conid-exchange as "CEX" and the
 * current quantity.
 */
public class PerformanceHandshakePayload extends CexRequest {

    private final int quantity;

    public PerformanceHandshakePayload(String conidExchange, int quantity) {
        super("1", conidExchange);
        this.quantity = quantity;
    }

    @Override
    protected void writeExtras(JSONObject json) throws JSONException {
        super.writeExtras(json);
        json.put("quantity", quantity);
    }
}
