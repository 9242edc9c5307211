/*
 * Portfolio table model. It builds a PortfolioBaseLogic subscription in its constructor and
 * forwards sorting, grouping, filtering, viewport and account-data calls to it. Each OrderNode
 * from the subscription is wrapped in a PortfolioRow. Parent rows can hold child rows built from
 * the order's children while the partition details setting is on. AccountDataListener moves
 * account-data callbacks onto its Handler's thread and passes them to the current
 * AccountDataAdapter only when they match the selected account.
 */
package atws.activity.portfolio;

import android.os.Handler;

import account.Account;
import account.AccountSubscriber;
import ar.valsarex.ConnectionInfo;
import app.control.Control;
import app.core.AppLog;
import app.fix.OrderNode;
import app.fix.PositionData;
import app.portfolio.OrderCode;
import fix.PositionTitles;
import app.prompt.SecType;
import app.portfolio.PortfolioSorting;
import app.ui.base.DataItem;

import atws.shared.activity.account.AccountDataAdapter;
import atws.shared.activity.partitions.PartitionDetailsView;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.portfolio.PortfolioBaseLogic;
import atws.shared.ui.table.ExpandableRow;

import java.util.ArrayList;
import java.util.List;

public class PortfolioModel extends PortfolioSubscriptionBase {

    /**
     * One listener lives as long as the model. The table swaps the adapter inside it on bind and
     * unbind instead of replacing the listener.
     */
    private final AccountDataListener rowsAdapter;
    AccountDataListener getRowsAdapter() {
        return rowsAdapter;
    }

    PortfolioModel(PortfolioTable dataView, OrderCode group, PortfolioSorting sortType, boolean ascending, boolean advanceState, int viewportRows, int firstRow, Integer minRow, Integer maxRow,
            AccountDataAdapter accountAdapter) {
        super(dataView);
        // The listener must exist before the subscription is built, because it is handed to
        // PortfolioBaseLogic as the account-data callback.
        this.rowsAdapter = new AccountDataListener(accountAdapter);
        setSubscription(new PortfolioBaseLogic(this, group, sortType, ascending, advanceState,
                viewportRows,  firstRow, minRow, maxRow, rowsAdapter, AccountDataAdapter.getDataMode()));
    }

    public OrderCode getGroupingType() {
        return getSubscription().getFilter();
    }

    public Account getPortfolioData() {
        return getSubscription().getAccount();
    }

    /**
     * Sorting is refused until the subscription's data is ready, and the method returns false in
     * that case. When it succeeds, the choice is saved to ApplicationSettings first and then
     * applied as the subscription's sort key.
     */
    boolean applySort(PortfolioSorting sortType, boolean ascending, boolean advanceState) {
        if (getSubscription().isDataReady()) {
            ApplicationSettings.instance.setPortfolioSorting(sortType, ascending, advanceState);
            getSubscription().setSortKey(sortType, ascending, advanceState);
            return true;
        } else {
            AppLog.debug("sortingTypeChanged ignored - snapshot not yet received");
            return false;
        }
    }

    public void setGroupingType(final OrderCode groupType) {
        getSubscription().setFilter(groupType);
    }

    public int getViewportRows() {
        return getSubscription().getRowCount();
    }

    public void setFilterText(String filter) {
        getSubscription().setPendingFilter(filter);
    }

    public void refreshData() {
        getSubscription().requestAccountData();
    }

    public void setColumnIds(String[] columnIds) {
        // Subscribes the given column keys with the shared listener, so values arrive through
        // AccountDataListener.onAccountData.
        getSubscription().subscribeAccountData(columnIds, rowsAdapter);
    }

    public void applyAccountDataMode(String[] accountDataKeys) {
        // Switching the account data mode re-subscribes with the new keys through setColumnIds.
        setColumnIds(accountDataKeys);
    }

    /**
     * The zero, cash and combo position settings travel with the subscription, so it is made anew.
     */
    public void refreshRows() {
        getSubscription().onKeysChanged();
    }

    public void setRowKey(String rowKey) {
        getSubscription().setSearchSymbol(rowKey);
    }

    @Override
    public DataItem createItem(OrderNode position) {
        // Every position the subscription produces becomes a top-level PortfolioRow, which builds
        // its children on creation.
        return new PortfolioRow(position);
    }

    @Override
    public void onRefresh2() {
        // Keys are refreshed only when they have changed.
        getSubscription().refreshKeysIfChanged();
    }

    @Override
    public void setViewportEnabled(boolean enabled) {
        // Turning the viewport on or off enables or disables the subscription's partitions.
        getSubscription().setPartitionsEnabled(enabled);
    }

    static class AccountDataListener implements AccountSubscriber.AccountDataCallback {

        private AccountDataAdapter accountDataAdapter;
        private final Handler handler;

        AccountDataListener(AccountDataAdapter adapter) {
            this.accountDataAdapter = adapter;
            // The Handler is bound to the Looper of the thread that constructs the listener, so
            // every forwarded callback runs on that thread.
            this.handler = new Handler();
        }

        public void clearAccountAdapter() {
            accountDataAdapter = null;
        }

        public void setAccountDataAdapter(AccountDataAdapter accountDataAdapter) {
            this.accountDataAdapter = accountDataAdapter;
        }

        @Override
        public void onAccountData(final String key, final String value, final String currency, final String selectedAccount) {
            // The adapter is read when the posted Runnable runs, not when it is posted. An update
            // that arrives just before clearAccountAdapter is therefore dropped.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Account currentAccount = Control.getInstance().getSelectedAccount();
                    // A null selectedAccount is delivered whatever account is selected. Otherwise
                    // it must equal the current account's allocation or code: data tagged "A"
                    // while "B" is selected is discarded.
                    if (accountDataAdapter != null && (selectedAccount == null ||
                            (currentAccount != null && selectedAccount.equals(currentAccount.getAllocationOrCode())))) {
                        accountDataAdapter.onAccountData(key, value, currency);
                    }
                }
            });
        }
    }

    /**
     * Portfolio row encapsulates position or partition/currency row,
     * which might be both of {@link PositionData} and {@link OrderNode} instances
     */
    static class PortfolioRow extends DataItem implements ExpandableRow {

        private List<PortfolioRow> childRows;

        /**
         * Top-level row: it is not a child, and its child list is built straight away.
         */
        PortfolioRow(OrderNode portfolioPositionRow) {
            super(portfolioPositionRow);
            childRow = false;
            getChildren();
        }

        /**
         * Child row built from PositionData. It is marked as a child and builds no children of its
         * own here.
         */
        PortfolioRow(PositionData portfolioPositionRow) {
            super(portfolioPositionRow);
            childRow = true;
        }

        @Override
        public String getPartition() {
            return getOrder().getLocalSymbol();
        }

        @Override
        public String getGroupId() {
            OrderNode p = getOrder();
            // The group id is a title resolved from the position and the SecType matching its sec
            // type code.
            return PositionTitles.resolveTitle(p, SecType.forCode(p.getSecType()));
        }

        @Override
        public Object getExtra() {
            return getPositionData();
        }

        @Override
        public String toString() {
            return "PortfolioRow[position=" + getHolder() + "]";
        }

        public ConnectionInfo getPositionData() {
            OrderNode position = getOrder();
            // Returns null when the position's symbol is missing. Otherwise it wraps the position
            // in a new ConnectionInfo on each call.
            return position.isSymbolMissing() ? null : new ConnectionInfo(position);
        }

        @Override
        public int getRowIndex() {
            return getOrder().getOpenClose();
        }

        private final boolean childRow;

        @Override
        public List<PortfolioRow> getChildren() {
            // The list is created lazily and reused. When the setting is off or there is no
            // position, it returns its last contents, which may be empty.
            if (childRows == null) {
                childRows = new ArrayList<PortfolioRow>();
            }
            OrderNode order = getHolder().getPosition();
            // Children are rebuilt only when the partition details setting is on, so they always
            // reflect the current partitions.
            if (PartitionDetailsView.isPartitionDetailsEnabled() && order != null) {
                childRows.clear();
                // Each child OrderNode is wrapped in a fresh PositionData and PortfolioRow, so the
                // children are new objects after every rebuild.
                for (OrderNode childPosition : order.getChildren().values()) {
                    PositionData childPositionData = new PositionData();
                    childPositionData.setPosition(childPosition);
                    PortfolioRow childRow = new PortfolioRow(childPositionData);
                    childRows.add(childRow);
                }
            }
            return childRows;
        }

        @Override
        public boolean isActive() {
            // True only for child rows. PortfolioTable gives such rows view type 13, and the
            // symbol column shows its leg arrow for them.
            return childRow;
        }
    }
}
