/*
 * Requests "columns.json" and applies the reply. The request sends the cached version only when
 * that file is confirmed available. A "DL" reply stores new contents for "columns.json" when
 * present, then reads the stored text back and loads it into the column mappings, descriptors,
 * descriptions, layouts, registry, weights, section ids and REST web app descriptors. Every other
 * reply type or file name is logged and ignored.
 */
package atws.activity.columnchooser;

import app.core.AppLog;

import atws.activity.webdrv.RestWebAppDescriptor;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.shared.persistent.AppPersistentStorage;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.row.LegacyColumnWeights;

import columns.ColumnDescriptions;
import columns.ColumnMappings;
import descriptors.ColumnDescriptorFile;
import layouts.LayoutStore;
import webapp.ColumnRegistry;

import web.request.DownloadPayload;
import web.request.NameValuePair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppColumnsDescriptorDownloadPayload extends DownloadPayload {

    public WebAppColumnsDescriptorDownloadPayload() {
        // The descriptor list is passed together with the names "W" and "CDS".
        super( "1", buildFileDescriptors(), Arrays.asList( "W", "CDS" ) );
    }

    private static List<NameValuePair> buildFileDescriptors() {
        final String cachedVersion = AppPersistentStorage.getInstance().getWebAppFilePath( "columns.json" );
        // only a valid cached version is sent along
        final String version = !WebDrivenSubscription.isWebAppFileAvailable( "columns.json", cachedVersion ) ? null : cachedVersion;
        final NameValuePair desc_file_json = new NameValuePair( "columns.json", version );
        // Wrapping the list in an ArrayList gives the base class a list that can grow, unlike
        // Arrays.asList alone.
        return new ArrayList<>(Arrays.asList( desc_file_json ) );
    }

    public static void handleFileDescriptorResponse( final JSONObject wrapper ) throws JSONException {
        final String type = wrapper.getString( "T" );
        // Only "DL" replies are processed; any other type is logged.
        if( type.equals( "DL" ) )
        {
            final JSONObject p = wrapper.getJSONObject( "P" );
            final JSONArray files = p.getJSONArray( "FL" );
            for( int zz = 0; zz < files.length(); zz++ ) {
                final JSONObject file = files.getJSONObject( zz );
                final String fileName = file.getString( "FN" );
                if( AppLog.equalsIgnoreEmpty( fileName, "columns.json" ) ) {
                    // Contents are written only when "JD" is present, tagged with the version in
                    // "FV". Without "JD", nothing is written and the copy already stored is
                    // reloaded below.
                    if( file.has( "JD" ) ) {
                        final String newVersion = file.getString( "FV" );
                        final String newData = file.getString( "JD" );
                        AppPersistentStorage.getInstance().writeWebAppFile( "columns.json", newVersion, newData );

                        // Empty contents are still written first, and the alert is raised
                        // afterwards.
                        if( AppLog.isEmpty( newData ) ) {
                            AppLog.logAlert( String.format( "Received file contents are null! file=%s( data= %s)", fileName, wrapper ) );
                        }
                    }


                    try {
                        // The text is read back from storage, so fresh and previously cached
                        // contents go through the same load path.
                        final String latestData = SharedPersistentStorage.getInstance().readWebAppFile( "columns.json" );
                        if( AppLog.isNotEmpty( latestData ) ) {
                            // Every loader parses the same text, in this order. An exception in
                            // one skips all later loaders and is logged; for example, a failure in
                            // LayoutStore.load leaves ColumnRegistry and the rest unloaded.
                            ColumnMappings.load( latestData );
                            ColumnDescriptorFile.load( latestData );
                            ColumnDescriptions.load( latestData );
                            LayoutStore.load( latestData );
                            ColumnRegistry.load( latestData );
                            LegacyColumnWeights.load( latestData );
                            CdSectionWrapperId.initializeSections( latestData, true );
                            RestWebAppDescriptor.createDescriptors( latestData );
                        } else {
                            // Empty stored data loads nothing.
                            AppLog.logAlert( String.format( "Column data is null! Cannot initialize column wrappers. file=%s( data= %s)", fileName, wrapper ) );
                        }

                    } catch (Exception e) {
                        AppLog.logException( e );
                    }
                } else {
                    AppLog.logAlert( String.format( "WebAppColumnsDescriptorDownloadPayload.handleFileDescriptorResponse: unexpected file=%s( data= %s)", fileName, wrapper ) );
                }
            }
        } else {
            AppLog.logAlert( String.format( "WebAppColumnsDescriptorDownloadPayload.handleFileDescriptorResponse: unexpected type=%s( data= %s)", type, wrapper ) );
        }
    } //end handleFileDescriptorResponse
} //end class WebAppColumnsDescriptorDownloadPayload
