/*
 * Adapts a quote page to a recycler table and manages its live-data subscription, sorting, ranks
 * and expanded row. The constructor either reuses the page columns and rows held by the shared
 * QuotesSubscription model or builds its own rows. When the page is current it hands its listener
 * and rows to that model. The sortingEnabled flag doubles as the subscribed state: unsubscribeData
 * and subscribeData flip it, and refresh, pauseQuotes and resumeQuotes call them in a fixed order.
 * Sorting writes each quote's rank and saves the sort under the page name. The expanded row is
 * stored into and restored from the QuotePage.
 */
package atws.activity.quotes;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.core.AppLog;

import fields.FieldIds;
import ar.valsarex.ConnectionInfo;
import app.prompt.ContractSpec;
import data.quote.Quote;
import app.table.Row;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseActivity;
import atws.app.ClientManager;
import atws.app.R;
import atws.shared.activity.base.KeyedParamHolder;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuoteTableAdapter;
import atws.shared.activity.quotes.QuotesListener;
import atws.shared.activity.quotes.QuotesTableRow;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.row.WebAppColumn;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.ChartCellData;
import atws.shared.ui.table.RowExpandController;
import atws.shared.ui.table.RowMatcher;
import atws.shared.ui.table.ScannerRowHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TableHost;
import atws.shared.util.UiUtils;
import atws.ui.table.ColumnRegistry;
import com.connection.util.StatusMessage;

import java.util.List;

public class QuotesAdapter extends QuoteTableAdapter {

    /**
     * Used by getQuoteItems to drop null quotes, quotes without a security and quotes whose
     * security is restricted.
     */
    public static final RowMatcher<Quote> quoteFilter = new RowMatcher<Quote>() {
        @Override
        public boolean matches(Quote quote) {
            return quote != null && quote.getSecurity() != null && !quote.getSecurity().isRestricted();
        }
    };

    @Override
    protected int getRowViewType(QuotesTableRow row) {
        // Expandable rows get a view type separate from all other rows.
        return row.isExpandable() ? 4 : 3;
    }

    private final QuotePageColumns dataListener;

    private final QuotesSubscription quotesModel;

    public QuotesAdapter(ActivityHost activity, QuotePage page, boolean isCurrent, QuotesListener excludeRowListener, QuotesSubscription model) {
        super(activity, page, excludeRowListener, R.layout.quote_row, page.isScanner() ? R.layout.scanner_row_fake : R.layout.quote_row_fake, R.layout.table_header_row, ColumnRegistry.getLayout(page));
        // The adapter starts subscribed only when it is the current page and the model already
        // holds a quotes controller.
        sortingEnabled = isCurrent && model.getQuotesController() != null;
        QuotesTableRow.logError(String.format("new QuotesAdapter: %s, subscribed=%s(isCurrent=%s, recListenerIsNull=%s)", page, sortingEnabled, isCurrent, model.getQuotesController() == null));
        quotesModel = model;
        // When subscribed, the model's existing controller and rows are reused so live data keeps
        // flowing into the same row objects; otherwise a fresh listener is made and rows are
        // rebuilt from the page.
        if (sortingEnabled) {
            dataListener = model.getQuotesController();
            dataListener.setPageView(this);
            getRows().clear();
            getRows().addAll(model.getQuoteRows());
        } else {
            dataListener = new QuotePageColumns(this);
            QuotesTableRow.logError("new QuotesAdapter.loadPage:" + page);
            rebuildRows(page);
        }
        setPage(page);
        // Only the current page registers with the model, then re-applies the expanded row's
        // position and data after rows and sort are in place.
        if (isCurrent) {
            model.onFragmentAttached(dataListener);
            model.setRows(getRows());
            getExpandLogic().updateExpandedLocation(getSortedRows());
            String key = getExpandLogic().getExpandedKey();
            if (AppLog.notEmpty(key)) {
                getExpandLogic().refreshRow(key, getRows());
            }
        }
    }

    /**
     * Returns false when there is no sort model or column; web-app columns match on lookup value,
     * other columns on key.
     */
    boolean isSortedBySymbol() {
        TableColumn column = (m_sortModel != null) ? m_sortModel.getSortColumn() : null;
        if (column != null) {
            if (column instanceof WebAppColumn) {
                return AppLog.equalsIgnoreEmpty(column.getLookupValue(), "INSTRUMENT");
            } else {
                return AppLog.equalsIgnoreEmpty("q.sy", column.getKey());
            }
        } else {
            return false;
        }
    }
    /**
     * Ranks are rewritten only while a sort is active, with direction 1 taken as ascending.
     */
    void requestSortedRowsAndRanks() {
        super.requestSortedRows();
        if (hasSelection()) {
            updateRowIndexes(m_sortModel.getSortColumn(), m_sortModel.getDirection() == 1);
        }
    }

    boolean hasSelection() {
        return m_sortModel != null && m_sortModel.isSorted();
    }

    void setPage(QuotePage page) {
        restoreSort(page.getName());
    }

    @Override
    public String toString() {
        return "QuotesAdapter [page=" + quotePage + "]";
    }

    /**
     * Expands a lone visible row automatically unless it is highlighted or not expandable; a
     * selected lone row is only logged with a stack trace.
     */
    void resortAndNotify() {
        if (countVisibleRows() == 1) {
            Row row = (Row) getRows().get(0);
            if (row.isSelected()) {
                AppLog.logError("expandSingleRowIfNecessary of aux row!", new Exception());
            } else if (!row.isHighlighted() && row.isExpandable()) {
                expandRow(0);
            }
        }
    }

    @Override
    protected RowExpandController<QuotesTableRow, ContractSpec, ConnectionInfo> createExpandLogic() {
        return new RowCallbacks();
    }

    /**
     * Order matters: unsubscribeData(false) suspends and resumes the model and clears the flag,
     * rows are rebuilt and handed to the model, ranks are recomputed, and subscribeData then turns
     * the subscription back on.
     */
    @Override
    public void refresh() {
        setRefreshing(false);
        rebuildRows(getQuotePage());
        quotesModel.setRows(getRows());
        requestSortedRowsAndRanks();
        resumeQuotes();
    }

    /**
     * Runs on the UI thread because it mutates the sorted list the view is drawing from.
     */
    public void removeRow(final QuotesTableRow row) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                quotesModel.removeScannerRow(quotePage, row, false);
                getSortedRows().remove(row);
                notifyRowsChanged();
            }
        });
    }

    public void addQuote(Quote quote) {
        addQuote(quote, false);
    }
    /**
     * A quote already in the table is ignored, so repeated adds do not create duplicate rows.
     */
    public void addQuote(Quote quote, boolean isFromCcp) {
        if (indexOfQuote(quote) == -1) {
            quotesModel.addScannerRow(quotePage, quote, isFromCcp);
            notifyRowsChanged();
        }
    }

    /**
     * Re-registers listener and rows and tells the model whether this adapter is still subscribed.
     */
    void clearListeners() {
        quotesModel.onFragmentAttached(dataListener);
        quotesModel.setRows(getRows());
        quotesModel.setReady(sortingEnabled);
    }

    @Override
    protected void clearSort() {
        super.clearSort();
        clearSavedSort(getQuotePage().getName());
    }

    @Override
    public void rebuildRows(QuotePage page) {
        super.rebuildRows(page);
        notifyRowsChanged();
        QuotesTableRow.logError(String.format("QtAdptr.loadPage %s, subscribed=%s, qty=%s", page, sortingEnabled, getRows().size()));
    }

    /**
     * true comes from pauseQuotes and skips the model's suspend/resume; false comes from refresh
     * and wraps the change in suspend/resume.
     */
    @Override
    protected void setRefreshing(boolean refreshing) {
        if (sortingEnabled) {
            unsubscribeData(refreshing);
        } else {
            QuotesTableRow.logError("QuotesAdapter.unsubscribeData IGNORED since not subscribed on " + getQuotePage());
        }
    }

    @Override protected List<Quote> getQuoteItems(QuotePage page) {
        return UiUtils.filterList(super.getQuoteItems(page), quoteFilter);
    }

    @Override
    public boolean onSortChanged(TableColumn<QuotesTableRow> tableColumn, Boolean ascending, boolean force) {
        super.onSortChanged(tableColumn, ascending, force);
        updateRowIndexes(tableColumn, ascending);
        rowsLoaded = true;
        return true;
    }

    /**
     * Numbers non-fake rows in sorted order; fake rows take no number. For sorted rows [A, fake,
     * B] ascending, A gets rank 0 and B rank 1. A null direction means unsorted, and every real
     * row gets -1.
     */
    private void updateRowIndexes(TableColumn<QuotesTableRow> tableColumn, Boolean ascending) {
        int i = 0;
        for (final QuotesTableRow row : getSortedRows()) {
            if (!row.isFake()) {
                final Quote source = row.getSource();
                boolean skipIndex = ascending == null;
                source.setRank(skipIndex ? -1 : i++);
            }
        }
        // Persisted under the page name so setPage can restore it through restoreSort.
        saveSort(getQuotePage().getName(), tableColumn.getDisplayKey(), ascending);
    }

    public void pauseQuotes() {
        setRefreshing(true);
        notifyRowsChanged();
    }

    public void resumeQuotes() {
        subscribeData(true);
    }

    /**
     * Returns false and does nothing when already unsubscribed.
     */
    boolean unsubscribeData(boolean onRefresh) {
        if (sortingEnabled) {
            quotesModel.onFragmentAttached(dataListener);
            List rows = getRows();
            quotesModel.setRows(rows);
            // Skipped on pause so the model is not suspended and resumed just to drop the
            // subscription.
            if (!onRefresh) {
                quotesModel.suspend();
            }
            quotesModel.setSubscribed(false);
            sortingEnabled = false;
            if (!onRefresh) {
                quotesModel.resume();
            }
            QuotesTableRow.logError("QuotesAdapter.unsubscribeData unsubscribed rowsNum=" + rows.size() + " on " + getQuotePage());
            return true;
        }
        return false;
    }

    /**
     * The only caller passes true, so the model is not suspended here.
     */
    private void subscribeData(boolean onResume) {
        if (!sortingEnabled) {
            quotesModel.onFragmentAttached(dataListener);
            List rows = getRows();
            quotesModel.setRows(rows);
            if (!onResume) {
                quotesModel.suspend();
            }
            quotesModel.setSubscribed(true);
            sortingEnabled = true;
            QuotesTableRow.logError("QuotesAdapter.subscribeData subscribed rowsNum=" + rows.size() + " on " + getQuotePage());
        } else {
            QuotesTableRow.logError("QuotesAdapter.subscribeData IGNORED since subscribed on " + getQuotePage());
        }
    }

    public void notifyDataIfActive() {
        // Data is pushed to the activity only if a lifecycle listener exists and both adapter and
        // model are subscribed.
        if (BaseActivity.lifecycleListener() != null && sortingEnabled && quotesModel.isSubscribed()) {
            BaseActivity.notifyOnData();
        }
    }

    /**
     * The expanded row's location is stored in the page's subscription slot so restoreSelection
     * can expand it again.
     */
    public void saveScrollState(RecyclerView list) {
        QuotePage quotePage = getQuotePage();
        quotePage.setState(list.getLayoutManager().onSaveInstanceState());
        quotePage.setSubscription(m_expandLogic.getExpandedLocation());
    }

    public void restoreScrollState(RecyclerView list) {
        QuotePage page = getQuotePage();
        // Selection is restored before the layout state so the scroll position is applied to rows
        // that already have their expanded layout.
        restoreSelection(list);
        list.getLayoutManager().onRestoreInstanceState(page.getState());
    }

    private void restoreSelection(RecyclerView list) {
        StatusMessage status = getQuotePage().getSubscription();
        if (status == null) {
            resortAndNotify();
        } else {
            // The saved message's text and code identify the row to expand within the sorted rows.
            m_expandLogic.expandRow(getSortedRows(), status.getText(), status.getCode());
        }
        list.requestLayout();
    }

    @Override
    public List<Integer> getVisibleRowIndices() {
        List<Integer> result = super.getVisibleRowIndices();
        // remove order columns if not logged in
        if (!ClientManager.initAlertService().isLoggedIn()) {
            result.remove(FieldIds.CANCEL_ORDER);
            result.remove(FieldIds.EDIT_ORDER);
            result.remove(FieldIds.PLACE_ORDER);
        }
        // add Roll if need
        if (ApplicationSettings.instance.isFutureRoll() && getQuotePage().isWatchlist()) {
            result.add(FieldIds.FUTURE_ROLL);
        }
        // add Side, Quantity
        result.add(FieldIds.SIDE);
        result.add(FieldIds.QUANTITY);
        return result;
    }

    /**
     * The unmodified superclass list, without the login, roll, side and quantity changes.
     */
    public List<Integer> getBaseColumns() {
        return super.getVisibleRowIndices();
    }

    public void applyChartData(ChartCellData data) {
        // Chart data is dropped when there is no valid expand controller.
        if (RowExpandController.isValid(m_expandLogic)) {
            m_expandLogic.applyExpanderData(data, getRows(), new TableHost.ActivityTableHost(getActivity()));
        }
    }

    @Override
    protected boolean isAsyncSortEnabled() {
        return true;
    }

    /**
     * Expansion callbacks: expanded cells use scanner row holders, the subscription comes from the
     * model's fragment helper, and a reset redraws all rows while an expansion redraws only that
     * row.
     */
    private class RowCallbacks extends RowExpandController<QuotesTableRow, ContractSpec, ConnectionInfo> {

        @Override
        protected CellViewHolder createCellForRow(View parent, QuotesTableRow row) {
            return new ScannerRowHolder(parent);
        }

        @Override
        protected CellViewHolder createCell(View parent, int position) {
            return new ScannerRowHolder(parent);
        }

        @Override
        protected KeyedParamHolder<ContractSpec, ConnectionInfo> getSubscription() {
            return quotesModel.getFragmentHelper();
        }

        @Override
        public void onReset() {
            notifyRowsChanged(true);
        }

        @Override
        public void onRowExpanded(QuotesTableRow expandedRow) {
            notifyRowChanged(expandedRow);
        }
    }
}
