package atws.shared.ui.table;

import android.view.View;
import android.view.ViewParent;

import app.control.BaseItem;
import app.table.Row;
import atws.shared.util.UiUtils;

/**
 * Base of the cells whose text the subclasses build for the row (the web app columns): a bind shows the row
 * through updateCells, in the color of the row and of its market data (see UiUtils.getQuoteStatusCode).
 */
public abstract class BaseTableCell extends AbstractTextCell {
    private final View m_cellView;
    private Row m_currentRow;

    public BaseTableCell(View cellView, int textViewId, int width) {
        super(cellView, textViewId, width);
        m_cellView = cellView;
    }

    /** The row last bound. */
    protected Row getCurrentRow() {
        return m_currentRow;
    }

    @Override
    public void bindRow(int position, Row row) {
        updateCells(row, rowValue(row));
    }

    /**
     * Shows the row in its color, that of its market data state (the halted state only when the cell shows it);
     * the subclasses set the text first.
     */
    protected void updateCells(Row row, int marketData) {
        m_currentRow = row;
        if (marketData == 5 && !isHaltedColumnVisible()) {
            marketData = 0;
        }
        getTextView().setTextColor(getColorWithDefault(row, marketData));
    }

    /** The width (pixels) that the text of the row takes. */
    protected int measureWidth(Row row) {
        return getColumnWidth(row);
    }

    /** Whether the cell shows the halted state of the row's quote. */
    protected boolean isHaltedColumnVisible() {
        return false;
    }

    /** The text of the record of the row. */
    protected abstract String getCellTextFromData(BaseItem data);

    @Override
    protected String extractText(BaseItem record) {
        return getCellTextFromData(record);
    }

    /** The text color of the row. */
    protected int getColor(Row row) {
        return getDefaultTextColor();
    }

    /** The color of the row in the market data state: halted or frozen data in their colors, the row's color else. */
    protected int getColorWithDefault(Row row, int marketData) {
        return UiUtils.getForegroundColor(marketData, getColor(row), false, getContext());
    }

    /** The color of the market data state of the row, Integer.MAX_VALUE when the state has none. */
    protected int getMarketDataColor(Row row) {
        int state = rowValue(row);
        if (state == 5 && !isHaltedColumnVisible()) {
            state = 0;
        }
        return state == 5 || state == 6 ? UiUtils.getForegroundColor(state, getDefaultTextColor(), false, getContext()) : Integer.MAX_VALUE;
    }

    protected int getDefaultTextColor() {
        return getTextColor();
    }

    /** The color of a value that is neither positive nor negative. */
    protected int getNeutralColor() {
        return getTextColor();
    }

    /** The decimals of the price of the row, past which digits are pips. */
    protected PipsProvider getPriceDirection(Row row) {
        return getPipsSource(row);
    }

    /** Colors the background of the row that holds the cell. */
    protected void setRowBackgroundColor(int color) {
        ViewParent parent = m_cellView.getParent();
        View row = parent instanceof View ? (View) parent : m_cellView;
        row.setBackgroundColor(color);
    }
}
