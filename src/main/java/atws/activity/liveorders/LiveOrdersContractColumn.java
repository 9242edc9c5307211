/*
 * Contract column of the live orders table. The cell shows the row's additional info when there is
 * any, and the standard contract data otherwise. Its holder indents child orders by giving a gap
 * view a width scaled from the row's indent level.
 */
package atws.activity.liveorders;

import android.view.View;
import android.view.ViewGroup;

import app.core.AppLog;

import atws.app.R;
import atws.shared.activity.liveorders.ChildOrderGapHolder;
import atws.shared.activity.liveorders.LiveOrderRow;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.ContractColumn;

import app.table.Row;

public class LiveOrdersContractColumn extends ContractColumn {
    protected static final int contractColumnWeight = AppResources.getInteger( R.integer.orders_contracct_det_column_weight );

    public LiveOrdersContractColumn() {
        super( "o.sy", contractColumnWeight );
        setSortPriority( R.layout.live_orders_contract_and_addinfo_new );
    }

    @Override
    public Object getCellData(Row table) {
        // The row is cast without a check, so this column must only receive LiveOrderRow rows.
        final String additionalInfo = ((LiveOrderRow)table).getAdditionalInfo();
        if( AppLog.isNotEmpty( additionalInfo ) ) {
            return additionalInfo;
        }
        // Empty or missing additional info falls back to the base contract cell data.
        return super.getCellData( table );
    }

    @Override
    public CellViewHolder createHolder( View view ) {
        return new ChildOrderViewHolder( view );
    }

    public static final class ChildOrderViewHolder extends ContractColumn.ContractViewHolder {
        private final View childOrderLeftGap;

        public ChildOrderViewHolder( View view ) {
            super( view );
            childOrderLeftGap = view.findViewById( R.id.child_order_left_gap );
        }

        @Override
        public void bind( int position, Row row ) {
            super.bind( position, row );

            if( row instanceof LiveOrderRow ) {
                LiveOrderRow liveOrderRow = ( LiveOrderRow ) row;
                int indent = liveOrderRow.getIndent();
                // At indent 0 the gap is hidden with GONE, so it takes no space. Any other indent
                // is scaled into a width and made visible, which also restores a gap that an
                // earlier bind of this holder had hidden.
                if( indent == 0 ) {
                    childOrderLeftGap.setVisibility( View.GONE );
                } else {
                    ViewGroup.LayoutParams layoutParams = childOrderLeftGap.getLayoutParams();
                    layoutParams.width = ChildOrderGapHolder.scaleWidth( indent );
                    childOrderLeftGap.setLayoutParams( layoutParams );
                    childOrderLeftGap.setVisibility( View.VISIBLE );
                }
            }
        }
    }
}
