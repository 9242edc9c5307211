package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import atws.shared.R;
import app.control.BaseItem;
import app.control.ContractRecord;
import app.core.AppLog;
import fields.FieldIds;
import app.table.Row;
import atws.shared.util.UiUtils;

/**
 * The buying power line of a watchlist row, shown under the position and the unrealized P&amp;L while the record
 * has a value for it.
 */
public class BuyingPowerColumn extends BaseDataColumn {
    public BuyingPowerColumn() {
        // Integer.MAX_VALUE width with an empty header, like the other lines of the row.
        super(Integer.MAX_VALUE, Gravity.CENTER_HORIZONTAL, R.id.buying_power_value_id, new String[]{""});
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{FieldIds.BUYING_POWER};
    }

    @Override
    protected String getCellText(BaseItem item) {
        return ((ContractRecord) item).getFieldValue(FieldIds.BUYING_POWER);
    }

    @Override
    public CellViewHolder createHolder(final View view) {
        return new ColumnTextHolder(view, R.id.buying_power_value_id, getWidthWeight()) {
            @Override
            protected String getValue(BaseItem item) {
                String value = BuyingPowerColumn.this.getCellText(item);
                UiUtils.setContentDescriptionPair(getTextView(), value, "BUYING_POWER");
                getTextView().setVisibility(AppLog.isNotEmpty(value) ? View.VISIBLE : View.GONE);
                return value;
            }

            @Override
            public void bind(Row row) {
                // Selected rows show no value and skip the normal bind.
                if (row.isSelected()) {
                    getTextView().setVisibility(View.GONE);
                } else {
                    super.bind(row);
                }
            }
        };
    }
}
