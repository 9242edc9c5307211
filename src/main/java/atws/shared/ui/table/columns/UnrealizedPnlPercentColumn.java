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
 * Portfolio column of the unrealized P&amp;L in percent of the position's contract, the value that UnrealizedPnlPercColumn shows in the quotes;
 * "p.urlzd.pnl.perc" in the portfolio, "pp.urlzd.pnl.perc" in the partitioned portfolio.
 */
public class UnrealizedPnlPercentColumn extends RowDataHelper {
    private static final int width = AppResources.getInteger(R.integer.simple_column_width_percent);

    public UnrealizedPnlPercentColumn(String id, int width) {
        super(id, width, R.id.COLUMN_6, AppResources.getString(AppResources.StringIds.UNREALIZED_P_L_PERCENT));
    }

    @Override
    public String getDisplayText(OrderNode position) {
        return "";
    }

    @Override
    public String getDisplayText(ContractRecord contractRecord) {
        return contractRecord.getFieldValue(FieldIds.UNREALIZED_PNL_PERCENT);
    }

    @Override
    public Integer[] getIds() {
        return new Integer[]{FieldIds.UNREALIZED_PNL_PERCENT};
    }

    public static TableColumn<? extends Row> create() {
        return withActionHandler(new UnrealizedPnlPercentColumn("p.urlzd.pnl.perc", width), SortComparator.doubleComparator);
    }

    public static TableColumn<? extends Row> createPartition() {
        return withHeaderActionHandler(new UnrealizedPnlPercentColumn("pp.urlzd.pnl.perc", width), SortComparator.doubleComparator);
    }
}
