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
 * Portfolio column of the ask price of the position's contract, the value that the quote header shows as the ask;
 * "p.ask" in the portfolio, "pp.ask" in the partitioned portfolio.
 */
public class AskPriceColumn extends RowDataHelper {
    private static final int width = AppResources.getInteger(R.integer.simple_column_width_percent);

    public AskPriceColumn(String id, int width) {
        super(id, width, R.id.COLUMN_6, AppResources.getString(AppResources.StringIds.ASK));
    }

    @Override
    public String getDisplayText(OrderNode position) {
        return "";
    }

    @Override
    public String getDisplayText(ContractRecord contractRecord) {
        return contractRecord.getCaption();
    }

    @Override
    public Integer[] getIds() {
        return new Integer[]{FieldIds.ASK};
    }

    public static TableColumn<? extends Row> create() {
        return withActionHandler(new AskPriceColumn("p.ask", width), SortComparator.doubleComparator);
    }

    public static TableColumn<? extends Row> createPartition() {
        return withHeaderActionHandler(new AskPriceColumn("pp.ask", width), SortComparator.doubleComparator);
    }
}
