/*
 * Defines the cost-basis column in two forms. create gives id "p.cost.basis" wrapped by
 * withActionHandler, and createPartition gives "pp.cost.basis" wrapped by withHeaderActionHandler.
 * Both sort with the numeric comparator. The cell shows the contract's COST_BASIS field value,
 * which RowDataHelper.getCellText reaches after the position overload returns nothing.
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
 * Portfolio column of the cost basis of the position's contract;
 * "p.cost.basis" in the portfolio, "pp.cost.basis" in the partitioned portfolio.
 */
public class CostBasisColumn extends RowDataHelper {
    private static final int width = AppResources.getInteger(R.integer.simple_column_width_percent);

    public CostBasisColumn(String id, int width) {
        super(id, width, R.id.COLUMN_6, AppResources.getString(R.string.COST_BASIS));
    }

    @Override
    public String getDisplayText(OrderNode position) {
        // Returning "" sends getCellText on to the contract overload; a position without a
        // contract leaves the cell blank.
        return "";
    }

    @Override
    public String getDisplayText(ContractRecord contractRecord) {
        return contractRecord.getFieldValue(FieldIds.COST_BASIS);
    }

    @Override
    public Integer[] getIds() {
        // The same field id that the contract overload reads, so the requested field and the shown
        // text stay in step.
        return new Integer[]{FieldIds.COST_BASIS};
    }

    public static TableColumn<? extends Row> create() {
        return withActionHandler(new CostBasisColumn("p.cost.basis", width), SortComparator.doubleComparator);
    }

    public static TableColumn<? extends Row> createPartition() {
        return withHeaderActionHandler(new CostBasisColumn("pp.cost.basis", width), SortComparator.doubleComparator);
    }
}
