/*
 * A handshake payload that passes V to its parent with a null second argument and writes the
 * stored value under the "CEX" key when extras are written.
 */
package atws.activity.webdrv.section;

import web.request.HandshakePayload;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CexRequest extends HandshakePayload {

    private final String cexValue;

    public CexRequest(String V, String cexValue) {
        super(V, null);
        this.cexValue = cexValue;
    }

    @Override
    protected void writeExtras(JSONObject json) throws JSONException {
        json.put("CEX", cexValue);
    }
}
