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
 * Portfolio column of the change of the price of the position's contract, the value that ChangePriceColumn shows in the quotes;
 * "p.ch" in the portfolio, "pp.ch" in the partitioned portfolio.
 */
public class ChangeColumn extends RowDataHelper {
    private static final int width = AppResources.getInteger(R.integer.simple_column_width_percent);

    public ChangeColumn(String id, int width) {
        super(id, width, R.id.COLUMN_6, AppResources.getString(AppResources.StringIds.CHANGE_PRICE));
    }

    @Override
    public String getDisplayText(OrderNode position) {
        return "";
    }

    @Override
    public String getDisplayText(ContractRecord contractRecord) {
        return contractRecord.getTitle();
    }

    @Override
    public Integer[] getIds() {
        return new Integer[]{FieldIds.CHANGE_PRICE};
    }

    public static TableColumn<? extends Row> create() {
        return withActionHandler(new ChangeColumn("p.ch", width), SortComparator.doubleComparator);
    }

    public static TableColumn<? extends Row> createPartition() {
        return withHeaderActionHandler(new ChangeColumn("pp.ch", width), SortComparator.doubleComparator);
    }
}
