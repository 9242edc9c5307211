/*
 * Table adapter for a scanner's quote rows that keeps one selected row key in the scanner model's
 * helper and restores its expansion. The constructor resets expansion and expands the row that
 * matches the saved key. After that, refreshSelection runs after each data-set notification but
 * acts only until the first non-empty row list arrives; it then expands the matching row and runs
 * the optional data-changed callback. The inner ScannerTableAdapter supplies row holders and the
 * expanded-row subscription, and writes the expanded key back into the helper on each expansion.
 */
package atws.activity.scanners;

import android.app.Activity;
import android.view.View;

import app.core.AppLog;

import atws.app.R;
import atws.shared.activity.base.KeyedParamHolder;
import atws.shared.activity.scanner.ScannerBaseActivity;
import atws.shared.activity.scanner.ScannerQuoteSubscription;
import atws.shared.activity.scanner.ScannerTable;
import atws.shared.activity.scanner.ScannerTableRow2;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.LastColumnWidth;
import atws.shared.ui.table.RowExpandController;
import atws.shared.ui.table.RowHighlighter;
import atws.shared.ui.table.RowMatcher;
import atws.shared.ui.table.ScannerRowHolder;
import atws.shared.ui.table.TableColumns;
import atws.shared.ui.table.TableSorter;

import app.table.Row;
import app.prompt.ContractSpec;
import ar.valsarex.ConnectionInfo;
import data.feed.ScannerSelection;

import java.util.List;

/**
 * Adapter for a standard quote view inside scanner
 */
public class ScannerQuotesAdapter extends ScannerTable {

    /**
     * Percentage of the row width given to the last column, read from resources once when the
     * class loads and passed to LastColumnWidth.
     */
    public static final int lastColumnWidthPercent = AppResources.getInteger(R.integer.scanners_last_column_width_percent);

    private final ScannerBaseActivity parentController;
    private Runnable dataChangedCallback;
    /**
     * Row count seen when the selection was restored; 0 means restoration is still pending, and
     * resetLastSize sets it back to 0.
     */
    private int lastSize = 0;

    public ScannerQuotesAdapter(Activity context, ScannerTableRow2 scannerSubscription, ScannerBaseActivity activity) {
        super(context, scannerSubscription, R.layout.scanner_quote_row, new TableColumns(), new LastColumnWidth(lastColumnWidthPercent), new TableSorter(), null, null, new RowHighlighter());
        parentController = activity;

        String filter = getModel().getHelper().getSelectedKey();
        // Expansion state is cleared before restoring, so only the saved key's row can end up
        // expanded.
        getExpandLogic().reset(getRows());

        // An empty or missing saved key leaves all rows collapsed.
        if (AppLog.isNotEmpty((CharSequence) filter)) {
            getExpandLogic().expandByKey(filter, getRows());
        }
    }

    public void setDataChangedCallback(Runnable runnable) {
        dataChangedCallback = runnable;
    }

    /**
     * Collapses the expanded row, if any.
     */
    public void collapseAll() {
        getExpandLogic().collapseAll(getRows());
    }

    /**
     * Expands the row at the position; its key is remembered as the selection.
     */
    public void expandRow(int position) {
        getExpandLogic().expandAt(position, getRows());
    }

    @Override
    protected RowExpandController<Row, ContractSpec, ConnectionInfo> createExpandLogic() {
        return new ScannerTableAdapter();
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        // Both invalidation and change notifications try to restore the saved selection
        // afterwards, once rows are present.
        refreshSelection();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        refreshSelection();
    }

    private void refreshSelection() {
        // Restoration happens once. After the first non-empty row list, lastSize is non-zero and
        // later notifications skip this block until resetLastSize is called. Example:
        // notifications with 0 rows, then 12 rows, then 15 rows restore only on the 12-row call.
        if (lastSize == 0) {
            List rows = getRows();
            int currentSize = (rows != null ? rows.size() : 0);

            if (currentSize > 0) {
                String filter = getModel().getHelper().getSelectedKey();

                // lastSize is set even when there is no saved key or no row matches, so a missing
                // match is not retried.
                lastSize = currentSize;

                if (AppLog.isNotEmpty((CharSequence) filter)) {

                    // Rows are matched by key against the saved key; only a non-negative index is
                    // treated as found and expanded.
                    int index = indexOfRow(new RowMatcher<Row>() {
                        @Override
                        public boolean matches(Row i) {
                            String name = i.getKey();
                            return AppLog.matchesFilter(name, filter);
                        }
                    });
                    if (index >= 0) {
                        getExpandLogic().expandAt(index, rows);
                        // The callback is optional and runs only when a row was actually expanded
                        // here.
                        if (dataChangedCallback != null) {
                            dataChangedCallback.run();
                        }
                    }
                }
            }
        }
    }

    public void resetLastSize() {
        lastSize = 0;
    }

    private class ScannerTableAdapter extends RowExpandController<Row, ContractSpec, ConnectionInfo> {

        @Override
        protected CellViewHolder createCellForRow(View view, Row af) {
            return new ScannerRowHolder(view);
        }

        @Override
        protected CellViewHolder createCell(View view, int column) {
            return new ScannerRowHolder(view);
        }

        @Override
        protected KeyedParamHolder<ContractSpec, ConnectionInfo> getSubscription() {
            // A missing parent controller and a missing subscription both yield null.
            ScannerQuoteSubscription subscription = parentController != null ? parentController.getSubscription() : null;
            return subscription != null ? subscription.getActivityHolder() : null;
        }

        @Override
        public boolean expandAt(int position, List<Row> visible) {
            // The base class performs the expansion first; getExpandedKey is then read so the
            // helper stores the key the base class settled on.
            boolean expanded = super.expandAt(position, visible);
            Row rec = visible.get(position);
            ScannerSelection ss = ScannerQuotesAdapter.this.getModel().getHelper();
            if (ss != null) {
                // Remember the key of the expanded row
                ss.setSelectedKey(getExpandedKey());
            }
            return expanded;
        }

        @Override
        public void onReset() {
            // Resetting the expansion state redraws the whole table.
            ScannerQuotesAdapter.this.refreshTable();
        }

    }
}
