/*
 * Shows each trade's side as text in a right-aligned column, with SortComparator.stringComparator
 * set as its action handler. The cell text is the side code mapped through MessageType to its long
 * label, but the value from getValue is the raw side character. The holder extends the shared
 * TradeCell and then tints the text with the row's side color.
 */
package atws.activity.trades;

import android.view.Gravity;
import android.view.View;

import app.table.Row;
import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.sorting.SortComparator;
import app.control.MessageType;
import app.orders.Order;

public class ActionColumn extends TradeColumn {

    /**
     * Read from resources once, when the class loads.
     */
    protected static final int columnWeight = AppResources.getInteger(R.integer.trade_action_column_weight);
    
    public ActionColumn() {
        super("t.ac", columnWeight, Gravity.RIGHT, AppResources.getString(R.string.ACTION));
        setSortPriority(R.layout.trade_row_action_column);
        setContentType(R.id.action_text_field);
        setActionHandler(SortComparator.stringComparator);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] { 2 };
    }

    @Override
    protected String cellText(TradesTableRow rowObj) {
        Order order = rowObj.getOrder();
        // A null order or a null side gives null; if fromCode returns null for the code, the cell
        // text is null too.
        MessageType side = order != null && order.getSide() != null ? MessageType.fromCode(order.getSide().charValue()) : null;
        return side != null ? side.getLongLabel() : null;
    }
    
    @Override
    protected Object cellValue(TradesTableRow row) {
        Order order = row.getOrder();
        // An order with no side gives a null sort value, as cellText gives a blank cell.
        return order != null && order.getSide() != null ? order.getSide().toString() : null;
    }

    @Override
    public CellViewHolder createHolder(final View itemView) {
        int textViewId = getContentType();
        return new TradeCell(itemView, textViewId, getWidthWeight()) {
            
            @Override
            public void bind(Row r) {
                // The color is set after super.bind has filled in the text, and rows without an
                // order skip the tint.
                super.bind(r);
                if (r instanceof TradesTableRow) {
                    TradesTableRow tr = (TradesTableRow) r;
                    if (tr.getOrder() != null) {
                        int sideColor = tr.getSideColor(itemView.getContext());
                        getTextView().setTextColor(sideColor);
                    }
                }
            }
        };
    }
}
