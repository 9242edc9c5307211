/*
 * Fill price column of the live orders table. It declares the fill price field and sorts
 * numerically through getNumericValue. Its holder rewrites the cell with the contract's note text
 * via ColumnDecorations after the base cell binding.
 */
package atws.activity.liveorders;

import fields.FieldIds;

import android.view.Gravity;
import android.view.View;

import app.table.Row;

import atws.app.R;
import atws.shared.activity.liveorders.LiveOrderRow;
import atws.shared.activity.liveorders.OrderTextColumn;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.ColumnDecorations;
import atws.shared.ui.table.sorting.SortComparator;

public class LiveOrdersFillPriceColumn extends OrderTextColumn {
    protected static final int fillPriceColumnWeight = AppResources.getInteger( R.integer.orders_fill_price_column_weight );

    public LiveOrdersFillPriceColumn() {
        super( "o.fp", fillPriceColumnWeight, Gravity.RIGHT, AppResources.getString( R.string.PRICE ) );
        setActionHandler( SortComparator.doubleComparator );
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] { FieldIds.FILL_PRICE };
    }

    @Override
    protected String getOrderText( LiveOrderRow row ) {
        return row.getContract().getNote();
    }

    @Override
    public Object getCellData( Row table ) {
        // Cell data is the numeric value rather than the display text, so the double comparator
        // set in the constructor orders rows by number.
        return getNumericValue(table);
    }

    @Override
    public CellViewHolder createHolder( View view ) {
        final int contentType = getContentType();
        return new OrderTextCell( view, contentType, getWidthWeight() ) {
            @Override public void bind( int position, Row row ) {
                super.bind( position, row );
                LiveOrderRow orderRow = ( LiveOrderRow ) row;
                // This runs after super.bind, so the decorated text replaces whatever the base
                // binding wrote. The row is cast without a type check.
                ColumnDecorations.applyText( orderRow, getTextView(), getOrderText( orderRow ) );
            }
        };
    }
}
