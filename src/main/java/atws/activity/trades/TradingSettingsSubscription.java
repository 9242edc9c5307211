/*
 * Drives the settings.html web app over the PRESETS tab. setCex and setOpim must be called before
 * the handshake is built, because getStorageProvider copies them into a PresetsRequest. Replies go
 * through buildMessage. It hands on the "P" payload of "BT" messages as a string after checking it
 * for a new decision maker, drops "HS" messages and logs any other type. Received file lists and
 * user actions are only logged.
 */
package atws.activity.trades;

import app.core.AppLog;
import app.order.DecisionMakerManager;

import atws.activity.webdrv.WebDrivenHost;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import web.request.DownloadPayload;
import web.request.HandshakePayload;
import web.request.NameValuePair;
import web.request.TabRequest;

public class TradingSettingsSubscription extends WebDrivenSubscription<TradingSettingsActivity> {
    private boolean opim;
    private String cex;

    public TradingSettingsSubscription( final BaseSubscription.SubscriptionKey key ) {
        super( key );
    }

    public void setCex( String cex ) {
        this.cex = cex;
    }

    public void setOpim( boolean opim ) {
        this.opim = opim;
    }

    @Override
    protected TabRequest.TabType getSubscriptionParams() {
        return TabRequest.TabType.PRESETS;
    }

    @Override
    protected HandshakePayload getStorageProvider() {
        // The request is rebuilt on each call, so it uses the cex and opim values current at that
        // moment.
        return new PresetsRequest( "1", cex, opim );
    }

    @Override
    protected DownloadPayload getRequestBuilder() {
        final ArrayList<NameValuePair> list = new ArrayList<>();
        list.add( getSubscriptionData() );
        // The request has version "1", a single subscription-data pair, and a list holding only
        // "NATIVE_BACK".
        return new DownloadPayload( "1", list, Arrays.asList( "NATIVE_BACK" ) );
    }

    @Override
    protected String buildMessage( final JSONObject reply ) {
        try {
            // A missing "P" or "T" makes these getters throw; the exception is logged and null is
            // returned.
            JSONObject datajson = reply.getJSONObject( "P" );
            final String msgType = reply.getString( "T" );
            if( AppLog.isEnabled() ) {
                AppLog.info( String.format( "TradingSettingsSubscription.preProcessReceivedData: %s)", reply ) );
            }

            if( AppLog.equalsIgnoreEmpty( msgType, "BT" ) ) {
                hasMarketData( datajson );
            } else if( AppLog.isEqual( msgType, "HS" ) ) {
                // Clearing the payload makes an "HS" message yield null, so nothing is passed on.
                datajson = null;
            } else {
                AppLog.logAlert( String.format( "TradingSettingsSubscription.preProcessReceivedData: unexpected message type=\"%s\", %s", msgType, reply ) );
            }
            return datajson != null ? datajson.toString() : null;
        } catch( final JSONException ex ) {
            AppLog.logWithFlag( ex.getMessage(), true );
        }
        return null;
    }

    /**
     * Reads "data" and "action" from the payload. A decision maker is selected only when the
     * action is "response" and data holds a non-empty "new_decision_maker"; otherwise nothing
     * changes.
     */
    private void hasMarketData( JSONObject json ) {
        final JSONObject data = json.optJSONObject( "data" );
        String action = json.optString( "action" );
        if( data != null && AppLog.isEqual( action, "response" ) ) {
            String newDecisionMaker = data.optString( "new_decision_maker" );
            if( AppLog.isNotEmpty( newDecisionMaker ) ) {
                DecisionMakerManager.INSTANCE.selectDecisionMaker( newDecisionMaker );
            }
        }
    }

    @Override
    protected void wrapInputMessage( JSONObject data, JSONObject processedData ) throws JSONException {
        super.wrapInputMessage( data, processedData );
        // The put runs after the superclass has filled the message, so "V" is always "1" even if
        // the superclass set it.
        data.put( "V", "1" );
    }

    @Override
    public void loadFiles( JSONArray fileList, WebDrivenHost consumer ) {
        AppLog.logAlert( String.format( "TradingSettingsSubscription.filesReceived: fileList=%s, consumer=%s)", fileList, consumer ) );
    }

    @Override
    protected void handleUserAction( JSONObject data ) {
        AppLog.logAlert( String.format( "TradingSettingsSubscription.replyToPrompt: data=%s)", data ) );
    }

    @Override
    protected String getWebAppName() {
        return "settings.html";
    }
}
