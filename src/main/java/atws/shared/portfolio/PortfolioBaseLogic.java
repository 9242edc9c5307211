/*
 * Binds a portfolio table model to a live portfolio subscription for the selected account.
 * subscribeData posts resubscribe to the UI executor, which clears the table, registers the
 * listeners and subscribes with the current keys, sort, filter, viewport and parameters.
 * unsubscribe removes the listener and nulls account and portfolio. Every portfolio callback is
 * re-posted to the UI executor and dropped when its portfolio is no longer the current one.
 * Incremental row callbacks are also dropped until updateCells has delivered a full row set and
 * set dataReady. The updating flag and the pendingRow, pendingSearch and pendingFilter fields
 * carry state between a full reload and later callbacks.
 */
package atws.shared.portfolio;

import account.Account;
import account.AccountChangeListener;
import account.AccountSubscriber;

import app.fix.OrderNode;

import fields.FieldSet;

import android.widget.Toast;

import app.portfolio.ColumnSelection;
import app.portfolio.Portfolio;
import app.portfolio.PortfolioListener;
import app.portfolio.PortfolioSorting;
import app.portfolio.OrderCode;

import app.core.AppLog;

import atws.shared.ui.table.TableHolder;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.PausableTableModel;

import app.ui.base.DataItem;
import app.ui.base.ItemCallbacks;

import app.table.RowList;

import java.util.Collection;

import app.control.Control;

public class PortfolioBaseLogic extends AbstractPortfolioLogic {

    private final ItemCallbacks uiExecutor;

    private final PausableTableModel table;

    //This flag MUST be set to FALSE when we are about to display data for another account
    // and SET TO TRUE when new data finished loading
    private boolean dataReady;

    /**
     * Part of the portfolio lookup key, so the listener must be removed under the same filter it
     * was added with.
     */
    private OrderCode filter;

    private PortfolioSorting sortKey;
    private boolean showZero;
    private boolean showClosed;

    /**
     * Passed unchanged to each subscribe call.
     */
    private final Integer toIndex;
    private final Integer fromIndex;

    /** Defines rows count per page for displaying */
    private final int rowCount;
    /**
     * Search text deferred until data is ready; updateRows replays it.
     */
    private String pendingFilter;

    /** Selected account the portfolio is subscribed for */
    private Account account;
    // the portfolio currently subscribed to
    private Portfolio portfolio;
    /** Row to scroll to once the table is able to show it. The field becomes null after the scroll. */
    private Integer pendingRow;
    /** If the search was applied and we are waiting for the results */
    private String pendingSearch;
    /**
     * Replaced by subscribeAccountData and passed again on every resubscribe.
     */
    private AccountSubscriber.AccountDataCallback accountDataCallback;
    private String[] accountDataKeys;
    /**
     * True only while updateRows rebuilds the table, so non-forced viewport moves triggered by
     * that rebuild are ignored.
     */
    private boolean updating;

    private final PortfolioListener portfolioListener = new PortfolioListener() {

        @Override
        public void updateCells(final Portfolio value, final OrderNode[] positions, final int fromIndex, boolean removedallpos) {
            uiExecutor.post2(new Runnable() {
                @Override
                public void run() {
                    // Identity comparison: after unsubscribe, portfolio is null, so any task
                    // already queued for the old portfolio is dropped.
                    if (value != portfolio) {
                        // we already unsubscribed from this portfolio, no need to process any further
                        return;
                    }
                    updateRows(positions, fromIndex);
                }

                @Override
                public String toString() {
                    return "UPortfolioBaseLogic.onPortfolio";
                }
            });
        }

        @Override
        public void setRowPosition(final Portfolio value, final int row) {
            uiExecutor.post2(new Runnable() {
                @Override
                public void run() {
                    if (value != portfolio || !dataReady) {
                        // we already unsubscribed from this portfolio, no need to process any further
                        return;
                    }

                    //If the last row had been removed, showing message back
                    table.setHeader(table.getRows().size() == 1 ? table.getHeader() : "");
                    //If the CurrentSearchSymbol is the removed symbol,
                    // clearing the search, so the search message would not be
                    // shown when retreiving new symbol rows
                    if (AppLog.isNotEmpty(pendingSearch)
                            && AppLog.matches(((DataItem) table.getRows().getRow(row)).getKey(), pendingSearch)) {
                        pendingSearch = null;
                        uiExecutor.clear();
                    }

                    table.removeRow(row);
                    updatePartitionRange();
                }

                @Override
                public String toString() {
                    return "UPortfolioBaseLogic.onPositionRemoved";
                }
            });
        }

        @Override
        public void setCell(final Portfolio value, final OrderNode position, final int item) {
            uiExecutor.post2(new Runnable() {
                @Override
                public void run() {
                    if (value != portfolio || !dataReady) {
                        // we already unsubscribed from this portfolio, no need to process any further
                        return;
                    }
                    insertPosition(position, item);
                }

                @Override
                public String toString() {
                    return "UPortfolioBaseLogic.onPositionAdded index" + item;
                }
            });
        }

        @Override
        public void clearCell(final Portfolio value, final OrderNode position, final int item) {
            uiExecutor.post2(new Runnable() {
                @Override
                public void run() {
                    if (value != portfolio || !dataReady) {
                        // we already unsubscribed from this portfolio, no need to process any further
                        return;
                    }
                    updatePosition(position, item);
                }

                @Override
                public String toString() {
                    return "UPortfolioBaseLogic.onPositionChanged index" + item;
                }
            });
        }

        // Unlike most callbacks, this one and addRow act on the executor directly rather than
        // posting a task.
        @Override
        public void mergePartition(Portfolio value, app.fix.Account account2) {
            uiExecutor.clear();
        }

        @Override
        public void addRow(Portfolio value) {
            uiExecutor.update();
        }

        @Override
        public void setColumns(final Portfolio value, final ColumnSelection item) {
            uiExecutor.post2(new Runnable() {
                @Override
                public void run() {
                    if (value != portfolio || !dataReady) {
                        // we already unsubscribed from this portfolio, no need to process any further
                        return;
                    }
                    updatePositions(item);
                }

                @Override
                public String toString() {
                    return "UPortfolioBaseLogic.onPositionsChanged";
                }
            });
        }

        @Override
        public void setEnabled(final String headerText, final boolean updateData) {
            uiExecutor.post2(new Runnable() {
                @Override
                public void run() {
                    table.setHeader(headerText);
                    table.notifyRowsChanged();

                    TableHolder listener = table.getListener();
                    if (updateData && listener != null) {
                        Toast.makeText(listener.getContext(), headerText, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public String toString() {
                    return "UPortfolioBaseLogic.onPositionfail";
                }
            });
        }

        @Override
        public void refresh() {
        }

        @Override
        public void setHeight(final Portfolio value, final Integer height) {
            if (height != null) {
                uiExecutor.post2(new Runnable() {
                    @Override
                    public void run() {
                        if (value != portfolio) {
                            // we already unsubscribed from this portfolio, no need to process any further
                            return;
                        }
                        final int scrollToRow = height.intValue();
                        // Asks the model to scroll. The posted follow-up then checks whether the
                        // holder can actually show the row.
                        table.scrollTo(scrollToRow);

                        // the row may not be filled yet, and in this case it will not be scrolled to.
                        // We remember the row and will trigger scroll to row after the row is filled
                        uiExecutor.post2(new Runnable() {
                            @Override
                            public void run() {
                                TableHolder listener = table.getListener();
                                if (listener != null) {
                                    if (listener.isRowVisible(scrollToRow)) {
                                        listener.scrollToRow(scrollToRow);
                                    } else {
                                        // The row is not filled yet; setVisible scrolls to it
                                        // later and clears the field.
                                        pendingRow = scrollToRow;
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public String toString() {
                        return "UPortfolioBaseLogic.symbolSearch";
                    }
                });
            }
        }

        @Override
        public void applyPartition(final Portfolio value, app.fix.Account account2) {
        }

        @Override
        public void setVisible(final boolean visible) {
            uiExecutor.post2(new Runnable() {
                @Override
                public void run() {
                    // Any deferred scroll is done here, after busy state changes, and pendingRow
                    // is cleared even when no holder is attached.
                    uiExecutor.setBusy(visible);

                    if (pendingRow != null) {
                        TableHolder listener = table.getListener();
                        if (listener != null) {
                            listener.scrollToRow(pendingRow);
                        }
                        pendingRow = null;
                    }
                }

                @Override
                public String toString() {
                    return "UPortfolioBaseLogic.forceViewportMove";
                }
            });
        }
    };

    private final AccountChangeListener accountListener = new AccountChangeListener() {

        @Override
        public void onAccountChanged(Account newAccount) {
            // Logged at warn level, but only when tracing is enabled.
            if (AppLog.isTraceEnabled()) {
                AppLog.warn("Portfolio: accountChangeEvent. New account is: " + newAccount);
            }
            uiExecutor.post2(new Runnable() {
                @Override
                public void run() {
                    // Passes false to both calls, so the account listener stays registered across
                    // the switch. subscribeData posts again, so the resubscribe runs as a later
                    // task.
                    unsubscribe(false);
                    subscribeData(false);
                }

                @Override
                public String toString() {
                    return "UPortfolioBaseLogic.accountSelected";
                }
            });
        }
    };

    /**
     * The executor also acts as the partition holder and supplies the table model. Example:
     * firstRow 10 with rows 20 gives lastRow 29.
     */
    public PortfolioBaseLogic(ItemCallbacks uiExecutor, OrderCode filter, PortfolioSorting sortKey, boolean showZero, boolean showClosed, int rows, int firstRow, Integer fromIndex, Integer toIndex, AccountSubscriber.AccountDataCallback callback,
            String[] keys) {
        super(uiExecutor);
        this.uiExecutor = uiExecutor;
        this.table = uiExecutor.getPortfolio();
        this.dataReady = false;
        this.filter = filter;
        this.sortKey = sortKey;
        this.showZero = showZero;
        this.showClosed = showClosed;
        this.firstRow = firstRow;
        this.lastRow = firstRow + rows - 1;
        this.toIndex = toIndex;
        this.fromIndex = fromIndex;
        this.rowCount = rows;
        this.accountDataCallback = callback;
        this.accountDataKeys = keys;
    }

    public OrderCode getFilter() {
        return filter;
    }

    public Account getAccount() {
        return account;
    }

    public int getRowCount() {
        return rowCount;
    }

    @Override
    protected boolean isActive() {
        // Active means a selected account was found in the last resubscribe and no unsubscribe has
        // happened since.
        return account != null;
    }

    public boolean isDataReady() {
        return dataReady;
    }

    public void setSearchSymbol(String symbol) {
        pendingSearch = symbol;
    }

    protected Control getAccountService() {
        return Control.getInstance();
    }

    @Override
    protected Collection<Integer> getPartitionColumns() {
        return BaseLayoutManager.portfolioLayout().getColumnIds();
    }

    /**
     * Callback and keys are stored even when inactive, so the next resubscribe sends them. The
     * live portfolio is asked for account data only when active.
     */
    public void subscribeAccountData(final String[] keys, final AccountSubscriber.AccountDataCallback listener) {
        uiExecutor.post2(new Runnable() {
            public void run() {
                accountDataCallback = listener;
                accountDataKeys = keys;

                if (!isActive()) {
                    // we already unsubscribed, no need to process any further
                    return;
                }

                Portfolio pfolio = getAccountService().getPortfolio(account, filter);
                pfolio.subscribeData(keys, listener);
            }

            public String toString() {
                return "UPortfolioBaseLogic.subscribeAccountData";
            }
        });
    }

    /**
     * @param listenAccount true - also subscribe the account change listener
     */
    public void subscribeData(final boolean listenAccount) {
        // Partitions are stopped right away, but the resubscribe itself runs later on the UI
        // executor.
        releasePartitions();

        uiExecutor.post2(new Runnable() {
            public void run() {
                resubscribe(listenAccount);
            }

            public String toString() {
                return "UPortfolioBaseLogic.subscribeData";
            }
        });
    }

    private void resubscribe(boolean listenAccount) {
        // The table shows the loading header and no rows even when no account is selected.
        resetTable();
        dataReady = false;
        account = getAccountService().getSelectedAccount();

        // With no selected account, the logic stays inactive and nothing is subscribed.
        if (account == null) {
            AppLog.logWithFlag("subscribeDataUI ignored - no account (unsubscribed).", true);
            return;
        }

        if (listenAccount) {
            getAccountService().addAccountListener(accountListener);
        }

        portfolio = getAccountService().getPortfolio(account, filter);

        // The listener is added before subscribing, so the earliest updates reach this object.
        portfolio.addListener(portfolioListener);
        String params = buildParams();
        Boolean combo = getBoolSetting();
        // Scan tag, scan code, group id and scan rows are always null from here; params come from
        // buildParams.
        subscribePortfolio(portfolio, getCurrentKeys(), rowCount, firstRow, sortKey, showZero, showClosed, fromIndex,
                toIndex, accountDataKeys, null, null, null, null, params, combo, accountDataCallback);
        if (AppLog.isTraceEnabled()) {
            AppLog.warn("UPortfolio: Subscribed for portfolio. Account is " + account);
        }
    }

    protected Boolean getBoolSetting() {
        return atws.shared.persistent.ApplicationSettings.instance.isComboPositionsEnabled();
    }

    public static void subscribePortfolio(Portfolio portfolio, FieldSet keys, int rowCount, int firstRow, PortfolioSorting sortKey, boolean showZero,
            boolean showClosed, Integer fromIndex, Integer toIndex, String accountDataKeys[], String tag, String scanCode, String groupId, Integer scanRows, String params,
            Boolean combo, AccountSubscriber.AccountDataCallback accountDataCallback) {
        // The fourth argument is fixed to null, and combo is passed before params, the reverse of
        // this method's own parameter order.
        portfolio.subscribe(keys, rowCount, firstRow, null, sortKey, showZero, showClosed, fromIndex, toIndex, accountDataKeys,
                tag, scanCode, groupId, scanRows, combo, params, accountDataCallback);
    }

    private void resetTable() {
        table.setHeader(table.getLoadingHeader());
        table.clearRows();
        dataReady = false;
    }

    /**
     * The listener is removed from the portfolio looked up by the current account and filter, so
     * filter must not change before this runs.
     */
    public void unsubscribe(boolean listenAccount) {
        if (listenAccount) {
            getAccountService().removeAccountListener(accountListener);
        }

        if (account != null) {
            getAccountService().getPortfolio(account, filter).removeListener(portfolioListener);
            if (AppLog.isTraceEnabled()) {
                AppLog.warn("UPortfolio: unsubscribed from portfolio.");
            }
            // Clearing account makes isActive false. Clearing portfolio makes queued callbacks
            // fail their identity check.
            account = null;
            portfolio = null;
            dataReady = false;
        }
    }

    @Override
    public void onKeysChanged() {
        // A full resubscribe, including the account listener, so the new column set is sent.
        stop();
        start();
    }

    public void start() {
        subscribeData(true);
    }

    public void stop() {
        unsubscribe(true);
    }

    public void setFilter(OrderCode code) {
        if (!isActive()) {
            return;
        }

        // Ignores the call when inactive or when the filter is the same object.
        if (code == filter) {
            return;
        }

        // stop runs with the old filter so the old portfolio's listener is removed; start then
        // subscribes under the new filter.
        stop();
        filter = code;
        start();
    }

    public void setSortKey(PortfolioSorting sort, boolean zero, boolean closed) {
        if (!isActive()) {
            return;
        }

        // Unchanged sort and flags need no request.
        if (sort == sortKey && showZero == zero && showClosed == closed) {
            return;
        }
        showZero = zero;
        sortKey = sort;
        showClosed = closed;

        Portfolio pfolio = getAccountService().getPortfolio(account, filter);

        // Re-sorts within the existing subscription. dataReady is false so incremental updates are
        // dropped until updateCells delivers the re-sorted rows.
        dataReady = false;
        pfolio.requestSort(sort, zero, closed);
        resetTable();
    }

    public void setFirstRow(int firstRow, boolean changeNotIncrement) {
        if (!isActive()) {
            return;
        }
        // Operator precedence makes this: forced moves always apply; other moves apply only when
        // the row changes and no rebuild is in progress. Example: firstRow 40 with rowCount 20
        // gives lastRow 59.
        if (changeNotIncrement || firstRow != this.firstRow && !updating) {
            this.firstRow = firstRow;
            this.lastRow = firstRow + rowCount - 1;
            getAccountService().getPortfolio(account, filter).requestMoveViewport2(this.firstRow, changeNotIncrement);
            updatePartitionRange();
        }
    }

    public void setPendingFilter(String value) {
        // Searches at once only with live, loaded data; otherwise the text waits for updateRows.
        if (isActive() && isDataReady()) {
            getAccountService().getPortfolio(account, filter).requestSearch(firstRow, value);
            pendingFilter = null;
        } else {
            pendingFilter = value;
        }
    }

    public void requestAccountData() {
        // Refreshes only when a callback and at least one key exist.
        if (isActive() && accountDataCallback != null && accountDataKeys != null && accountDataKeys.length != 0) {
            getAccountService().getPortfolio(account, filter).refreshSubscription();
        }
    }

    /**
     * Remove search mark (if any) and marks the searched item as highlighted.
     */
    private void updateRows(OrderNode[] positions, int reselectIndex) {
        // dataReady is set first, so the pending filter replayed below can run.
        updating = true;
        dataReady = true;
        releasePartitions();

        table.clearRows();

        int length = positions.length;
        //we must have storage for the rows in the DataItem types to set some of them
        //as highlighted when one may be found.
        RowList rows = new RowList(length);
        //new search symbol is used to check if the current updatable array of position contains position of symbol which should be shown
        //null if doesn't contain or isn't set
        String newSearchSymbol = null;
        int rowIndex = -1;
        DataItem iter;
        for (int i = 0; i < positions.length; i++) {
            iter = uiExecutor.createItem(positions[i]);
            rows.add(iter);
            // highlight the first row matching the pending search
            if (pendingSearch != null && newSearchSymbol == null && AppLog.matches(iter.getKey(), pendingSearch)) {
                iter.setHighlighted(true);
                newSearchSymbol = iter.getKey();
                rowIndex = i;
            }
        }

        table.setRows(rows);
        // An empty result keeps the current header text; any rows clear it.
        table.setHeader(rows.size() == 0 ? table.getHeader() : "");
        table.notifyRowsChanged();

        // Restores the scroll position to the index given by the portfolio.
        table.scrollTo(reselectIndex);
        // clear the search if the searched symbol is not among the rows
        if (AppLog.isNotEmpty(pendingSearch)) {
            if (newSearchSymbol == null) {
                pendingSearch = null;
                uiExecutor.clear();
            } else {
                uiExecutor.showMessage(newSearchSymbol, rowIndex);
            }
        }

        table.onRefresh();
        // Cleared before the filter replay and range update, so viewport changes made from here on
        // are honoured.
        updating = false;

        if (pendingFilter != null) {
            // setPendingFilter nulls the field once the search is requested, so this replay
            // happens once.
            setPendingFilter(pendingFilter);
        }

        updatePartitionRange();
        uiExecutor.refresh();
    }

    private void updatePositions(ColumnSelection item) {
        int columnCount = item.getColumnCount();
        RowList rows = table.getRows();
        // Entries whose id falls outside the current rows are skipped. The notification still
        // lists every id from the selection.
        for (int i = 0; i < columnCount; i++) {
            OrderNode position = item.getColumn(i);
            int index = item.getColumnId(i);
            if (index >= 0 && index < rows.size()) {
                DataItem row = (DataItem)rows.getRow(index);
                row.setSession(position);
            }
        }
        table.notifyIndexes(item.getColumnIds());
        updatePartitionRange();
    }

    private void updatePosition(OrderNode item, int index) {
        RowList rows = table.getRows();
        // Only indexes below the current row count are updated; the partition range is rechecked
        // either way.
        if (index < rows.size()) {
            ((DataItem)rows.getRow(index)).setSession(item);
            table.notifyRowChanged(index);
        }
        updatePartitionRange();
    }

    private void insertPosition(OrderNode pos, int index) {
        RowList rows = table.getRows();
        // An index equal to the row count is accepted, which appends the row at the end.
        if (index >= 0 && index <= rows.size()) {
            rows.insertElementAt(uiExecutor.createItem(pos), index);
            // After the insert the list holds at least one row, so the header is cleared.
            table.setHeader(rows.size() == 0 ? table.getHeader() : "");
            table.notifyRowsChanged();
        }
        updatePartitionRange();
    }
}
