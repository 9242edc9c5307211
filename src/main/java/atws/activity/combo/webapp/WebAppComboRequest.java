/*
 * Holds the underlying contract and the strike security type, and writeExtras nests them in a
 * "CMB" object inside the handshake JSON.
 */
package atws.activity.combo.webapp;

import app.core.AppLog;

import web.request.HandshakePayload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handshake payload for the combo web app.
 */
public class WebAppComboRequest extends HandshakePayload {
    private final String symbol;
    private final String exchange;
    private final String strikeSecType;
    private final String secType;
    private final String conid;

    public WebAppComboRequest(String conid, String symbol, String secType, String exchange, String strikeSecType) {
        super("1", null);
        this.conid = conid;
        this.symbol = symbol;
        this.secType = secType;
        this.exchange = exchange;
        this.strikeSecType = strikeSecType;
    }

    @Override
    protected void writeExtras(JSONObject object) throws JSONException {
        JSONObject cmb = new JSONObject();
        object.put("CMB", cmb);
        cmb.put("UCO", this.conid);
        cmb.put("UST", this.secType);
        cmb.put("SMB", this.symbol);
        // The exchange is written only when it is non-empty. The other fields are put as they are;
        // with org.json, putting a null value drops that key.
        if (AppLog.isNotEmpty(this.exchange)) {
            cmb.put("UEX", this.exchange);
        }
        cmb.put("STY", this.strikeSecType);
    }
}
