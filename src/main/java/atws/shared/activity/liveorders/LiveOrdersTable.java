/*
 * Binds live order rows to a table whose header sorting understands columns with several sort
 * fields. The nested sorting model advances such a column's sort field on header clicks, blocks
 * unsorting while a field is active, and sorts a copy of the rows through a tree-aware comparator.
 * Column sorts are saved on each sort and restored before each table refresh.
 */
package atws.shared.activity.liveorders;

import android.content.Context;

import atws.activity.base.ActivityHost;
import atws.shared.R;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.ui.table.BindableTableAdapter;
import atws.shared.ui.table.PausableTableModel;
import atws.shared.ui.table.Sortable;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.sorting.SortingModel;
import atws.shared.ui.table.sorting.TreeRowComparator;
import app.core.OrderSummary;
import app.table.Row;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LiveOrdersTable extends BindableTableAdapter<LiveOrderRow> {

    /**
     * Returns the adapter's helper cast to LiveOrdersModel; a helper of any other type makes the
     * cast throw.
     */
    public LiveOrdersModel getModel() {
        return (LiveOrdersModel) getHelper();
    }

    public LiveOrdersTable(final ActivityHost host, final LiveOrdersModel model) {
        super(host, model, R.layout.live_orders_row_adv_new, false, BaseLayoutManager.ordersLayout());
    }

    @Override
    public void refreshTable() {
        // The saved sort is restored first, so both the row change and the base refresh run with
        // it.
        restoreSorting(null);
        applyRowsChange();
        super.refreshTable();
    }

    @Override
    public void notifyRowsChanged() {
        // Rows are reloaded before listeners are notified, so they see the fresh list.
        loadRows();
        super.notifyRowsChanged();
    }

    /**
     * Saves the applied column sorting.
     */
    @Override
    public boolean onColumnSorted(final TableColumn<LiveOrderRow> col, final Boolean ascending, final boolean bundle) {
        super.onColumnSorted(col, ascending, bundle);
        // Persists the column's display key and direction so refreshTable can restore them; the
        // result is always true.
        saveSorting(null, col.getDisplayKey(), ascending);
        return true;
    }

    @Override
    protected SortingModel<LiveOrderRow> createHeaderFactory(Context context) {
        return new SortedLiveOrdersModel(context, this);
    }

    @Override
    protected PausableTableModel createHelper(BindableTableAdapter adapter) {
        return null;
    }

    /**
     * sortedByFill is null when the base unsort rule applies and FALSE while a multi-field column
     * has an active sort field.
     */
    private static class SortedLiveOrdersModel extends SortingModel<LiveOrderRow> {
        private Boolean sortedByFill;

        private SortedLiveOrdersModel(Context context, BaseTableAdapter<LiveOrderRow> adapter) {
            super(context, adapter);
        }

        @Override
        protected boolean allowsUnsort() {
            return sortedByFill != null ? sortedByFill : super.allowsUnsort();
        }

        @Override
        public void toggleSort(TableColumn<LiveOrderRow> col) {
            // Case by case: the same multi-field column clicked while the direction is -1 advances
            // its sort field; a different multi-field column advances its own field, e.g. NONE to
            // FILL for the fill column; a plain or null column clears the override and resets the
            // previous multi-field column's field. The base toggle then runs in every case.
            TableColumn prevSortCol = getSortColumn();
            if (col != null && col instanceof Sortable && ((Sortable)col).isSortable2()) {
                Sortable sortableCol = (Sortable) col;
                if (prevSortCol == col) {
                    if (getDirection() == -1) {
                        //next sort field
                        sortableCol.cycleSortField();
                        // Unsorting is disallowed while a sort field is active
                        sortedByFill = !sortableCol.saveIndex() ? Boolean.FALSE : null;
                    }
                } else {
                    // next sort field
                    sortableCol.cycleSortField();
                }
            } else {
                sortedByFill = null;
                if (prevSortCol != null && prevSortCol instanceof Sortable && ((Sortable) prevSortCol).isSortable2()) {
                    ((Sortable) prevSortCol).resetSort();
                }
            }
            super.toggleSort(col);
        }

        @Override
        public List<LiveOrderRow> sortRows(final List<LiveOrderRow> rows) {
            // The copy is sorted and returned; the comparator indexes the caller's list, which stays
            // as it was.
            final ArrayList<LiveOrderRow> res = new ArrayList<>(rows);
            Collections.sort(res, new TreeRowComparator(rows) {
                @Override
                public int compareRows(Row row1, Row row2) {
                    final SortedLiveOrdersModel model = SortedLiveOrdersModel.this;
                    // When no column is sorted, rows keep the comparator's own tree order.
                    return model.isSorted() ? model.compareRowsWithSort(model.getDirection(), (LiveOrderRow) row1, (LiveOrderRow) row2) : super.compareRows(row1, row2);
                }
            });
            return res;
        }
    }
}
