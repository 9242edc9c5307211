/*
 * A text holder for underlying-contract values. It yields an empty string for any record that is
 * not a ContractRecord, including null, and otherwise defers to getUnderlyingValue.
 * Integer.MAX_VALUE from getFixedWidth means no fixed width. In that case the column width is
 * measured from the row's text, and the cell width comes from the base class.
 */
package atws.shared.ui.table;

import android.view.View;

import app.control.BaseItem;
import app.control.ContractRecord;
import app.table.Row;
import atws.shared.connection.Providers;

abstract class UnderlyingTextCell extends ColumnTextHolder {
    UnderlyingTextCell(View view, int columnId, int width) {
        super(view, columnId, width);
    }

    @Override
    protected String getValue(BaseItem record) {
        // instanceof is false for null, so a null record also yields "".
        return record instanceof ContractRecord == false ? "" : getUnderlyingValue((ContractRecord) record);
    }

    @Override
    protected int getColumnWidth(Row row) {
        int fixedWidth = getFixedWidth(row);
        // Example: a fixed width of 80 is returned for both widths; with MAX_VALUE the helper
        // provider measures the text in this holder's context.
        return fixedWidth == Integer.MAX_VALUE ? Providers.getHelperProvider().measureWidth(getText(row), getContext()) : fixedWidth;
    }

    @Override
    protected int getCellWidth(Row row, int columnWidth) {
        int fixedWidth = getFixedWidth(row);
        return fixedWidth == Integer.MAX_VALUE ? super.getCellWidth(row, columnWidth) : fixedWidth;
    }

    protected abstract String getUnderlyingValue(ContractRecord item);
}
