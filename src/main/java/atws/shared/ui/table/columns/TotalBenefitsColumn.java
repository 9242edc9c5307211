/*
 * Defines the total-benefits column, shown in the portfolio as "p.total.bfts" and in the
 * partitioned portfolio as "pp.total.bfts". The cell text is the contract's TOTAL_BENEFITS field
 * value, read by the contract overload when RowDataHelper.getCellText finds no text on the
 * position. Both forms sort with the numeric comparator.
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
 * Portfolio column of the total benefits of the position's contract;
 * "p.total.bfts" in the portfolio, "pp.total.bfts" in the partitioned portfolio.
 */
public class TotalBenefitsColumn extends RowDataHelper {
    private static final int width = AppResources.getInteger(R.integer.simple_column_width_percent);

    public TotalBenefitsColumn(String id, int width) {
        super(id, width, R.id.COLUMN_6, AppResources.getString(R.string.TOTAL_BENEFITS));
    }

    @Override
    public String getDisplayText(OrderNode position) {
        // Always "", which makes getCellText fall back to the contract; with no contract the cell
        // is blank.
        return "";
    }

    @Override
    public String getDisplayText(ContractRecord contractRecord) {
        return contractRecord.getFieldValue(FieldIds.TOTAL_BENEFITS);
    }

    @Override
    public Integer[] getIds() {
        // Requested through getFieldIds and read back by the contract overload, so the two must
        // name the same field.
        return new Integer[]{FieldIds.TOTAL_BENEFITS};
    }

    public static TableColumn<? extends Row> create() {
        return withActionHandler(new TotalBenefitsColumn("p.total.bfts", width), SortComparator.doubleComparator);
    }

    public static TableColumn<? extends Row> createPartition() {
        return withHeaderActionHandler(new TotalBenefitsColumn("pp.total.bfts", width), SortComparator.doubleComparator);
    }
}
