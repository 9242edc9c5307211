/*
 * Base holder for text cells backed by a ContractRecord: subclasses supply the text for a record,
 * and non-contract rows or null text become an empty string. Sort order and value first take an
 * explicit value from the row, with Integer.MAX_VALUE meaning there is none. Without one, the sort
 * order is the helper provider's price color for the cell's value.
 */
package atws.shared.ui.table;

import android.view.View;
import app.table.Row;
import atws.shared.connection.Providers;
import app.control.BaseItem;
import app.control.ContractRecord;

abstract class TextColumnBase extends TextCellViewHolder {

    TextColumnBase(View view, int contentTypeId, int widthWeight) {
        super(view, contentTypeId, widthWeight);
    }

    @Override
    protected String getCellText(BaseItem data) {
        String text = "";
        if (data instanceof ContractRecord) {
            text = getColumnText((ContractRecord) data);
        }
        return text != null ? text : "";
    }

    protected abstract String getColumnText(ContractRecord record);

    @Override
    protected int getSortOrder(Row data) {
        int explicitOrderId = getExplicitValue(data);
        // For example, an explicit value of 5 is returned as it is, while MAX_VALUE falls through
        // to the price color.
        return explicitOrderId != Integer.MAX_VALUE ? explicitOrderId : Providers.getHelperProvider().getPriceColor(getValue(data), getContext());
    }

    @Override
    protected int getValueOrDefault(Row data, int defaultValue) {
        int explicitOrderId = getExplicitValue(data);
        return explicitOrderId != Integer.MAX_VALUE ? explicitOrderId : super.getValueOrDefault(data, defaultValue);
    }
}
