/*
 * Keeps one contract record, requested from the underlying value given to loadRecord, and forwards
 * its updates to the section through a RecordDispatcher. Attaching points the dispatcher at the
 * section's record updater and replays the current record. Detaching clears the dispatcher's
 * listener. subscribe adds the dispatcher to the record and calls updateRecord unless its flag is
 * true; unsubscribe removes it the same way. The section is looked up under the UNDERLYING id and
 * cast to UnderlyingSection.
 */
package atws.activity.contractdetails2;

import android.app.Activity;

import app.control.ContractRecord;
import app.control.Control;
import app.core.AppLog;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.recordupdate.RecordDispatcher;
import atws.shared.recordupdate.RecordListener;

public class ResearchController extends SectionSubscription {
    private ContractRecord record;
    /**
     * Lives as long as the controller; only its record source and listener change.
     */
    private RecordDispatcher dispatcher  = new RecordDispatcher();

    @Override
    protected void onActivityAttached( Activity activity ) {
        onSectionAttach( (ContractDetailsActivity2) activity );
    }

    @Override
    protected void onActivityDetached( Activity activity ) {
        onSectionDetach( (ContractDetailsActivity2) activity );
    }

    public ResearchController( Activity newActivity ) {
        super( newActivity, CdSectionWrapperId.UNDERLYING.getId() );
    }

    public ContractRecord getRecord() {
        return record;
    }

    @Override protected void onSectionAttach( ContractDetailsActivity2 activity ) {
        super.onSectionAttach( activity );
        // The cast relies on the section registered under the UNDERLYING id being an
        // UnderlyingSection.
        UnderlyingSection section = (UnderlyingSection) getSection();
        dispatcher.setRecordSource( section.getRecordUpdater() );
        // Replays the record already held, so a newly attached section shows it without waiting
        // for an update.
        if( record != null )
            dispatcher.onEvent( record );
    }

    @Override protected void onSectionDetach( ContractDetailsActivity2 activity ) {
        super.onSectionDetach( activity );
        dispatcher.setListener( (RecordListener) null );
    }

    public void loadRecord( String underlying ) {
        // The record is requested only once; later calls keep the first record even with another
        // underlying.
        if( AppLog.hasText( underlying ) && record == null ) {
            record = Control.getInstance().requestContract( underlying );
            // false also calls updateRecord after the dispatcher is added.
            subscribe( false );
        }
    }

    @Override protected void subscribeRecord( boolean update ) {
        super.subscribeRecord( update );
        subscribe( update );
    }

    @Override protected void propagateSubscribed( boolean flag ) {
        super.propagateSubscribed( flag );
        // The subscribed flag becomes isOwnContract, so updateRecord is skipped when it is true.
        unsubscribe( flag );
    }

    private void subscribe( boolean isOwnContract ) {
        if( record != null ) {
            record.addList( dispatcher, true );
            if( !isOwnContract ) {
                Control.getInstance().updateRecord( record );
            }
        }
    }

    private void unsubscribe( boolean isOwnContract ) {
        if( record != null ) {
            record.removeList( dispatcher, true );
            if( !isOwnContract ) {
                Control.getInstance().updateRecord( record );
            }
        }
    }

    @Override
    public void refresh2() {
        UnderlyingSection section = (UnderlyingSection) getSection();
        // Re-subscribes only for an expanded section with a loaded record, and resets the
        // dispatcher source first so updates go to the current updater.
        if( record != null && section != null && section.isExpanded()) {
            dispatcher.setRecordSource(section.getRecordUpdater());
            subscribe(false);
        }
    }
}
