/*
 * Table adapter that turns a QuotePage's quotes into QuotesTableRow rows, with one shared header
 * item added after them. rebuildRows recreates all rows from the page and wires each to the stored
 * listener. It keeps the visibility of rows whose quote was shown before, then sorts. Row changes
 * reach the QuotesListener only after enableSorting, and lookups by contract skip hidden rows.
 */
package atws.shared.activity.quotes;

import java.util.ArrayList;
import java.util.List;

import atws.activity.base.ActivityHost;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.RowMatcher;
import atws.shared.ui.table.TableHost;

import app.core.AppLog;
import app.control.ContractRecord;
import app.prompt.ContractSpec;
import data.quote.Quote;

public abstract class QuoteTableAdapter extends
        BaseFixedColumnTableRowAdapter<QuotesTableRow> implements QuotePageHolder {

    protected final QuotePage quotePage;
    protected boolean sortingEnabled;
    protected boolean rowsLoaded;
    /**
     * The same instance is added again on every rebuild.
     */
    private final FakeQuotesTableRow headerItem = new FakeQuotesTableRow();
    private final QuotesListener quotesListener;

    public QuoteTableAdapter(ActivityHost host, QuotePage page, QuotesListener quotesListener,
                             int headerLayout, int cellLayout, int footerLayout, ColumnLayout columnLayout) {
        super(new TableHost.ActivityHostTableHost(host), headerLayout, cellLayout, footerLayout, columnLayout);
        quotePage = page;
        this.quotesListener = quotesListener;
    }

    @Override
    public QuotePage getQuotePage() {
        return quotePage;
    }

    public void enableSorting() {
        sortingEnabled = true;
    }

    public boolean isSortingEnabled() {
        return sortingEnabled;
    }

    protected abstract void setRefreshing(final boolean flag);

    @Override
    protected int getCellContainerId() {
        return AppResources.ViewIds.row_scrollable;
    }

    @Override
    public void notifyRowsChanged() {
        super.notifyRowsChanged();
        // Without enableSorting the listener is not told about row changes.
        if (sortingEnabled) {
            quotesListener.onQuotesChanged();
        }
    }

    /**
     * Uses the listener passed in, not the one held by the adapter; resetRows removes listeners
     * again.
     */
    public void applyToRows(QuotesListener quotesListener) {
        for (QuotesTableRow quotesTableRow : getRows()) {
            quotesTableRow.setListener(quotesListener);
        }
    }

    public void resetRows() {
        List<QuotesTableRow> rows = getRows();
        for (QuotesTableRow row : rows) {
            row.clearListener();
        }
    }

    public QuotesTableRow findRowByContract(ContractRecord contract) {
        for (QuotesTableRow quotesTableRow : getRows()) {
            ContractRecord rowContract = quotesTableRow.getRecord();
            // Compares by reference, so only the very same record object matches.
            if (rowContract == contract) {
                return quotesTableRow;
            }
        }
        return null;
    }

    protected int countVisibleRows() {
        List<QuotesTableRow> rows = getRows();
        int counter = 0;
        for (QuotesTableRow row : rows) {
            if (!row.isHidden()) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Rebuilds the rows from the page, keeping the visibility of rows that were already shown.
     */
    public void rebuildRows(QuotePage page) {

        final List<QuotesTableRow> rows = getRows();
        // The old rows are copied before the list is cleared, so their visibility can be carried
        // over.
        List<QuotesTableRow> oldRows = rows == null ? new ArrayList<QuotesTableRow>() : new ArrayList<QuotesTableRow>(rows);

        if (!AppLog.isNull(rows)) {
            rows.clear();
        }

        for (Quote quoteRow : getQuoteItems(page)) {
            QuotesTableRow tableRow = new QuotesTableRow(quoteRow);
            tableRow.setListener(quotesListener);
            for (QuotesTableRow oldRow : oldRows) {
                // The first old row with an equal quote supplies the visibility; a new quote keeps
                // the row's default.
                if (AppLog.areEqual(quoteRow, oldRow.getQuoteRow())) {
                    tableRow.setVisible(oldRow.getVisible());
                    break;
                }
            }
            rows.add(tableRow);
        }

        // The header goes after the data rows and before sorting.
        addHeader();

        computeSortedRows();
    }

    /**
     * @return rows of the page to show.
     */
    protected List<Quote> getQuoteItems(QuotePage page) {
        // By default every row of the page is shown.
        return page.getRows();
    }

    public int indexOfQuote(final Quote quote) {
        return indexOfRowByKey(quote.getContractSpec());
    }

    public int indexOfRowByKey(final ContractSpec contract) {
        return indexOf2(new RowMatcher<QuotesTableRow>() {
            @Override
            public boolean matches(QuotesTableRow obj) {
                // Hidden rows never match, so a hidden quote is not found by its key.
                if (obj.isHidden()) {
                    return false;
                }
                Quote quote = obj.getQuoteRow();
                return quote != null && AppLog.areEqual(contract, quote.getContractSpec());
            }
        });
    }

    protected void addHeader() {
        getRows().add(headerItem);
    }
}
