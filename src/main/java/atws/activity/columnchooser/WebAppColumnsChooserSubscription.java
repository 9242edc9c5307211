/*
 * Drives the "columns.html" web app for one column layout. setLayout must run before the handshake
 * because getStorageProvider builds its payload from the stored layout id and type. Incoming "BT"
 * messages pass their "P" payload on as a string, while handshake and unknown messages yield null.
 * A "selection" action saves the chosen column IDs into the layout and finishes the activity.
 * saveSelectedColumns then replaces the layout's columns and refreshes all activities through the
 * activity provider.
 */
package atws.activity.columnchooser;

import android.widget.Toast;

import app.core.AppLog;
import app.core.JsonUtils;

import atws.activity.webdrv.WebDrivenHost;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.DeviceInfo;
import atws.shared.connection.Providers;
import atws.shared.localization.AppResources;
import atws.shared.row.WebAppColumn;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.LayoutType;
import atws.shared.ui.table.BaseLayoutManager;

import web.request.DownloadPayload;
import web.request.HandshakePayload;
import web.request.NameValuePair;
import web.request.TabRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppColumnsChooserSubscription extends WebDrivenSubscription<WebAppColumnsChooserActivity> {
    /**
     * Set by setLayout from the fragment. Used both for the handshake and for saving the
     * selection.
     */
    private String layoutId;
    private String layoutType;

    public void setLayout( final String layoutID, final String layoutType ) {
        this.layoutId  = layoutID;
        this.layoutType = layoutType;
    } //end setLayout

    public WebAppColumnsChooserSubscription( final BaseSubscription.SubscriptionKey subscriptionKey ) {
        // Uses ReloadPolicy.ONLY_IF_NEEDED.
        super( subscriptionKey, WebDrivenSubscription.ReloadPolicy.ONLY_IF_NEEDED );
    }

    @Override protected TabRequest.TabType getSubscriptionParams() {
        return TabRequest.TabType.COLUMN;
    }

    @Override protected HandshakePayload getStorageProvider() {
        // A new payload is made on every call, so it reflects the latest setLayout values.
        final WebAppColumnsChooserHandshakePayload payload = new WebAppColumnsChooserHandshakePayload( layoutId, layoutType );
        if( AppLog.isEnabled() ) {
            AppLog.info( "WebAppColumnsChooserSubscription.handshakePayload: " + payload.toString() );
        }
        return payload;
    }

    @Override protected DownloadPayload getRequestBuilder() {
        final List<NameValuePair> filesDescriptor = new ArrayList<NameValuePair>();
        // The download request carries the single descriptor returned by getSubscriptionData.
        filesDescriptor.add( getSubscriptionData() );
        return new DownloadPayload( "1", filesDescriptor, null );
    } //end getRequestBuilder

    @Override protected String buildMessage( final JSONObject receivedData ) {
        String result = null;
        try {
            // "P" is read before the type check. If it is missing, the JSONException is caught
            // below and null is returned whatever the type.
            JSONObject resultObj = receivedData.getJSONObject( "P" );
            final String type = receivedData.getString( "T" );

            if( AppLog.isEnabled() ) {
                AppLog.info( String.format( "WebAppColumnsChooserSubscription.preProcessReceivedData: %s)", receivedData  ) );
            }

            // Only "BT" keeps its payload. "HS" yields null quietly, and any other type yields
            // null with an alert.
            if( AppLog.equalsIgnoreEmpty( type, "BT" ) ) {
                // payload is passed on
            } else if( AppLog.isEqual( type, "HS" ) ) {
                // set the handshake response null
                resultObj = null;
            } else {
                AppLog.logAlert( String.format( "WebAppColumnsChooserSubscription.preProcessReceivedData: unexpected message type=\"%s\", %s", type, receivedData  ) );
                resultObj = null;
            }

            if( null != resultObj ) {
                result = resultObj.toString();
            }
        } catch( final JSONException e ) {
            AppLog.logWithFlag( e.getMessage(), true );
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override protected String getUserActionParam( final JSONObject uiActionWrapper, String actionID ) throws JSONException {
        if( AppLog.isEnabled() ) {
            AppLog.logWithFlag( String.format( "WebAppColumnsChooserSubscription.preProcessCustomSentData: %s ", uiActionWrapper  ), true  );
        }

        // The "data" object may be absent, in which case no selected columns are found.
        JSONObject data = JsonUtils.optJSONObject( uiActionWrapper, "data" );
        if( AppLog.isEqual( actionID, "selection" ) ) {
            final WebAppColumnsChooserActivity activity = getActivity();
            final JSONArray selectedColumnIDs = ( data != null )
                    ? JsonUtils.optJSONArray( data, "selected_columns" )
                    : null;
            // A missing or empty "selected_columns" array saves nothing and shows a toast. In both
            // cases the activity is finished below.
            if( selectedColumnIDs != null && selectedColumnIDs.length() > 0 ) {
                saveSelectedColumns( layoutId, layoutType, selectedColumnIDs );
            } else {
                AppLog.logAlert( String.format( "WebAppColumnsChooserHandshakePayload.saveSelectedColumns failed: empty structure \"%s->%s\"-> %s", layoutId, layoutType, uiActionWrapper  ) );
                if( activity != null ) {
                    Toast.makeText( activity, AppResources.getString( R.string.FAILED_TO_SAVE_COLUMNS ), Toast.LENGTH_LONG ).show();
                }
            }

            if( activity != null ) {
                activity.finishWebAppActivity();
            }
        } else if( AppLog.isEqual( actionID, "beep" ) ) {
            // nothing to do
        } else if( actionID.equals( "logEntry" ) ) {
            // The web app's "message" text is written to the app log.
            AppLog.logWithFlag( data.getString( "message" ), true );
        } else {
            // Other non-empty action IDs are logged and ignored. Every branch returns null.
            if( !AppLog.isEmpty( actionID ) ) {
                AppLog.logAlert( String.format( "WebAppColumnsChooserSubscription.preProcessCustomSentData: ignoring \"%s\"", uiActionWrapper  ) );
            }
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override protected void wrapAttachmentMessage( final JSONObject commandWrapper, final JSONObject data ) throws JSONException
    {
        super.wrapAttachmentMessage( commandWrapper, data );
        final String deviceModel = DeviceInfo.getInstance().getUserName();
        // The logger config is sent only in demo mode, and only when the DeviceInfo user name
        // starts with one of these two prefixes.
        if( DeviceInfo.isDemoActive() && ( deviceModel.startsWith( "SM-G960" ) || deviceModel.startsWith( "SM-G965" ) ) )
        {
            // send the logger config to the web app on these device models
            sendLoggerConfig();
        }

    } //end wrapAttachmentMessage

    /** {@inheritDoc} */
    @Override public void loadFiles( final JSONArray fileList, final WebDrivenHost consumer ) {
        // Received file lists are only logged.
        AppLog.logAlert( String.format( "WebAppColumnsChooserSubscription.filesReceived: fileList=%s, consumer=%s)", fileList, consumer  ) );
    }

    @Override
    protected void handleUserAction( final JSONObject newData ) {
        // Incoming user-action data is only logged.
        AppLog.logAlert( String.format( "WebAppColumnsChooserSubscription.replyToPrompt: data=%s)", newData  ) );
    }

    public static void saveSelectedColumns( final String layoutID, final String layoutType, final JSONArray selected ) {
        final List<WebAppColumn> listToSave = new ArrayList<>();

        // Each ID becomes a WebAppColumn for the layout type. IDs without column info are skipped,
        // and an exception on one entry is logged while the loop goes on. For example, ["a", "b"]
        // where "b" has no info saves [a].
        for( int zz = 0; zz < selected.length(); zz++ ) {
            try {
                final String id = selected.getString( zz );

                WebAppColumn column = new WebAppColumn(id, LayoutType.findByTypeId(layoutType));
                if( column.getColumnInfo() != null ) {
                    listToSave.add( column );
                } else {
                    AppLog.logAlert( String.format("WebAppColumnsChooserSubscription.saveSelectedColumns: failed to save \"%s\" since already gone from column descriptor.", id  ));
                }
            } catch( final Exception e ) {
                AppLog.logException( e );
            }
        }

        AppLog.logWithFlag( String.format( "WebAppColumnsChooserHandshakePayload.saveSelectedColumns: \"%s->%s\"-> %s", layoutID, layoutType, listToSave  ), true  );

        final BaseLayoutManager baseLayoutManager = BaseLayoutManager.getInstance();
        // If every ID was skipped, the layout is given an empty list.
        final ColumnLayout layout = baseLayoutManager.getLayout( layoutType, layoutID );

        // Replaces the layout's columns with the list that was kept, then drops the inactive
        // subscriptions so the quote pages are built again with the change.
        layout.setLayoutColumns( listToSave );

        Providers.getActivityProvider().refreshAll();
    } //end saveSelectedColumns

    /**
     * Builds {"action":"logger","data":{"logLevel":"S9"}}. It is sent only when a consumer host is
     * attached; otherwise nothing is sent.
     */
    private void sendLoggerConfig() throws JSONException {
        final JSONObject jobj = new JSONObject();
        final JSONObject dataNode = new JSONObject();
        jobj.put( "action", "logger" );
        final String logLevel = "S9";
        dataNode.put( "logLevel", logLevel );
        jobj.put( "data", dataNode );

        final WebDrivenHost host = getConsumer();
        if( null != host ) {
            host.sendToWebApp( jobj.toString() );
        }
    } //end sendLoggerConfig

    @Override protected String getWebAppName() {
        // Name of the web app page this subscription loads.
        return "columns.html";
    }

} //end class WebAppColumnsChooserSubscription
