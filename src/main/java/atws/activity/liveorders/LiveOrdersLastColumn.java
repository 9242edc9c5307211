/*
 * Last-price column of the live orders table. It declares the last price and last tick fields,
 * sorts numerically, and shows the contract description. On each bind its holder applies that text
 * and a tick decoration sized by the contract's lot count, both before handing the row to the base
 * binding.
 */
package atws.activity.liveorders;

import fields.FieldIds;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.table.Row;

import atws.app.R;
import atws.shared.activity.liveorders.LiveOrderRow;
import atws.shared.activity.liveorders.OrderTextColumn;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.ColumnDecorations;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.sorting.SortComparator;

import app.order.ContractSummary;

public class LiveOrdersLastColumn extends OrderTextColumn {
    private static final int lastColumnWeight = AppResources.getInteger( R.integer.orders_last_column_weight );
    /**
     * Pixel offset passed, together with the lot count, to setTickDecorationWithOffset for every
     * bound cell.
     */
    static final int lastColumnTickOffset = AppResources.getDimensionPixels (R.dimen.orders_last_column_tick_offset );

    public LiveOrdersLastColumn() {
        super( "o.lst", lastColumnWeight, Gravity.RIGHT, AppResources.getString( R.string.LAST ) );
        setActionHandler( SortComparator.doubleComparator );
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] { FieldIds.LAST_PRICE, FieldIds.LAST_TICK };
    }

    @Override
    protected String getOrderText( LiveOrderRow row ) {
        return row.getContract().getDescription();
    }

    @Override
    public Object getCellData( Row table ) {
        return getNumericValue(table);
    }

    @Override
    public CellViewHolder createHolder( View view ) {
        final int contentType = getContentType();
        return new OrderTextCell( view, contentType, getWidthWeight() ) {
            // Unlike the other order columns, this overrides the single-argument bind. Text and
            // tick decoration are applied first and the base bind runs last, so anything the base
            // bind sets on the same view takes effect after them.
            @Override public void bind( Row row ) {
                TextView textView = getTextView();
                LiveOrderRow orderRow = ( LiveOrderRow ) row;
                ColumnDecorations.applyText( orderRow, textView, getOrderText( orderRow ) );
                ContractSummary contract = orderRow.getContract();
                // A row with no contract gives a lot count of 0 instead of failing.
                final int lotCount = contract == null ? 0 : contract.getLotCount();
                ColumnDecorations.setTickDecorationWithOffset( textView, lotCount, lastColumnTickOffset );
                super.bind( row );
            }
        };
    }
}
