/*
 * Shows the related-positions table inside contract details, with a row count next to the section
 * title. onSetup creates the table adapter and shares its model with RelatedPositionsController.
 * updateRecord reads a symbol list from the contract record, hides the whole section when the list
 * is empty, and otherwise hands it to the model. The list is sized rather than scrolled
 * vertically: updateHeight measures a view for each row, sets the height to their sum, and
 * remeasures only when the item count changes. Tapping a row opens contract details for that row's
 * symbol and exchange.
 */
package atws.activity.contractdetails2;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fields.FieldIds;
import fields.FieldSet;
import app.control.ContractRecord;
import app.core.AppLog;
import app.prompt.ContractInfo;
import atws.app.R;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.connection.Providers;
import atws.shared.localization.AppResources;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.TableHost;
import data.quote.Quote;

public class RelatedPositionsSection extends ContractDetailsSection {

    public static CdSectionWrapperId persistenceKey = CdSectionWrapperId.RELATED_POSITIONS;
    /**
     * The fields this section asks for on the contract record.
     */
    public static final FieldSet columnsKey = new FieldSet( FieldIds.RELATED_POSITIONS );

    private static final int generalGap = AppResources.getDimensionPixels( R.dimen.general_gap );

    private RelatedPositionsTableAdapter tableAdapter;
    private OneWayScrollPaceableRecyclerView table;
    /**
     * -1 means no measurement yet, so the next updateHeight always measures.
     */
    private int lastItemCount = -1;
    /**
     * Set in inflateTitle; updateRecord writes the row count into it.
     */
    private TextView counter;

    RelatedPositionsSection( ViewGroup parent, ContractDetailsContext detailsContext, ContractInfo ibContContract ) {
        super( persistenceKey.getId(), parent, detailsContext, ibContContract, R.layout.contract_details_section_related_positions,
                persistenceKey.getCaptionId()
        );
    }

    public RelatedPositionsTableAdapter getTableAdapter() {
        return tableAdapter;
    }

    @Override protected void onSetup( Object args ) {
        final RelatedPositionsController subscription = (RelatedPositionsController) getSubscription2();
        // The controller's current model, possibly null, goes to the adapter. The controller then
        // stores the adapter's model, so both use one instance.
        RelatedPositionsModel model = subscription.getModel();
        tableAdapter = new RelatedPositionsTableAdapter(new TableHost.ActivityTableHost(getDetailsContext().activity()), this, model, generalGap);
        subscription.setModel( tableAdapter.getModel() );
    }

    @Override protected View inflateTitle( String title ) {
        View result = super.inflateTitle( title );
        ViewGroup counterParent = (ViewGroup) result.findViewById(R.id.sectionTitleExtraContainer);
        // The count view is inflated into the title's extra container, so it sits beside the
        // caption.
        LayoutInflater.from(result.getContext()).inflate(R.layout.contract_details_section_related_positions_header, counterParent);
        counter = (TextView) counterParent.findViewById(R.id.counter);
        return result;
    }

    @Override protected void onInflated() {
        super.onInflated();

        table = (OneWayScrollPaceableRecyclerView) getRootView().findViewById( R.id.related_positions_list );
        FixedColumnTableLayoutManager manager =
                new FixedColumnTableLayoutManager( getRootView().getContext(),
                        AppResources.getDimensionPixels(R.dimen.max_scroll),
                        generalGap );
        table.setLayoutManager( manager );
        table.setHasFixedSize( true );
        // Nested scrolling is off; updateHeight sets the list height to its full content instead.
        table.setNestedScrollingEnabled( false );
        table.setItemAnimator( null );
        table.setAdapter( tableAdapter );
        table.setOnRowClickListener(  new BaseFixedColumnTableRowAdapter.OnRowClickListener() {
            @Override public void onRowClick( int i, RecyclerView.Adapter adapter  ) {
                // A Quote carrying only the row's symbol and exchange is what the details screen
                // receives.
                RelatedPositionsRow row = tableAdapter.getRow( i );
                ContractRecord record = row.getRecord();

                Quote cr = new Quote( record.getSymbol() );
                cr.setExchange( record.getExchange() );

                Intent intent = new Intent( getDetailsContext().activity(), Providers.getNavigation().getActivityClass() );
                intent.putExtra( "atws.contractdetails.data", new ContractSelectedParcelable( cr ) );
                // When this screen was itself opened from contract details, CLEAR_TOP delivers the
                // intent to an existing instance in the task and closes the activities above it,
                // instead of stacking another copy.
                if (getDetailsContext().launchedFromContractDetails()) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                getDetailsContext().activity().startActivity( intent );
            }
        });

        // recompute the list height once the list is attached
        table.post( new Runnable() {
            @Override public void run() {
                // The posted run can arrive after the list has left the window; measuring is
                // skipped then.
                if (table.isAttachedToWindow()) {
                    updateHeight();
                }
            }
        } );
    }

    @Override public void setContainerVisible( boolean visible ) {
        super.setContainerVisible( visible );
        // Reset so that the list is remeasured even when the item count is unchanged.
        lastItemCount = -1;
        updateHeight();
    }

    @Override public FieldSet getRecordSet() {
        return columnsKey;
    }

    @Override public void updateRecord( ContractRecord record ) {
        // The value read by getDelayedPrice is treated here as the separator-joined symbol list.
        String symbol = record.getDelayedPrice();
        // An empty value hides the section and returns, leaving the model and counter as they
        // were.
        if( updateVisibility(symbol) )
            return;

        RelatedPositionsModel model = tableAdapter.getModel();
        if (model != null) {
            // Rows are subscribed at once only while the details subscription reports subscribed.
            model.setSymbol( symbol, getDetailsContext().getSubscription().isSubscribed() );
            // Shows the row count after the rebuild; for example, three symbols give "3".
            String val = Integer.toString(model.getRowCount());
            counter.setText(val);
        } else {
            counter.setText("");
        }
    }

    private boolean updateVisibility( String symbol ) {
        boolean result = AppLog.isEmpty( symbol );
        int visibility = (result ?  View.GONE : View.VISIBLE);
        // Visibility is written only when it differs, which avoids needless layout passes.
        if( getRootView().getVisibility() != visibility )
            getRootView().setVisibility( visibility );
        return result;
    }
    
    void updateHeight() {
        if (table != null) {
            // measure every row to size the list to its full content height
            int itemCount = tableAdapter.getItemCount();
            // Content changes that keep the same row count do not resize the list.
            if (itemCount != lastItemCount) {
                lastItemCount = itemCount;
                ViewGroup.LayoutParams params = table.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // AT_MOST with the current list width keeps each measured row no wider than the
                // list.
                int width = View.MeasureSpec.makeMeasureSpec(table.getWidth(), View.MeasureSpec.AT_MOST);
                int totalHeight = 0;
                for (int i = 0; i < itemCount; i++) {
                    int type = tableAdapter.getItemViewType(i);
                    // A view holder is created for each row's view type and only measured; no bind
                    // call is made here.
                    View rowView = tableAdapter.onCreateViewHolder(null, type).itemView;
                    // An UNSPECIFIED height spec lets each row take its natural height
                    // within the list width.
                    rowView.measure(width, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += rowView.getMeasuredHeight();
                }
                // Example: three rows measuring 48 px each give a list height of 144 px.
                params.height = totalHeight;
                table.setLayoutParams(params);
                table.requestLayout();
            }
        }
    }
}
