/*
 * Supplies the option-activity column of both portfolio tables. Each cell holds the contract's
 * OPTION_ACTIVITY field value, fetched by RowDataHelper.getCellText after this class's position
 * overload comes back empty. The factories differ only in id prefix ("p." or "pp.") and in the
 * action wrapper. Both sort with SortComparator.doubleComparator.
 */
package atws.shared.ui.table.columns;

import app.control.ContractRecord;
import app.fix.OrderNode;
import app.table.Row;
import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.sorting.SortComparator;
import fields.FieldIds;

/**
 * Portfolio column of the option activity of the position's contract;
 * "p.opt.act" in the portfolio, "pp.opt.act" in the partitioned portfolio.
 */
public class OptionActivityColumn extends RowDataHelper {
    private static final int width = AppResources.getInteger(R.integer.simple_column_width_percent);

    public OptionActivityColumn(String id, int width) {
        super(id, width, R.id.COLUMN_6, AppResources.getString(R.string.OPTION_ACTIVITY));
    }

    @Override
    public String getDisplayText(OrderNode position) {
        // Left empty so the contract overload decides the text; without a contract the cell shows
        // "".
        return "";
    }

    @Override
    public String getDisplayText(ContractRecord contractRecord) {
        return contractRecord.getFieldValue(FieldIds.OPTION_ACTIVITY);
    }

    @Override
    public Integer[] getIds() {
        // The one field this column asks for through getFieldIds, the same one it displays.
        return new Integer[]{FieldIds.OPTION_ACTIVITY};
    }

    public static TableColumn<? extends Row> create() {
        return withActionHandler(new OptionActivityColumn("p.opt.act", width), SortComparator.doubleComparator);
    }

    public static TableColumn<? extends Row> createPartition() {
        return withHeaderActionHandler(new OptionActivityColumn("pp.opt.act", width), SortComparator.doubleComparator);
    }
}
