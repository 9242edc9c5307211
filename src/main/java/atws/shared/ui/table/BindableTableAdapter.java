/*
 * Backs a table with rows that come from a PausableTableModel while the adapter is bound as that
 * model's listener, and from a private snapshot list while it is not. bind makes this adapter the
 * model's listener. unbind first copies the model's current rows into the snapshot, so the table
 * keeps showing the last data, and then detaches. As a TableHolder the adapter receives the
 * model's callbacks and turns them into adapter notifications, scroll requests and expansion
 * updates, posting to the UI thread where views are touched. Sort-column lookups pick the last
 * column that offers several labels.
 */
package atws.shared.ui.table;

import android.app.Activity;
import android.widget.TextView;

import app.table.Row;
import app.table.RowList;
import atws.activity.base.ActivityHost;
import atws.shared.localization.AppResources.ColorIds;
import atws.shared.util.UiUtils;
import app.core.AppLog;

import java.util.List;

/**
 * Table adapter that reads rows from a PausableTableModel while bound, and from its own
 * snapshot list while unbound.
 */
public class BindableTableAdapter<RowType extends Row> extends BaseTableAdapter<RowType> implements TableHolder<RowType> {

    private final Scroller scroller;
    private final PausableTableModel helper;
    /**
     * Set by bind and cleared by unbind; on its own it does not make the adapter active.
     */
    private boolean bound;

    // Rows shown while the helper is not bound; unbind() fills it with the helper's last rows.
    private RowList unboundRows = new RowList();
    private TextView textView;

    public BindableTableAdapter(Activity activity, PausableTableModel helper, int layoutId, boolean isBackground,
            ColumnLayout<RowType> colLayout) {
        super(activity, layoutId, isBackground, colLayout);
        // Scrolling is only forwarded when the activity itself implements Scroller; otherwise
        // the NO_OP marker turns scrollTo into nothing.
        scroller = (activity instanceof Scroller) ? (Scroller) activity : Scroller.NO_OP;
        // Without a given model, createHelper builds one that reports to this adapter; this runs
        // inside the constructor, before the header is first updated.
        this.helper = helper == null ? createHelper(this) : helper;
        updateHeader();
    }

    public BindableTableAdapter(ActivityHost activity, PausableTableModel helper, int layoutId, boolean isBackground,
            ColumnLayout<RowType> colLayout) {
        super(activity, layoutId, isBackground, colLayout);
        scroller = (activity instanceof Scroller) ? (Scroller) activity : Scroller.NO_OP;
        this.helper = helper == null ? createHelper(this) : helper;
        updateHeader();
    }

    protected PausableTableModel getHelper() {
        return helper;
    }

    /** True for a table shown inside a section of another screen. */
    public boolean isEmbedded() {
        return false;
    }

    /** True for a table that shows its header. */
    public boolean isHeaderVisible() {
        return false;
    }

    public boolean isActive() {
        // Both checks are needed, because the model may have been handed to another listener since
        // this adapter was bound.
        return bound && helper.getListener() == this;
    }

    /**
     * Takes rows from the helper when active, otherwise the unbound rows.
     */
    public RowList getRows2() {
        return isActive() ? helper.getRows() : unboundRows;
    }

    @Override
    protected List<RowType> fetchRows() {
        return getRows2();
    }

    public BindableTableAdapter(Activity activity, PausableTableModel helper, int layoutId,
            TableColumn... columns) {
        this(activity, helper, layoutId, false, columns);
    }

    public BindableTableAdapter(Activity activity, PausableTableModel helper, int layoutId,
            boolean isBackground, TableColumn... columns) {
        this(activity, helper, layoutId, isBackground, new ColumnLayout(ColumnLayout.toList(columns)));
    }

    protected PausableTableModel createHelper(BindableTableAdapter adapter) {
        return new PausableTableModel(adapter);
    }

    @Override
    protected void onBeforeNotify() {
        if (this.textView != null) {
            // Keeps the header text in step with the model right before every notification.
            textView.setText(helper.getHeader());
        }
    }

    @Override
    public void onDataReset() {
        if (this.textView != null) {
            TextView headerTextView = this.textView;
            headerTextView.setTextColor(UiUtils.getThemeColorForView(headerTextView, ColorIds.primary_text));
        }
    }

    @Override
    public void onRowChanged(Row item) {
        // Unchecked cast: the model is expected to deliver rows of this adapter's row type.
        super.notifyRowChanged((RowType) item);
    }

    @Override
    public void unbind() {
        // When the adapter is already inactive this returns the snapshot itself, so the copy is
        // skipped and the list is not cleared into itself.
        RowList rows = getRows2();
        if (rows != unboundRows) {
            unboundRows.clear();
            unboundRows.addRows(rows);
        }
        bound = false;
        // Detaches only if the model still points here, so unbinding a stale adapter never removes
        // a newer listener.
        if (helper.getListener() == this) {
            helper.setListener((TableHolder) null);
        }
        AppLog.logWithFlag("Table model unbind done", true);
    }

    @Override
    public void onSortChanged(ChartCellData cellData) {
        applyColumns(cellData);
    }

    @Override
    public void applyColumns(ChartCellData cellData) {
        if (RowExpandController.isValid(expandLogic)) {
            expandLogic.applyExpanderData(cellData, getRows2(), new TableHost.ActivityTableHost(getActivity()));
        }
    }

    @Override
    public void onRowsChanged(int[] changed) {
        // The changed indexes are not used and every row is refreshed, which is why addRowAt and
        // onRowsInserted can pass any array.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyRowsChanged();
            }
        });
    }

    @Override
    public void addRowAt(int index) {
        onRowsChanged(new int[]{index});
    }

    @Override
    public void onRowsInserted() {
        onRowsChanged(new int[0]);
    }

    @Override
    public boolean isRowVisible(int row) {
        // Visible here only means the index is within the current rows; for example, with 5 rows
        // the indexes 0 to 4 are visible and 5 is not.
        return row >= 0 && row < getRows2().size();
    }

    @Override
    public boolean canExpandRow(int position) {
        return canExpand(position);
    }

    @Override
    public void runPaused(boolean rebuild, int scrollPos, Runnable refreshTask) {
        // The rebuild flag and scroll position go straight to runWhenLaidOut, whose default hook
        // ignores them.
        runWhenLaidOut(rebuild, scrollPos, refreshTask);
    }

    @Override
    public void onModelChanged() {
        onDataChanged();
    }

    /** Sorting collapses the expanded rows, whose positions would no longer match. */
    @Override
    public void sortRows() {
        onDataChanged();
    }

    @Override
    public void applyExpansionFilter(String token) {
        if (RowExpandController.isValid(expandLogic)) {
            expandLogic.refreshRow(token, getRows2());
        }
    }

    @Override
    public void bind() {
        // The flag is set before the listener, so callbacks triggered by onListenerBound already
        // see the adapter as active.
        bound = true;
        helper.setListener(this);
        helper.onListenerBound();
        AppLog.logWithFlag("Table model bind done", true);
    }

    /**
     * Ensures all notifyDataSetInvalidated() calls happens on UI thread.
     */
    @Override
    public void notifyDataSetInvalidated() {
        UiUtils.checkUiThread();
        super.notifyDataSetInvalidated();
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
        // The view must not be null, and it is shown the model's current header at once.
        this.textView.setText(helper.getHeader());
    }

    @Override
    public void scrollTo(final int rowNum) {
        // With the NO_OP scroller nothing is posted at all.
        if (scroller == Scroller.NO_OP) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scroller.scrollTo(rowNum);
            }
        });
    }

    @Override
    public void runWhenLaidOut(final boolean firstLayout, final int pos, final Runnable runnable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onRunWhenLaidOut(firstLayout, pos, runnable);
            }
        });
    }

    /**
     * Hook for subclasses that always runs on the UI thread; the default does nothing, so the
     * given runnable is not run.
     */
    protected void onRunWhenLaidOut(boolean firstLayout, int pos, Runnable runnable) {
        // no-op
    }

    public int getSortColumnIndex() {
        // The last column with several labels wins; with none, the index stays 0 here and the key
        // below stays null.
        int index = 0;
        for (TableColumn column : getColumns()) {
            if (column.hasMultipleLabels()) {
                index = column.getSelectedIndex();
            }
        }

        return index;
    }

    public String getSortColumnKey() {
        String key = null;
        for (TableColumn column : getColumns()) {
            if (column.hasMultipleLabels()) {
                key = column.getSelectedLabel();
            }
        }

        return key;
    }

    public void setSortColumnKey(String key) {
        TableColumn target = null;
        for (TableColumn column : getColumns()) {
            // Only the last column with several labels is changed, and the header is refreshed
            // only then.
            if (column.hasMultipleLabels()) {
                target = column;
            }
        }
        if (target != null) {
            target.selectLabel(key);
            updateHeader();
        }
    }

    public boolean reloadRows() {
        // By default this reports that no reload took place.
        return false;
    }

    /**
     * Reloads rows into the table adapter.
     */
    public void resetRows() {
        setRows(getRows2());
    }

    public Row getSelectedRow2() {
        return selectRow(getRows2());
    }

    @Override
    public void onDataChanged() {
        // Expanded rows are collapsed only when a valid expand controller exists, and always on
        // the UI thread because this changes views.
        if (RowExpandController.isValid(expandLogic)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    expandLogic.collapseAll(getRows2());
                }
            });
        }
    }
}
