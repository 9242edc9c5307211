/*
 * Defines a right-aligned column keyed "q.avg.price" that asks for the average-price field and
 * shows each ContractRecord's daily P&L text. Its single factory attaches a row action handler and
 * numeric sorting. The holder sets the row's content description when it reads the value, and
 * after binding it applies pips decoration to the text view.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import app.control.BaseItem;
import app.control.ContractRecord;
import fields.FieldIds;
import app.table.Row;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.sorting.SortComparator;
import atws.shared.util.UiUtils;

public class AvgPriceColumn extends BaseDataColumn {
    @Override
    public String getLabelText() {
        return AppResources.getString(StringIds.AVG_PX);
    }

    public AvgPriceColumn(int width) {
        // The long average-price name goes in the one-element array, and getLabelText gives the
        // short header.
        super("q.avg.price", width, Gravity.RIGHT, ViewIds.COLUMN_6, new String[]{AppResources.getString(StringIds.AVG_PRICE)});
    }

    public static TableColumn<? extends Row> create() {
        return withActionHandler(new AvgPriceColumn(simpleColumnWidthPercent), SortComparator.doubleComparator);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{FieldIds.AVERAGE_PRICE};
    }

    @Override
    protected String getCellText(BaseItem record) {
        // Casts without a check, so every record bound to this column must be a ContractRecord.
        return ((ContractRecord) record).getDailyPnl();
    }

    @Override
    public CellViewHolder createHolder(final View view) {
        int contentType = getContentType();
        return new ColumnTextHolder(view, contentType, getWidthWeight()) {
            @Override
            protected String getValue(BaseItem record) {
                // Reading through AvgPriceColumn.this.getCellText keeps the holder in step with
                // any subclass override.
                String avgPrice = AvgPriceColumn.this.getCellText(record);
                UiUtils.setContentDescriptionPair(view, avgPrice, "AVG_PRICE_COLUMN");
                return avgPrice;
            }

            @Override
            protected void bind(Row row, int position) {
                super.bind(row, position);
                // Runs after super.bind, so decoration is applied to the already bound text view,
                // using the row's pips source and the row's text.
                ColumnDecorations.setPips(getPipsSource(row), getTextView(), getText(row));
            }
        };
    }
}
