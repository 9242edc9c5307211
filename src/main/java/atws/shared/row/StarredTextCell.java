/*
 * Table cell that appends a shrunken superscript star to the text of zero-value sell orders.
 * bindRow measures the column width for the row and calls updateCells, and bindCell decorates the
 * value before the base binding; other rows bind their value unchanged.
 */
package atws.shared.row;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.widget.TextView;

import app.table.Row;

import app.orders.Order;
import app.orders.OrderProvider;

import static app.core.AppLog.emptyIfNull;

public class StarredTextCell extends ColumnCellView {

    public StarredTextCell(WebAppColumn aTag, View aView, int aColumnIndex, int aColumnWeight) {
        super(aTag, aView, aColumnIndex, aColumnWeight);
    }

    @Override
    public void bindRow(final int aPos, final Row aRow) {
        // The position argument is not used; the width depends only on the row.
        final int colWidth = measureWidth(aRow);
        updateCells(aRow, colWidth);
    }

    @Override
    protected void bindCell(final Row aRow, final int aColumnWidth, final TextView aCell, CharSequence aValue, final String aMeasureText, final boolean aIsLeading) {
        // matching sell orders get a small superscript star appended
        Order order = (aRow instanceof OrderProvider) ? ((OrderProvider) aRow).getOrder() : null;
        SpannableString ss = (order != null && order.isZeroValue() && order.getSide().charValue() == 'S') ? new SpannableString(emptyIfNull(aValue) + "*") : null;
        if( ss != null) {
            // Both spans cover only the appended star, from the original length to the end: for
            // "12.5" that is 4 to 5, drawn at 75% size.
            ss.setSpan(new RelativeSizeSpan(0.75f), emptyIfNull(aValue).length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new SuperscriptSpan(), emptyIfNull(aValue).length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        super.bindCell(aRow, aColumnWidth, aCell, (ss != null) ? ss : aValue, aMeasureText, aIsLeading);
    }
}
