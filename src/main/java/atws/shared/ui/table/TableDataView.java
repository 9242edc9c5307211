/*
 * Row adapter that shows a PausableTableModel's rows and acts as its TableHolder, turning model
 * events into row notifications. bind makes it the model's listener and asks for a full refresh.
 * unbind copies the rows into a cache and detaches, so getRowList serves that copy until the next
 * bind. Scrolling, paused refreshes and collapsing of expanded rows are posted to the UI thread.
 */
package atws.shared.ui.table;

import android.widget.TextView;

import java.util.List;

import app.table.Row;
import app.table.RowList;
import app.core.AppLog;

public class TableDataView<RowType extends Row> extends BaseFixedColumnTableRowAdapter<RowType> implements TableHolder<RowType> {
    private TextView summaryView;
    private final PausableTableModel model;
    private final TableHost owner;
    private boolean bound;

    private RowList cachedRows = new RowList();

    @Override
    public void refreshExpansion() {
        applyExpansionRows(getRowList());
    }

    private final Scroller scroller;

    public TableDataView(TableHost host, PausableTableModel tableModel, int totalType, int hTotal, int vTotal, ColumnLayout<RowType> layout) {
        super(host, totalType, hTotal, vTotal, layout);
        // A host that cannot scroll gets Scroller.NO_OP, which scrollTo checks so that it posts
        // nothing.
        scroller = host instanceof Scroller ? (Scroller) host : Scroller.NO_OP;
        // With no model given, the view builds its own through createModel, which subclasses may
        // override.
        model = tableModel == null ? createModel(this) : tableModel;
        owner = host;
    }

    protected PausableTableModel getModel() {
        return model;
    }

    protected PausableTableModel createModel(TableDataView holder) {
        return new PausableTableModel(holder);
    }

    @Override
    protected void onPrepareUpdate() {
        if (summaryView != null) {
            summaryView.setText(model.getFooter());
        }
    }

    @Override
    public void unbind() {
        // keep a copy of the current rows while detached from the model
        cachedRows.clear();
        // The cache is a snapshot; changes made to the model's rows while unbound are not seen
        // until bind.
        cachedRows.appendAll(getRowList());
        bound = false;
        model.setListener(null);
        AppLog.logWithFlag("Table model unbind done", true);
    }

    @Override
    public void bind() {
        bound = true;
        // The model drops fireTableChanged while paused, so binding during a pause brings no
        // refresh until setPaused ends the pause with refresh.
        model.setListener(this);
        model.fireTableChanged();
        AppLog.logWithFlag("Table model bind done", true);
    }

    @Override
    public void applyColumns(ChartCellData cellData) {
        m_expandLogic.applyExpanderData(cellData, getSortedRows(), owner);
    }

    @Override
    public List<RowType> getRows() {
        return getRowList();
    }

    public RowList getRowList() {
        // Both flags are needed: another holder may have become the model's listener since bind,
        // and this view then reads its cache.
        return isBound() ? model.getRows() : cachedRows;
    }

    public boolean isBound() {
        return bound && model.getListener() == this;
    }

    public void setSummaryView(TextView tv) {
        summaryView = tv;
        summaryView.setText(model.getFooter());
    }

    @Override
    public void onRowsChanged(int[] changed) {
        for (int index : changed) {
            // Each changed index is looked up in the sorted rows, so it must be within
            // getSortedRows.
            addRowAt(index);
        }
    }

    @Override
    public void notifyRowChanged(Row rec) {
        super.notifyRowChanged((RowType) rec);
    }

    @Override
    public void onRowChanged(Row row) {
        notifyRowChanged(row);
    }

    @Override
    public void addRowAt(int index) {
        super.notifyRowChanged(getSortedRows().get(index));
    }

    @Override
    public void onRowsInserted() {
        super.notifyRowsChanged();
    }

    @Override
    public boolean isRowVisible(int row) {
        return row >= 0 && row < getSortedRows().size();
    }

    @Override
    public void scrollTo(final int pos) {
        if (scroller == Scroller.NO_OP) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                scroller.scrollTo(pos);
            }
        });
    }

    @Override
    public void runPaused(final boolean rebuild, final int scrollPos, final Runnable refreshTask) {
        runOnUiThread(new Runnable() {
            public void run() {
                onRunPaused(rebuild, scrollPos, refreshTask);
            }
        });
    }

    protected void onRunPaused(boolean rebuild, int scrollPos, Runnable refreshTask) {
    }

    @Override
    public void onModelChanged() {
    }

    /**
     * Passes synced as the paused flag and rebuild as the refresh flag, and always returns true.
     */
    public boolean setSynced(boolean synced, boolean rebuild) {
        getModel().setPaused(synced, rebuild);
        return true;
    }

    @Override
    public void sortRows() {
        // Only collapses expanded rows, on the UI thread, and only when the expand controller is
        // valid.
        if (RowExpandController.isValid(m_expandLogic)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    m_expandLogic.collapseAll(getRowList());
                }
            });
        }
    }

    public void postTask(final Runnable task) {
        model.post(task);
    }

    @Override
    public void applyExpansionFilter(String token) {
        if (RowExpandController.isValid(m_expandLogic)) {
            m_expandLogic.refreshRow(token, getRowList());
        }
    }
}
