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
 * Portfolio column of the bid price of the position's contract, the value that BidColumn shows in the quotes;
 * "p.bid" in the portfolio, "pp.bid" in the partitioned portfolio.
 */
public class BidPriceColumn extends RowDataHelper {
    private static final int width = AppResources.getInteger(R.integer.simple_column_width_percent);

    public BidPriceColumn(String id, int width) {
        super(id, width, R.id.COLUMN_6, AppResources.getString(AppResources.StringIds.BID));
    }

    @Override
    public String getDisplayText(OrderNode position) {
        return "";
    }

    @Override
    public String getDisplayText(ContractRecord contractRecord) {
        return contractRecord.getFooter2();
    }

    @Override
    public Integer[] getIds() {
        return new Integer[]{FieldIds.BID};
    }

    public static TableColumn<? extends Row> create() {
        return withActionHandler(new BidPriceColumn("p.bid", width), SortComparator.doubleComparator);
    }

    public static TableColumn<? extends Row> createPartition() {
        return withHeaderActionHandler(new BidPriceColumn("pp.bid", width), SortComparator.doubleComparator);
    }
}
