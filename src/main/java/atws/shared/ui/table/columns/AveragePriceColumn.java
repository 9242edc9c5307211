/*
 * Sets up the average-price column for the portfolio tables. The two static factories each wrap a
 * new instance with a sort handler that uses SortComparator.doubleComparator. For each row,
 * RowDataHelper.getCellText first asks the position overload for text. When AppLog.isEmpty accepts
 * that text and the position has a contract, it asks the contract overload instead.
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
 * Portfolio column of the average price of the position's contract, the value that AvgPriceColumn shows in the quotes;
 * "p.avg.price" in the portfolio, "pp.avg.price" in the partitioned portfolio.
 */
public class AveragePriceColumn extends RowDataHelper {
    /**
     * Read from resources once, when the class loads; the factories pass it to the constructor,
     * whose own width parameter hides this field.
     */
    private static final int width = AppResources.getInteger(R.integer.simple_column_width_percent);

    public AveragePriceColumn(String id, int width) {
        super(id, width, R.id.COLUMN_6, AppResources.getString(AppResources.StringIds.AVG_PRICE));
    }

    @Override
    public String getDisplayText(OrderNode position) {
        // Always empty, so the cell's text comes from the contract overload whenever the position
        // has a contract.
        return "";
    }

    @Override
    public String getDisplayText(ContractRecord contractRecord) {
        return contractRecord.getDailyPnl();
    }

    @Override
    public Integer[] getIds() {
        // Reaches the table through getFieldIds as the single market data field this column asks
        // for.
        return new Integer[]{FieldIds.AVERAGE_PRICE};
    }

    public static TableColumn<? extends Row> create() {
        return withActionHandler(new AveragePriceColumn("p.avg.price", width), SortComparator.doubleComparator);
    }

    public static TableColumn<? extends Row> createPartition() {
        return withHeaderActionHandler(new AveragePriceColumn("pp.avg.price", width), SortComparator.doubleComparator);
    }
}
