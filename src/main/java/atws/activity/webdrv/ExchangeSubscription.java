/*
 * Handshake payload that adds the exchange under "CEX" in the extra data; with a null exchange
 * nothing extra is written.
 */
package atws.activity.webdrv;

import org.json.JSONException;
import org.json.JSONObject;

import web.request.HandshakePayload;

public class ExchangeSubscription extends HandshakePayload {
    private final String exchange;

    public ExchangeSubscription(String version, String subscriptionId, String exchange) {
        super(version, subscriptionId);
        this.exchange = exchange;
    }

    @Override
    protected void writeExtras(JSONObject data) throws JSONException {
        if (exchange != null) {
            data.put("CEX", exchange);
        }
    }
}
