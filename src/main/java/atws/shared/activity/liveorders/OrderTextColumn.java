/*
 * Abstract text column for order tables. Subclasses supply getOrderText for a LiveOrderRow. The
 * column acts as its own cell factory and creates OrderTextCell holders. Each holder shows that
 * text, applies the column's gravity on each bind, and takes extra width when its text view is a
 * FixedColumnTextView. Rows that are not LiveOrderRow give null cell data.
 */
package atws.shared.activity.liveorders;

import android.view.View;
import android.widget.TextView;

import app.table.Row;
import app.core.NumberFormats;

import atws.shared.localization.AppResources;
import atws.shared.ui.table.CellFactory;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.ResizableCell;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.WidthLimitedCell;

public abstract class OrderTextColumn extends TableColumn implements CellFactory {

    public OrderTextColumn(String name, int width, int alignment, String description) {
        super(name, width, alignment, AppResources.ViewIds.COLUMN_0, new String[]{description});
        setCellFactory(this);
    }

    protected Object getCellText(LiveOrderRow text) {
        return getOrderText(text);
    }

    protected abstract String getOrderText(LiveOrderRow liveOrderRow);

    @Override
    public CellViewHolder createHolder(View row) {
        int contentType = getContentType();
        // The holder gets the column's content type and width weight, which limit the cell's
        // width.
        return new OrderTextCell(row, contentType, getWidthWeight());
    }

    @Override
    public Object getCellData(Row row) {
        return row instanceof LiveOrderRow ? getCellText((LiveOrderRow) row) : null;
    }

    protected Double getNumericValue(Row row) {
        // The row is cast without a check, so only LiveOrderRow rows may be passed here.
        String v = getOrderText((LiveOrderRow) row);
        Double res = null;
        try {
            // Any parse failure returns null, so callers must handle a missing number.
            res = NumberFormats.parseFormatted(v);
        } catch (Exception e) {
            // unparsable text yields null
        }
        return res;
    }

    public class OrderTextCell extends WidthLimitedCell implements ResizableCell {
        public OrderTextCell(View view, int contentType, int widthWeight) {
            super(view, contentType, widthWeight);
        }

        @Override
        protected String getCellText(Row orderDlg) {
            // Returns null for rows that are not LiveOrderRow and for rows with no data, so
            // getOrderText is only called when data is present.
            return (orderDlg instanceof LiveOrderRow) ? ((((LiveOrderRow) orderDlg).getData() != null) ? OrderTextColumn.this.getOrderText((LiveOrderRow) orderDlg) : null) : null;
        }

        @Override
        public void bind(Row orderDlg) {
            super.bind(orderDlg);
            TextView tv = getTextView();
            // Gravity is reapplied on every bind, because the superclass bind may not set it.
            tv.setGravity(OrderTextColumn.this.getGravity());
        }

        @Override
        public void resize(int leftOver) {
            TextView tv = getTextView();
            // Other text view types ignore the leftover width.
            if (tv instanceof FixedColumnTextView) {
                ((FixedColumnTextView) tv).extraWidth(leftOver);
            }
        }
    }
}
