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
 * Portfolio column of the calendar days to the last trading day of the position's contract, the value that CalendarDaysColumn shows in the quotes;
 * "p.cldr.days" in the portfolio, "pp.cldr.days" in the partitioned portfolio.
 */
public class DaysToExpiryColumn extends RowDataHelper {
    private static final int width = AppResources.getInteger(R.integer.simple_column_width_percent);

    public DaysToExpiryColumn(String id, int width) {
        super(id, width, R.id.COLUMN_6, AppResources.getString(AppResources.StringIds.CALENDAR_DAYS_TO_LTD_SHORT));
    }

    @Override
    public String getDisplayText(OrderNode position) {
        return "";
    }

    @Override
    public String getDisplayText(ContractRecord contractRecord) {
        return contractRecord.getDataLabel();
    }

    @Override
    public Integer[] getIds() {
        return new Integer[]{FieldIds.CALENDAR_DAYS_TO_LTD};
    }

    public static TableColumn<? extends Row> create() {
        return withActionHandler(new DaysToExpiryColumn("p.cldr.days", width), SortComparator.doubleComparator);
    }

    public static TableColumn<? extends Row> createPartition() {
        return withHeaderActionHandler(new DaysToExpiryColumn("pp.cldr.days", width), SortComparator.doubleComparator);
    }
}
