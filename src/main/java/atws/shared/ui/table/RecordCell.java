package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import app.control.BaseItem;
import app.control.ContractRecord;
import app.table.Row;

/**
 * A text cell showing a value of the row's primary record; the subclasses take the text from the record.
 */
public abstract class RecordCell extends AbstractTextCell {

    public RecordCell(View view, int textViewId, int width) {
        super(view, textViewId, width);
    }

    /** The text of the record for this cell. */
    protected abstract String getCellText(BaseItem item);

    @Override
    protected String extractText(BaseItem record) {
        return getCellText(record);
    }

    protected TextView textView() {
        return getTextView();
    }

    /** The text that the cell shows for the row. */
    protected String displayedText(Row row) {
        return getText(row);
    }

    /** The decimals of the price of the row's contract record. */
    protected PipsProvider decimalsProvider(Row row) {
        return getPipsSource(row);
    }

    protected boolean canBind(Row row) {
        return row != null;
    }

    /** Whether the cell shows the direction (up/down) of the value's change. */
    protected boolean hasDirectionIcon() {
        return false;
    }

    /** The action of a click on the cell, when it is clickable. */
    protected Runnable createClickHandler() {
        return null;
    }

    @Override
    protected Runnable getClickAction() {
        return createClickHandler();
    }

    @Override
    public void bind(Row row) {
        updateRow(row, -1);
    }

    @Override
    public void bind(int position, Row row) {
        updateRow(row, position);
    }

    /** Binds the row at the position; the subclasses add what goes with the text. */
    protected void updateRow(Row row, int position) {
        bindRow(row);
    }

    public void bindRow(Row row) {
        if (canBind(row)) {
            super.bindRow(0, row);
        }
    }
}
