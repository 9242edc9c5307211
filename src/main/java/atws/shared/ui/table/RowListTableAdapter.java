/*
 * Keeps a table's rows in its own list and serves them to BaseTableAdapter through fetchRows and
 * position lookups. The constructors reduce an activity, an activity host or a table host to one
 * TableHost before calling the base class. Notifying row changes or refreshing the table sets the
 * pending flag. getColumnIds collects the field ids of SecondFactorType columns.
 */
package atws.shared.ui.table;

import android.app.Activity;
import app.table.Row;
import atws.activity.base.ActivityHost;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")
public abstract class RowListTableAdapter<RowType extends Row> extends BaseTableAdapter<RowType> {

    /**
     * Created once and never replaced, so getRows3 and fetchRows hand out the live list.
     */
    private final ArrayList<RowType> rows2 = new ArrayList<RowType>(12);
    private boolean pending = true;

    public ArrayList<RowType> getRows3() {
        return rows2;
    }

    /** True once the rows were notified or refreshed, so a reload sorts them again. */
    protected boolean isPending() {
        return pending;
    }

    /**
     * Moves one element so it lands before the element that was at index to; for example, from 1
     * to 4 in [a,b,c,d,e] removes b and inserts it at 3, giving [a,c,d,b,e]. Equal indexes do
     * nothing.
     */
    public static void moveItem(ArrayList list, int from, int to) {
        if (from == to) {
            return;
        }

        // calculate target index (if moving down then inject at index one earlier)
        int index = from < to ? to - 1 : to;
        list.add(index, list.remove(from));
    }

    @Override
    protected RowExpandController<RowType, ?, ?> getExpandLogic() {
        return expandLogic;
    }

    public RowType isInViewPort(int pos) {
        // Returns the row at the position and, like ArrayList.get, throws for an index outside the
        // list.
        return rows2.get(pos);
    }

    /** The row at the position of the list. */
    public RowType getRow(int pos) {
        return rows2.get(pos);
    }

    public RowType getRowAt(int pos) {
        return getRow(pos);
    }

    @Override
    public List<RowType> fetchRows() {
        return rows2;
    }

    /**
     * Ensures all notifyDataSetInvalidated() calls happens on UI thread.
     */
    @Override
    public void notifyDataSetInvalidated() {
        UiUtils.checkUiThread();
        super.notifyDataSetInvalidated();
    }

    public List<Integer> getColumnIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (@SuppressWarnings("unchecked") TableColumn<RowType> column : getColumns()) {
            if (column instanceof SecondFactorType) {
                SecondFactorType sfc = (SecondFactorType) column;
                for (Integer lsId : sfc.getColumnIds()) {
                    int val = lsId;
                    // Integer.MAX_VALUE in a column's ids is skipped, so it never reaches the
                    // returned list.
                    if (val != Integer.MAX_VALUE) {
                        ids.add(val);
                    }
                }
            }
        }
        return ids;
    }

    public RowListTableAdapter(Activity activity, int layoutId, TableColumn... columns) {
        this(activity, layoutId, new ColumnLayout(ColumnLayout.toList(columns)));
    }

    public RowListTableAdapter(Activity activity, int layoutId, ColumnLayout colLayout) {
        this(new TableHost.ActivityTableHost(activity), layoutId, colLayout);
    }

    public RowListTableAdapter(ActivityHost host, int layoutId, ColumnLayout colLayout) {
        this(new TableHost.ActivityHostTableHost(host), layoutId, colLayout);
    }

    public RowListTableAdapter(TableHost tableHost, int layoutId, ColumnLayout colLayout) {
        super(tableHost, layoutId, false, colLayout);
    }

    @Override
    public void notifyRowsChanged() {
        // The flag is set before the base notification, so any code that notification triggers
        // already sees the rows as pending.
        pending = true;
        super.notifyRowsChanged();
    }

    @Override
    public void refreshTable() {
        // Same order as in notifyRowsChanged: the flag is set before the base refresh runs.
        pending = true;
        super.refreshTable();
    }
}
