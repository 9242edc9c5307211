/*
 * Base for single-text table cells that read their text from a row's primary record and style it
 * by quote state. The holder asks rowValue for a style code and getText for the string. getText
 * looks up the primary record through BaseDataColumn and passes it to the subclass's extractText,
 * so a subclass only supplies the text extraction. Unselected order rows get their code from the
 * quote status, and every other row gets the fixed value 3.
 */
package atws.shared.ui.table;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import app.table.OrderRow;
import app.table.Row;
import atws.shared.util.UiUtils;
import app.control.BaseItem;
import app.control.ContractRecord;
import app.control.MktDataAvailability;

public abstract class AbstractTextCell extends ColumnTextHolder implements ResizableCell {
    
    public AbstractTextCell(View view, int textViewId, int width) {
        super(view, textViewId, width);
    }

    @Override
    protected int rowValue(Row row) {
        if (row instanceof OrderRow && !row.isSelected()) {
            return UiUtils.getQuoteStatusCode(((OrderRow) row).getQuote(), ((OrderRow) row).getSource().getQuoteState(), isEmphasized((OrderRow) row));
        }
        return 3;
    }
    
    /**
     * Restricted order rows count as emphasized. Subclasses can override this to change the last
     * argument of the quote status lookup in rowValue.
     */
    protected boolean isEmphasized(OrderRow orderRow) {
        return orderRow.isRestricted();
    }

    @Override
    protected String getText(Row row) {
        BaseItem rec = BaseDataColumn.getPrimaryRecord(row);
        // A row without a primary record shows an empty string, so extractText is never handed
        // null.
        return (null != rec) ? extractText(rec) : "";
    }

    @Override
    public void setExtraWidth(int extraWidth) {
        TextView textView = getTextView();
        // Only a FixedColumnTextView takes the extra width; any other view ignores the call.
        if (textView instanceof FixedColumnTextView) {
            ((FixedColumnTextView) textView).extraWidth(extraWidth);
        }
    }

    protected int measureFitWidth(Row row) {
        BaseItem record = BaseDataColumn.getPrimaryRecord(row);

        String description = (null != record) ? record.getDescription() : null;

        // A null description, when there is no record, and any non-snapshot description both give
        // Integer.MAX_VALUE. Snapshots return the result of UiUtils.getPriceColorForUpdate for the
        // description and the cell text.
        return MktDataAvailability.isSnapshot(description) ? UiUtils.getPriceColorForUpdate(description, getText(row), getTextView().getContext()) : Integer.MAX_VALUE;
    }

    protected void applyTypeface(ContractRecord contractRecord) {
        // Both branches set the typeface because TableAdapter reuses row views, so a cell may
        // carry italics left from an earlier snapshot row.
        if (contractRecord.isSnapshot()) {
            getTextView().setTypeface(null, Typeface.ITALIC);
        } else {
            getTextView().setTypeface(null, Typeface.NORMAL);
        }
    }

    protected abstract String extractText(BaseItem record);
}
