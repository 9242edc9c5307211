/*
 * Binds text into a table cell, and for rows that are SymbolInfo replaces the plain text with a
 * version carrying a superscript suffix before handing it to the ColumnCellView binding.
 */
package atws.shared.row;

import app.table.Row;

import atws.shared.util.UiUtils;

import app.fix.OrderNode;
import app.fix.SymbolInfo;

import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import static app.core.AppLog.emptyIfNull;

public class FormattedTextCell extends ColumnCellView {

    public FormattedTextCell(WebAppColumn aTag, View aView, int aColumnIndex, int aColumnWeight) {
        super(aTag, aView, aColumnIndex, aColumnWeight);
    }

    @Override
    protected void bindCell(final Row aRow, final int aColumnWidth, final TextView aCell, final CharSequence aValue, final String aMeasureText, final boolean aIsLeading) {
        SpannableString val = new SpannableString(emptyIfNull(aValue));
        if (aRow instanceof SymbolInfo) {
            OrderNode pos = ((SymbolInfo) aRow).getPosition();
            // The suffix form is chosen by the row position's isEnabledOption flag; the plain
            // spannable built above is then discarded.
            val = UiUtils.appendSuperscriptSuffix(emptyIfNull(aValue).toString(), pos.isEnabledOption());
        }
        super.bindCell(aRow, aColumnWidth, aCell, val, aMeasureText, aIsLeading);
    }
}
