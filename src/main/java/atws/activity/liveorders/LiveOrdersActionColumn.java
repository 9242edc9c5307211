/*
 * Supplies the action cell of the live orders table. The text is a localized buy or sell label
 * derived from the row's symbol letter, and it sorts as a string. The cell holder also tints that
 * text with the row's symbol color each time it binds.
 */
package atws.activity.liveorders;

import android.view.Gravity;
import android.view.View;

import atws.app.R;
import atws.shared.activity.liveorders.LiveOrderRow;
import atws.shared.activity.liveorders.OrderTextColumn;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.sorting.SortComparator;

import app.control.MessageType;

import app.table.Row;

/**
 * Live orders table - action column.
 */
public class LiveOrdersActionColumn extends OrderTextColumn {
    private static final int columnWeight = AppResources.getInteger( R.integer.orders_action_column_weight );

    public LiveOrdersActionColumn() {
        super( "o.ac", columnWeight, Gravity.RIGHT, AppResources.getString( R.string.ACTION ) );
        setActionHandler( SortComparator.stringComparator );
    }

    @Override
    protected String getOrderText( LiveOrderRow liveOrderRow ) {
        Character symbolLetter = liveOrderRow.getSymbolLetter();
        // A row without a symbol letter shows an empty string. Otherwise the letter is mapped
        // through MessageType.fromCode, and isBoolean() picks BUY when true and SELL when false.
        return symbolLetter == null ? "" : AppResources.getString( MessageType.fromCode( symbolLetter ).isBoolean() ? R.string.BUY : R.string.SELL );
    }

    @Override
    public CellViewHolder createHolder( View view ) {
        final int contentType = getContentType();
        return new OrderTextCell( view, contentType, getWidthWeight() ) {
            @Override
            public void bind( int position, Row row ) {
                super.bind( position, row );
                if( row instanceof LiveOrderRow ) {
                    // The color is set after super.bind, so it applies over whatever the base
                    // binding set. Rows that are not LiveOrderRow keep the text color the view
                    // already had.
                    getTextView().setTextColor( ((LiveOrderRow)row).getSymbolColor( view.getContext() ) );
                }
            }
        };
    }

    @Override
    public Integer[] getFieldIds() {
        // The column declares no field ids; its text comes only from the row's symbol letter.
        return new Integer[] {};
    }
}
