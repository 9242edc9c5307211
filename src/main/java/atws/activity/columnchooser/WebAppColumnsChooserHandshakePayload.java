/*
 * Builds the column chooser's handshake "CLM" object. It holds the table name for the layout type,
 * a "supports_pnl_pct" flag and "SLC", the ordered mapping IDs of the layout's pinned and regular
 * columns. Each column's lookup value is resolved through ColumnMappings, and columns that cannot
 * be resolved are logged and left out.
 */
package atws.activity.columnchooser;

import app.core.AppLog;

import atws.shared.row.ColumnTableNames;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.BaseLayoutManager;

import columns.ColumnMappings;

import web.request.HandshakePayload;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppColumnsChooserHandshakePayload extends HandshakePayload
{
    private final String layoutId;
    private final String layoutType;

    public WebAppColumnsChooserHandshakePayload( final String layoutId, final String layoutType )
    {
        // The payload passes "1" and null to HandshakePayload.
        super( "1", null );
        this.layoutId  = layoutId;
        this.layoutType = layoutType;
    } //end WebAppColumnsChooserHandshakePayload


    @Override protected void writeExtras( final JSONObject j ) throws JSONException
    {
        final JSONObject clm = new JSONObject();
        j.put( "CLM", clm );
        // "TBL" is added only when ColumnTableNames gives a non-empty name for the layout type.
        final String tableStrID = ColumnTableNames.getInstance().get( layoutType );
        if( AppLog.isNotEmpty( tableStrID ) )
        {
            clm.put( "TBL", tableStrID );
        }
        clm.put( "supports_pnl_pct", true );

        final BaseLayoutManager localLayoutsSet = BaseLayoutManager.getInstance();
        // The layout is found by the same type and id that the subscription later uses when it
        // saves the selection.
        final ColumnLayout layout2SelectFrom = localLayoutsSet.getLayout( layoutType, layoutId );

        final List<TableColumn> selected2Fill = layout2SelectFrom.getPinnedColumns();

        // pinned columns first, then the layout's columns
        final List<TableColumn> allColumns = new ArrayList<TableColumn>();
        // Pinned columns come first so their IDs lead the SLC array.
        if( !AppLog.isEmptyList( selected2Fill ) )
        {
          allColumns.addAll( selected2Fill );
        }

        allColumns.addAll( layout2SelectFrom.getLayoutColumns() );

        final JSONArray selected = new JSONArray();
        clm.put( "SLC", selected );

        final ColumnMappings columnMapping = ColumnMappings.getInstance();
        // For example, pinned [A] and layout columns [B, C] with no mapping for C give SLC [idA,
        // idB]. Skipped columns are only logged, so SLC can be shorter than allColumns.
        for( final TableColumn tblColumn : allColumns )
        {
            final String lookupValue = tblColumn.getLookupValue();
            if( AppLog.isNotEmpty( lookupValue ) )
            {
                final ColumnMappings.Entry columnMappingEntry = columnMapping.getMap().get( lookupValue );
                if( columnMappingEntry != null )
                {
                    selected.put(  columnMappingEntry.getId() );
                }
                else
                {
                    final String errorMsg = String.format( "WebAppColumnsChooserHandshakePayload.putExtrasToPayload: failed to add selected column \"%s\" since no mapping to ID in \"%s\"", lookupValue, "columns.json" );
                    AppLog.logAlert( errorMsg );
                }
            }
            else
            {
                final String errorMsg = String.format( "WebAppColumnsChooserHandshakePayload.putExtrasToPayload: failed to provide legacy column \"%s\"(%s) into Web App since not found in \"%s\"", lookupValue,tblColumn.getClass().getName(), "columns.json" );
                AppLog.logAlert( errorMsg );
            }
        } //end for
    } //end writeExtras
} //end class WebAppColumnsChooserHandshakePayload
