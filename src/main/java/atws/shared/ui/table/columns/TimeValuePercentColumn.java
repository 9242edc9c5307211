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
 * Portfolio column of the time value in percent of the position's contract, the value that TimeValuePctColumn shows in the quotes;
 * "p.time.val.pct" in the portfolio, "pp.time.val.pct" in the partitioned portfolio.
 */
public class TimeValuePercentColumn extends RowDataHelper {
    private static final int width = AppResources.getInteger(R.integer.simple_column_width_percent);

    public TimeValuePercentColumn(String id, int width) {
        super(id, width, R.id.COLUMN_6, AppResources.getString(AppResources.StringIds.TIME_VALUE_PCT));
    }

    @Override
    public String getDisplayText(OrderNode position) {
        return "";
    }

    @Override
    public String getDisplayText(ContractRecord contractRecord) {
        return contractRecord.getDetail();
    }

    @Override
    public Integer[] getIds() {
        return new Integer[]{FieldIds.TIME_VALUE_PCT};
    }

    public static TableColumn<? extends Row> create() {
        return withActionHandler(new TimeValuePercentColumn("p.time.val.pct", width), SortComparator.doubleComparator);
    }

    public static TableColumn<? extends Row> createPartition() {
        return withHeaderActionHandler(new TimeValuePercentColumn("pp.time.val.pct", width), SortComparator.doubleComparator);
    }
}
