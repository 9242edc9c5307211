/*
 * Builds the handshake payload for the presets tab. Extra fields are written only when they are
 * set, so an empty id leaves out "CEX" and a false flag leaves out "PRSTS".
 */
package atws.activity.trades;

import app.core.AppLog;

import web.request.HandshakePayload;

import org.json.JSONException;
import org.json.JSONObject;

public class PresetsRequest extends HandshakePayload {
    private final String cex;
    private final boolean opim;

    public PresetsRequest( String version, String id, boolean isOpim ) {
        // Only the version goes to the base payload; the id and the flag are kept for writeExtras.
        super( version, null );
        cex = id;
        opim = isOpim;
    }

    @Override
    protected void writeExtras( JSONObject data ) throws JSONException {
        if( AppLog.isNotEmpty( cex ) ) {
            data.put( "CEX", cex );
        }

        if( opim ) {
            // adds "PRSTS":{"OPIM":true}
            final JSONObject presets = new JSONObject();
            presets.put( "OPIM", true );
            data.put( "PRSTS", presets );
        }
    }
}
