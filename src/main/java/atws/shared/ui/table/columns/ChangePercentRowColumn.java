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
 * Portfolio column of the change of the price in percent of the position's contract, the value that ChangePercentColumn shows in the quotes;
 * "p.ch.pct" in the portfolio, "pp.ch.pct" in the partitioned portfolio.
 */
public class ChangePercentRowColumn extends RowDataHelper {
    private static final int width = AppResources.getInteger(R.integer.simple_column_width_percent);

    public ChangePercentRowColumn(String id, int width) {
        super(id, width, R.id.COLUMN_6, AppResources.getString(AppResources.StringIds.PCT_CHANGE));
    }

    @Override
    public String getDisplayText(OrderNode position) {
        return "";
    }

    @Override
    public String getDisplayText(ContractRecord contractRecord) {
        return contractRecord.getSubtitle3();
    }

    @Override
    public Integer[] getIds() {
        return new Integer[]{FieldIds.CHANGE_PERCENT};
    }

    public static TableColumn<? extends Row> create() {
        return withActionHandler(new ChangePercentRowColumn("p.ch.pct", width), SortComparator.doubleComparator);
    }

    public static TableColumn<? extends Row> createPartition() {
        return withHeaderActionHandler(new ChangePercentRowColumn("pp.ch.pct", width), SortComparator.doubleComparator);
    }
}
