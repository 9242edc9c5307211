package atws.shared.ui.table;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.table.OrderRow;
import app.table.Row;
import atws.shared.util.UiUtils;

/**
 * A cell showing the text of a row in a text view whose width the table may limit.
 * The subclasses give the text of a row by getCellText, getText or rowText.
 */
public abstract class WidthLimitedCell extends CellViewHolder {
    private final TextView m_textView;
    private final int m_widthWeight;
    private Row m_row;

    public WidthLimitedCell(View view, int textViewId, int widthWeight) {
        super(view);
        m_textView = view != null ? (TextView) view.findViewById(textViewId) : null;
        m_widthWeight = widthWeight;
    }

    public TextView getTextView() {
        return m_textView;
    }

    public int getWidthWeight() {
        return m_widthWeight;
    }

    /** Keeps the text within the width (pixels). */
    public void setMaxWidth(int maxWidth) {
        if (m_textView != null && maxWidth > 0) {
            m_textView.setMaxWidth(maxWidth);
        }
    }

    /**
     * Limits the text view to the percent of the row's width (the screen's before the row is laid out) and ends
     * a longer text with an ellipsis, the text size being the one given.
     */
    public static void applyWidthLimit(View row, int widthPercent, float textSize, TextView textView) {
        int rowWidth = row.getWidth() > 0 ? row.getWidth() : UiUtils.getScreenWidth(row.getContext());
        textView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setMaxWidth(rowWidth * widthPercent / 100);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    public void bind(Row row) {
        applyRow(row);
    }

    @Override
    public void bind(int position, Row row) {
        bindRow(position, row);
    }

    public void bindRow(int position, Row row) {
        applyRow(row);
    }

    /** The row last bound. */
    public Row getRow() {
        return m_row;
    }

    protected void bind(Row row, int position) {
        bindRow(position, row);
    }

    /** Shows the text of the row. */
    protected void applyRow(Row row) {
        m_row = row;
        if (m_textView != null) {
            String text = getCellText(row);
            m_textView.setText(text != null ? text : "");
        }
    }

    protected String getCellText(Row row) {
        return getText(row);
    }

    protected String getText(Row row) {
        return rowText(row);
    }

    protected String rowText(Row row) {
        return null;
    }

    /** A width that the cell keeps whatever its text, Integer.MAX_VALUE for none. */
    protected int getFixedWidth(Row row) {
        return Integer.MAX_VALUE;
    }

    /** The width (pixels) that the text of the row takes. */
    protected int getColumnWidth(Row row) {
        String text = getText(row);
        return m_textView == null || text == null ? 0 : (int) Math.ceil(m_textView.getPaint().measureText(text))
                + m_textView.getPaddingLeft() + m_textView.getPaddingRight();
    }

    /** The width of the cell in a column of the width given. */
    protected int getCellWidth(Row row, int columnWidth) {
        return columnWidth;
    }

    /** Whether the cell shows for the order row. */
    protected boolean isVisibleFor(OrderRow orderRow) {
        return true;
    }

    /** Whether the text may take more than one line. */
    protected boolean isMultiLine() {
        return false;
    }
}
