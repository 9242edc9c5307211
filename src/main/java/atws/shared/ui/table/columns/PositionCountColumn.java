/*
 * Provides the position column for the plain and the partitioned portfolio. Its cells take the
 * contract's getPosition text, which RowDataHelper.getCellText reaches once this class's position
 * overload has returned nothing. The data request covers only the POSITION field. Sorting is
 * numeric in both forms.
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
 * Portfolio column of the position of the position's contract, the value that PositionColumn shows in the quotes;
 * "p.pos" in the portfolio, "pp.pos" in the partitioned portfolio.
 */
public class PositionCountColumn extends RowDataHelper {
    private static final int width = AppResources.getInteger(R.integer.simple_column_width_percent);

    public PositionCountColumn(String id, int width) {
        super(id, width, R.id.COLUMN_6, AppResources.getString(AppResources.StringIds.POS));
    }

    @Override
    public String getDisplayText(OrderNode position) {
        // No text from the position node, so getCellText moves on to its contract, if any, and
        // turns null into "".
        return "";
    }

    @Override
    public String getDisplayText(ContractRecord contractRecord) {
        return contractRecord.getPosition();
    }

    @Override
    public Integer[] getIds() {
        // Given to the table by getFieldIds so the POSITION field is requested for this column.
        return new Integer[]{FieldIds.POSITION};
    }

    public static TableColumn<? extends Row> create() {
        return withActionHandler(new PositionCountColumn("p.pos", width), SortComparator.doubleComparator);
    }

    public static TableColumn<? extends Row> createPartition() {
        return withHeaderActionHandler(new PositionCountColumn("pp.pos", width), SortComparator.doubleComparator);
    }
}
