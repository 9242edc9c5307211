/*
 * Keeps one table row per symbol in a separator-joined value and manages their subscriptions.
 * setSymbol rebuilds the rows when the value changes. sendRecords gives each row the column ids
 * plus the sort key and subscribes every record in one call. clearRows removes the row listeners
 * and, unless sync is set, passes those records to subscribeAll before emptying the list. loaded
 * records whether rows were sent, and active gates refreshIfActive and immediate sends from
 * setSymbol. Posted work runs on the current activity's UI thread when one exists.
 */
package atws.activity.contractdetails2;

import android.app.Activity;

import fields.FieldIds;
import app.core.AppLog;
import app.core.StringUtils;
import app.table.RowList;
import app.control.Control;
import app.control.ContractRecord;
import atws.shared.connection.Providers;
import atws.shared.ui.table.PausableTableModel;
import atws.shared.ui.table.TableHolder;
import messages.BaseMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class RelatedPositionsModel extends PausableTableModel {
    public static final int sortKey = FieldIds.SORT_KEY;

    private String symbol;
    /**
     * These are the field ids each row requests, not the table rows, which come from getRows().
     */
    private List<Integer> rows;
    /**
     * True once sendRecords found rows. It stops refreshIfActive from sending again and makes
     * setSymbol clear the old rows first.
     */
    private boolean loaded;
    private boolean active;

    RelatedPositionsModel( RelatedPositionsTableAdapter listener ) {
        super( listener );
        rows = buildColumnIds( listener );
    }

    @Override public void setListener( TableHolder listener ) {
        super.setListener( listener );
        // Rebuilt for each new adapter, so the requested fields follow that adapter's column
        // layout.
        if( listener != null )
            rows = buildColumnIds( (RelatedPositionsTableAdapter) listener );
    }

    private List<Integer> buildColumnIds( RelatedPositionsTableAdapter listener ) {
        List<Integer> ids = listener.getColumnLayout().getColumnIds();
        // The sort key is requested with every row in addition to the visible columns.
        ids.add(sortKey);
        return ids;
    }

    public void setActive( boolean flag ) {
        active = flag;
    }

    public void refreshIfActive() {
        // Sends only once per load: after sendRecords sets loaded, this does nothing until
        // clearRows resets it.
        if (active && !loaded) {
            onAttach();
        }
    }

    public void setSymbol( String val, boolean sync ) {

        String oldSymbol = symbol;
        // An unchanged value, as judged by equalsIgnoreEmpty, keeps the current rows and
        // subscriptions untouched.
        if( !AppLog.equalsIgnoreEmpty( val, oldSymbol ) ) {
            symbol = val;

            // drop the rows of the previous symbols first
            if ( loaded ) {
                // false passes the old records to subscribeAll after their listeners are removed.
                clearRows( false );
            }

            RowList rows = getRows();
            rows.clear();
            // Example: three symbols joined by LIST_SEPARATOR give three rows; a null or text-less
            // value gives none.
            for( String symbol : parseSymbols( val ) ) {
                rows.add( new RelatedPositionsRow( this, symbol ) );
            }
            fireTableChanged();

            // Without sync, or while inactive, the new rows stay unsent until onAttach or
            // refreshIfActive.
            if (sync && active) {
                sendRecords();
            }
        }
    }

    @Override
    public void onAttach() {
        post( new Runnable() {
            @Override public void run() {
                sendRecords();
            }
        });
    }

    private void sendRecords() {
        RowList sl = getRows();
        if( !sl.isEmpty() ) {
            loaded = true;
            List<ContractRecord> records = new ArrayList<>();
            // For each row, the field ids are set before its listener is added and its record is
            // collected.
            for( int i = sl.size() - 1; i >= 0; i-- ) {
                RelatedPositionsRow row = (RelatedPositionsRow) sl.getRow( i );
                row.applySortIds( rows );
                row.addListener();
                records.add( row.getRecord() );
            }
            Control.getInstance().subscribeAll( records );
        }
    }

    public void reloadAsync( final boolean sync ) {
        post( new Runnable() {
            @Override public void run() {
                // Resetting symbol makes the next setSymbol rebuild the rows even for the same
                // value.
                symbol = null;
                clearRows( sync );
            }
        });
    }

    private void clearRows( boolean sync ) {
        loaded = false;
        List<ContractRecord> records = new ArrayList<>();
        RowList sl = getRows();
        for( int i = sl.size() - 1; i >= 0; i-- ) {
            RelatedPositionsRow row = (RelatedPositionsRow) sl.getRow( i );
            row.removeListener();
            records.add( row.getRecord() );
        }
        // With sync, the records are not passed to subscribeAll after their listeners are removed.
        if (!sync) {
            Control.getInstance().subscribeAll( records );
        }
        sl.clear();

        TableHolder listener = getListener();
        if( listener != null ) {
            // A full data-set refresh, since every row was removed.
            listener.notifyDataSetChanged();
        }
    }

    private List<String> parseSymbols( String val ) {
        return AppLog.hasText( val )
                ? StringUtils.splitToList( val, BaseMessage.LIST_SEPARATOR )
                : Collections.<String>emptyList();
    }

    void notifyRowChanged( final RelatedPositionsRow row ) {
        // Record events are posted, so the row refresh runs on the same thread choice as other
        // model work.
        post( new Runnable() {
            @Override public void run() {
                TableHolder listener = getListener();
                if( listener != null ) {
                    listener.notifyRowChanged( row );
                }
            }
        } );
    }

    @Override
    public void post( Runnable r ) {
        // Uses the current activity's UI thread when there is one, otherwise the base class's
        // posting.
        Activity activity = Providers.getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(r);
        } else {
            super.post( r );
        }
    }
}
