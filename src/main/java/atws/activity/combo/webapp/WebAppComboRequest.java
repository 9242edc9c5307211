package atws.activity.combo.webapp;

import app.core.AppLog;

import web.request.HandshakePayload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handshake payload for the combo web app. The constructor arguments are shifted one field over,
 * so each field name does not match what it holds; the JSON keys below pick out the right values.
 */
public class WebAppComboRequest extends HandshakePayload {
    private final String conid;
    private final String secType;
    private final String strikeSecType;
    private final String symbol;
    private final String underlyingId;

    public WebAppComboRequest(String conid2, String symbol2, String secType2, String exchange, String strikeSecType2) {
        super("1", null);
        this.underlyingId = conid2;
        this.conid = symbol2;
        this.symbol = secType2;
        this.secType = exchange;
        this.strikeSecType = strikeSecType2;
    }

    @Override
    protected void writeExtras(JSONObject object) throws JSONException {
        JSONObject cmb = new JSONObject();
        object.put("CMB", cmb);
        // UCO gets the conid, UST the secType, and SMB the symbol, as passed to the constructor.
        cmb.put("UCO", this.underlyingId);
        cmb.put("UST", this.symbol);
        cmb.put("SMB", this.conid);
        // UEX holds the exchange and is left out when it is null or empty; the other keys are
        // always written, even when null.
        if (AppLog.isNotEmpty((CharSequence) this.secType)) {
            cmb.put("UEX", this.secType);
        }
        cmb.put("STY", this.strikeSecType);
    }
}
