/*
 * Builds the daily P&L column for the plain and the partitioned portfolio, differing only in id
 * prefix and in the action wrapper applied. The text reaches the cell by the path RowDataHelper
 * sets up. The cell holder calls getCellText, which tries this position overload and then the
 * contract's getDailyPnl. The color comes from the row's quote state.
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
 * Portfolio column of the daily P&amp;L of the position's contract;
 * "p.daily.pnl" in the portfolio, "pp.daily.pnl" in the partitioned portfolio.
 */
public class DailyPnlColumn extends RowDataHelper {
    private static final int width = AppResources.getInteger(R.integer.simple_column_width_percent);

    public DailyPnlColumn(String id, int width) {
        super(id, width, R.id.COLUMN_6, AppResources.getString(R.string.DAILY_P_L_HEADER));
    }

    @Override
    public String getDisplayText(OrderNode position) {
        // Empty on purpose, so getCellText always falls back to the contract's value when a
        // contract is present.
        return "";
    }

    @Override
    public String getDisplayText(ContractRecord contractRecord) {
        return contractRecord.getDailyPnl();
    }

    @Override
    public Integer[] getIds() {
        // Handed out through getFieldIds; the table subscribes to DAILY_PNL for this column.
        return new Integer[]{FieldIds.DAILY_PNL};
    }

    public static TableColumn<? extends Row> create() {
        return withActionHandler(new DailyPnlColumn("p.daily.pnl", width), SortComparator.doubleComparator);
    }

    public static TableColumn<? extends Row> createPartition() {
        return withHeaderActionHandler(new DailyPnlColumn("pp.daily.pnl", width), SortComparator.doubleComparator);
    }
}
