/*
 * Shows a live order's fill and quantity text as one right-aligned column that can sort on one of
 * two numeric values. Each click cycle moves the per-instance sort field through the shared order
 * FILL, QTY, NONE. getCellData then yields the matching value as a Double for the double
 * comparator, or null when no field is active.
 */
package atws.shared.activity.liveorders;

import android.view.Gravity;

import app.color.Color2;
import app.table.Row;
import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.Sortable;
import atws.shared.ui.table.sorting.SortComparator;
import app.core.AppLog;
import app.order.ContractSummary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrdersFillQtyColumn extends OrderTextColumn implements Sortable {

    protected static final int fillColumnWeight = AppResources.getInteger(R.integer.orders_fill_column_weight);
    private static final int fillColor = Color2.rgb(30, 255, 0);
    private static final int qtyColor = Color2.rgb(252, 130, 0);

    public OrdersFillQtyColumn() {
        super("o.qt", fillColumnWeight, Gravity.RIGHT, AppResources.getString(R.string.FILL_QUANTITY));
        // Cell data is a Double, so sorting uses the double comparator.
        this.setActionHandler(SortComparator.doubleComparator);
    }

    public Integer[] getDefaultSizes() {
        return new Integer[0];
    }

    @Override
    public String getLabelText() {
        return AppResources.getString(R.string.FILL_QTY);
    }

    /**
     * Cycle order, shared by all instances; NONE is last, so a full cycle returns to the unsorted
     * position.
     */
    private static final List<FillQtySortField> sortFields = new ArrayList<>(Arrays.asList(FillQtySortField.FILL, FillQtySortField.QTY, FillQtySortField.NONE));

    private FillQtySortField sortField = FillQtySortField.NONE;

    @Override
    public boolean saveIndex() {
        // True when no field is active; the table's sorting model then lets the base unsort rule
        // apply.
        return sortField == null || sortField == FillQtySortField.NONE;
    }

    @Override
    public void cycleSortField() {
        // Worked cycle: NONE at index 2 wraps to 0 giving FILL, FILL gives QTY, QTY gives NONE; a
        // null field has index -1 and also gives FILL.
        int idx = sortFields.indexOf(sortField);
        idx++;
        if (idx >= sortFields.size()) {
            idx = 0;
        }
        sortField = sortFields.get(idx);
    }

    @Override
    public void resetSort() {
        sortField = FillQtySortField.NONE;
    }

    /**
     * @return value of the current sort field, or null when not sorted by a field
     */
    @Override
    public Object getCellData(Row r) {
        final ContractSummary c = ((LiveOrderRow) r).getData();
        if (c == null) {
            return null;
        }
        if (sortField == FillQtySortField.FILL) {
            return c.getStrikeNumber() != null ? Double.valueOf(c.getStrikeNumber().doubleValue()) : null;
        } else if (sortField == FillQtySortField.QTY){
            return c.getMultiple() != null ? Double.valueOf(c.getMultiple().doubleValue()) : null;
        }
        return null;
    }

    @Override
    protected String getOrderText(final LiveOrderRow row) {
        // Example: a Filled order with strike number 5 shows "5"; any other order shows "5/10",
        // with an empty side for a null value, as in "/10".
        ContractSummary c = row.getData();
        // Filled orders show only the filled quantity
        if (AppLog.isEqual("Filled", c.getDisplayCode())) {
            return c.getStrikeNumber() != null ? String.valueOf(c.getStrikeNumber()) : "";
        } else {
            return (c.getStrikeNumber() != null ? String.valueOf(c.getStrikeNumber()) : "") + "/" +
                    (c.getMultiple() != null ? String.valueOf(c.getMultiple()) : "");
        }
    }

    @Override
    public String toString() {
        return "OrdersFillQtyColumn [" +
                "sort field=" + sortField +
                "]";
    }

    @Override
    public boolean isSortable2() {
        // Always true, so the table's sorting model always treats this column as multi-field.
        return true;
    }

    /** NONE is the original sort position and sort fields correspond to filled quantity and order quantity */
    public enum FillQtySortField {
        NONE, QTY, FILL
    }
}
