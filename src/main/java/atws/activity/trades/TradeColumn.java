/*
 * Base for the trade table's text columns: each subclass supplies cellText for a TradesTableRow,
 * and this class uses it for both the shown cell and the value from getValue. The constructor
 * registers the column as its own cell factory. Cells are therefore built by createHolder here, or
 * by a subclass override, as a TradeCell that binds the text, applies the column's gravity and
 * passes on extra width.
 */
package atws.activity.trades;

import android.view.View;
import android.widget.TextView;

import app.table.Row;
import atws.app.R;
import atws.shared.ui.table.CellFactory;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.ResizableCell;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.WidthLimitedCell;
import atws.shared.util.UiUtils;

public abstract class TradeColumn extends TableColumn implements CellFactory {

    public TradeColumn(String dispKey, int widthWeight, int alignment, String text) {
        super(dispKey, widthWeight, alignment, R.id.COLUMN_0, new String[] { text });
        setCellFactory(this);
    }
    
    abstract protected String cellText(TradesTableRow rowObj);
    
    /**
     * By default the value is the shown text; override this where it must differ, as ActionColumn
     * does with the raw side code.
     */
    protected Object cellValue(TradesTableRow row) {
        return cellText(row);
    }

    @Override
    public CellViewHolder createHolder(final View itemView) {
        int textViewId = getContentType();
        UiUtils.setContentDescriptionPair(itemView, null, getAltKey() + ".cell");
        return new TradeCell(itemView, textViewId, getWidthWeight());
    }

    @Override
    public Object getValue(Row r) {
        if (r instanceof TradesTableRow) {
            return cellValue((TradesTableRow) r);
        }
        // A row of any other type gives a null value.
        return null;
    }

    protected class TradeCell extends WidthLimitedCell implements ResizableCell {

        public TradeCell(View layout, int textViewId, int widthWeight) {
            super(layout, textViewId, widthWeight);
        }

        @Override
        protected String rowText(Row r) {
            if (r instanceof TradesTableRow) {
                TradesTableRow tr = (TradesTableRow) r;
                // A row without an order shows no text, so cellText implementations see a non-null
                // order on this path.
                return tr.getOrder() != null ? TradeColumn.this.cellText(tr) : null;
            } else {
                return null;
            }
        }
        
        @Override
        public void bind(Row r) {
            super.bind(r);
            // The owning column's gravity is applied after super.bind, on every bind.
            getTextView().setGravity(TradeColumn.this.getGravity());
        }

        @Override
        public void setExtraWidth(int extraWidth) {
            TextView tv = getTextView();
            // Only a FixedColumnTextView takes the extra width; other text views ignore it.
            if (tv instanceof FixedColumnTextView) {
               ((FixedColumnTextView) tv).extraWidth(extraWidth);
            }
        }
    }
}
