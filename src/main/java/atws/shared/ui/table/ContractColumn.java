package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import app.table.OrderRow;
import app.table.Row;
import atws.shared.localization.AppResources;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.localization.AppResources.ViewIds;

/**
 * Column of the contract of an order row, in the cell of the instrument column; the rows sort by the contract's
 * text.
 */
public class ContractColumn extends TableColumn<Row> {

    public ContractColumn(String key, int widthWeight) {
        super(key, widthWeight, Gravity.LEFT, ViewIds.COLUMN_0, AppResources.getString(StringIds.INSTRUMENT));
    }

    @Override
    public Object getCellData(Row row) {
        return row instanceof OrderRow ? ((OrderRow) row).formatText(false) : null;
    }

    @Override
    public CellViewHolder createHolder(View view) {
        return new ContractViewHolder(view);
    }

    /** The cell of the contract: its symbol and exchange. */
    public static class ContractViewHolder extends TableColumns.InstrumentCell {
        public ContractViewHolder(View view) {
            super(view);
        }
    }
}
