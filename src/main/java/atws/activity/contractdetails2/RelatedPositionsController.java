/*
 * Connects the related-positions section to its RelatedPositionsModel across the section
 * subscription lifecycle. On attach, the section's table adapter becomes the model's listener and
 * is bound. On detach, the adapter held by the activity is unbound. Subscribing lets the model
 * send row records only while the section is expanded, and propagateSubscribed clears the model's
 * rows.
 */
package atws.activity.contractdetails2;

import android.app.Activity;

import atws.shared.persistent.CdSectionWrapperId;

class RelatedPositionsController extends SectionSubscription {
    /**
     * Set by RelatedPositionsSection.onSetup. It is null until then, so every use below checks for
     * null.
     */
    private RelatedPositionsModel model;

    /**
     * A newly attached activity binds its section's adapter, and a leaving activity unbinds it.
     */
    @Override
    protected void onActivityAttached( Activity activity ) {
        onSectionAttach( (ContractDetailsActivity2) activity );
    }

    @Override
    protected void onActivityDetached( Activity activity ) {
        onSectionDetach( (ContractDetailsActivity2) activity );
    }

    public RelatedPositionsModel getModel() {
        return model;
    }

    public void setModel( RelatedPositionsModel model ) {
        this.model = model;
    }

    public RelatedPositionsController( Activity newActivity ) {
        super( newActivity, CdSectionWrapperId.RELATED_POSITIONS.getId() );
    }

    @Override
    protected void onSectionAttach( ContractDetailsActivity2 activity ) {
        super.onSectionAttach( activity );
        // With no section, or no model yet, nothing is bound on this attach.
        RelatedPositionsSection section = (RelatedPositionsSection) getSection();
        RelatedPositionsTableAdapter listener = null;
        if (section != null) {
            listener = section.getTableAdapter();
        }

        if ( listener != null && model != null ) {
            // The model must point at this adapter before bind, so that row updates reach the
            // table now on screen.
            model.setListener( listener );
            listener.bind();
        }
    }

    @Override
    protected void onSectionDetach( ContractDetailsActivity2 activity ) {
        super.onSectionDetach( activity );
        // Detach reads the adapter from the activity rather than from getSection().
        RelatedPositionsTableAdapter adapter = activity.getRelatedPositionsTableModelAdapter();
        if (adapter != null) {
            adapter.unbind();
        }
    }

    @Override protected void subscribeRecord( boolean noRequest ) {
        super.subscribeRecord( noRequest );
        // A collapsed section sends nothing here. refresh2 sends the rows later, once the model is
        // active and not yet loaded.
        if( isSectionVisible() && model != null ) {
            model.onAttach();
        }
    }

    @Override protected void propagateSubscribed( boolean flag ) {
        super.propagateSubscribed( flag );
        if( model != null ) {
            // The subscribed flag becomes the model's sync argument: when true, rows are dropped
            // without passing their records to subscribeAll again.
            model.reloadAsync( flag );
        }
    }

    private boolean isSectionVisible() {
        ContractDetailsSection section = getSection();
        return section != null && section.isExpanded();
    }

    @Override
    public void setActive( boolean visible ) {
        if (model != null) {
            model.setActive( visible );
        }
    }

    @Override
    public void refresh2() {
        if (model != null) {
            model.refreshIfActive();
        }
    }
}
