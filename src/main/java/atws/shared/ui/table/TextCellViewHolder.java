package atws.shared.ui.table;

import android.view.View;

import app.control.BaseItem;
import app.control.ContractRecord;
import app.table.Row;
import atws.shared.util.UiUtils;

/**
 * A text cell of a market data column: the text of the row's primary record in the text color of the row.
 * The subclasses take part in the bind through bindCell and bindAt, and may give a color of their own.
 */
public abstract class TextCellViewHolder extends RecordCell {
    private final View m_view;

    public TextCellViewHolder(View view, int textViewId, int widthWeight) {
        super(view, textViewId, widthWeight);
        m_view = view;
    }

    /** The view of the row. */
    protected View getView() {
        return m_view;
    }

    /** The text of the record. */
    protected String getValue(BaseItem record) {
        return getCellText(record);
    }

    /** The text of the row's primary record, empty without one. */
    protected String getValue(Row row) {
        BaseItem record = BaseDataColumn.getPrimaryRecord(row);
        return record != null ? getValue(record) : "";
    }

    @Override
    protected String extractText(BaseItem record) {
        return getValue(record);
    }

    /** The quote state of the row's contract record (see UiUtils.getQuoteStatusCode), 0 without one. */
    protected int quoteStatus(Row row) {
        BaseItem record = BaseDataColumn.getPrimaryRecord(row);
        if (record instanceof ContractRecord) {
            ContractRecord contractRecord = (ContractRecord) record;
            return UiUtils.getQuoteStatusCode(contractRecord, contractRecord.getRightCode(), false);
        }
        return 0;
    }

    /** A color that the row sets for itself, Integer.MAX_VALUE for none. */
    protected int getExplicitValue(Row row) {
        return Integer.MAX_VALUE;
    }

    /** The color of the row, or the default when the row sets none. */
    protected int getValueOrDefault(Row row, int defaultValue) {
        return defaultValue;
    }

    /** The text color of the row. */
    protected int getSortOrder(Row row) {
        return getValueOrDefault(row, getTextColor());
    }

    @Override
    protected void updateRow(Row row, int position) {
        bindCell(row, position);
    }

    protected void bindCell(Row row, int position) {
        bindAt(row, position);
    }

    protected void bindAt(Row row, int position) {
        bindRow(row);
        if (getTextView() != null && row != null) {
            getTextView().setTextColor(getSortOrder(row));
        }
    }
}
