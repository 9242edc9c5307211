/*
 * Shows the list of trades backed by a TradesDataModel subscription, with an optional day selector
 * and list footers. getSubscription finds or creates the model on first use and links a new one to
 * the subscription of the parent fragment or host activity. onResumeGuarded applies a contract
 * filter from the arguments, sets the sort fields, reloads and sorts the adapter, resubscribes if
 * the sort or filter changed, and then calls filterChanged, which chooses between the day selector
 * and grouping by day. Tapping a data row opens TradeDetailsActivity with that row's identifiers.
 * dataChanged and resubscribed are public entry points that reload the rows and save the scroll
 * position.
 */
package atws.activity.trades;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import app.core.AppLog;

import app.control.Control;
import app.trades.TradeKey;

import alerts.FilterOption;

import fields.FieldSet;

import atws.activity.base.BaseWithTradeLaunchpadFragment;
import atws.activity.base.SubscriptionHolder;
import atws.activity.base.TradeLaunchpadActivity;
import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.liveorders.LiveOrdersBundleHelper;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.localization.AppResources;
import atws.shared.ui.SelectableAdapter;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.ChartCellData;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.util.ScrollPositionHelper;
import atws.shared.util.UiUtils;

import text.TextTemplates;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for displaying trades.
 */

public class TradesFragment extends BaseWithTradeLaunchpadFragment implements ExpandedRowSubscription.ExpandedRowReceiver {

    /**
     * Fields always included in the sort field set; onResumeGuarded adds the ids of the visible
     * columns to them.
     */
    private static final FieldSet BASE_FLAGS = new FieldSet(
            0,
            23,
            24,
            19,
            28,
            2,
            17,
            15,
            1,
            16,
            18
    );
    /**
     * Filled on first use by getSubscription. While it is null, addOrRemoveRegulatoryFeeNote does
     * nothing.
     */
    private TradesDataModel m_subscription;

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trades, null);
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        m_adapter = new TradesListAdapter(this);

        HorizontalScrollView tableHeader = (HorizontalScrollView) view.findViewById(R.id.h_scroll);
        // Briefly flashes the header's scroll bar for 2000 ms.
        UiUtils.flashScrollBar(tableHeader, 2000);

        View summaryView = view.findViewById(R.id.table_header);
        // The symbol that the screen is opened with; the filter holds the conid and is set only in onResume.
        final String symbol = getArguments().getString("atws.activity.symbol");
        // The header line is shown only when the screen is opened for one contract and a non-empty
        // symbol was passed.
        if (summaryView != null && isSearchByConIdEx() && AppLog.isNotEmpty(symbol)) {
            TextView s = (TextView) summaryView;
            s.setText(TextTemplates.format(AppResources.getString(R.string.FOR_SYMBOL), symbol));
            s.setVisibility(View.VISIBLE);
        }

        m_dayRecyclerView = (RecyclerView) view.findViewById(R.id.dayRecyclerView);
        // The day selector exists only with a valid session. Otherwise m_tradesDayAdapter stays
        // null, which filterChanged and onSaveInstanceGuarded both check for.
        if (Control.instance().stopAuth().hasValidSession()) {
            m_tradesDayAdapter = new TradeDaysAdapter(getActivity());
            m_dayRecyclerView.setAdapter(m_tradesDayAdapter);
            m_tradesDayAdapter.setSelectionListener(
                    new SelectableAdapter.OnSelectionChangedListener() {
                        @Override
                        public void onSelectionChanged(SelectableAdapter adapter, int[] selected, int[] deselected) {
                            TradeDaysAdapter da = ((TradeDaysAdapter)adapter);
                            TradeDaysAdapter.DayItem di = (TradeDaysAdapter.DayItem) da.getSelectedItem();
                            // The chosen index is stored before the filter is applied, so
                            // filterChanged can select the same day again when the filter turns
                            // out empty.
                            getSubscription().setFilterIndex( m_tradesDayAdapter.indexOfDayItem( di ) );
                            getSubscription().applyFilter(app.trades.TradeKey.ofKind(di.dayBit), this, true );
                        }
                    });
        } else {
            m_dayRecyclerView.setVisibility(View.GONE);
        }

        m_tradesList = (ListView) view.findViewById(R.id.trades_list);
        // Restores from the saved state now; onResumeGuarded restores again from the arguments
        // once the rows are reloaded.
        m_viewPortRestoreLogic = new ScrollPositionHelper(m_tradesList);
        m_viewPortRestoreLogic.restoreViewport(savedInstanceState);
        m_tradesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, final int i, long l) {
                TradesTableRow row = (TradesTableRow) m_adapter.getItem(i);
                // Null rows and rows that are not data rows do not open details.
                if (row == null || (!row.isDataRow())) {
                    return;
                }
                openTradeDetails(row);
            }
        });
        updateListFooters();
    }

    private void openTradeDetails(TradesTableRow row) {
        Intent intent = new Intent(getActivity(), TradeDetailsActivity.class);
        // The detail screen gets its execution id from getSymbol2 and its time from the order's
        // last trade time; TradeDetailsSubscription sends both in its request.
        intent.putExtra("atws.trade.execId", row.getSymbol2());
        intent.putExtra("atws.trade.symbol", row.getSymbol());
        intent.putExtra("atws.trade.info", row.getSubtitle());
        intent.putExtra("atws.trade.time", row.getOrder().getLastTradeTime());
        startActivity(intent);
    }

    @Override
    protected void onResumeGuarded() {
        TradesDataModel subscription = getSubscription();

        Bundle args = getArguments();
        // A conid-exchange argument restricts the list to that contract. applyFilter reports
        // whether the filter actually changed.
        final String conidEx = args.getString("atws.activity.conidExchange");
        boolean filterChanged = false;
        if (AppLog.isNotEmpty(conidEx)) {
            filterChanged = subscription.applyFilter(TradeKey.ofSymbol(conidEx), this, false);
        }

        m_adapter.setSubscription(subscription.getTradesSubscription());

        FieldSet fs = new FieldSet(BASE_FLAGS);
        fs.addAll(m_adapter.getColumnIds());
        // setSortOrder reports whether the field set differs from the current one, which decides
        // the resubscribe below.
        boolean sorterChanged = subscription.setSortOrder(fs);
        m_adapter.reloadRows();
        m_adapter.applySort();
        m_adapter.updateGrouping();
        m_adapter.notifyDataSetChanged();

        // Posted so the scroll position is restored only after the list has laid out the reloaded
        // rows.
        m_tradesList.post(new Runnable() {
            @Override
            public void run() {
                m_viewPortRestoreLogic.restoreViewport(getArguments());
            }
        });

        // sort order or filter changed
        if (sorterChanged || filterChanged) {
            // Changing the sort or filter invalidates the existing data stream, so everything is
            // resubscribed to let it refetch with the new settings.
            getSubscription().resubscribeAll();
        }

        // Runs on every resume, so the day selector and grouping always match the current filter.
        filterChanged();
    }

    /**
     * Three cases. No filter selects the first day. An empty filter reselects the stored index;
     * for example, after day 2 was picked, day 2 is selected again. Any other filter groups rows
     * by day and hides the selector.
     */
    public void filterChanged() {

        TradeKey filter = getSubscription().getFilter();

        if ( filter == null ) {
            m_adapter.setGroupByDay( false );

            if ( m_tradesDayAdapter != null ) {
                m_tradesDayAdapter.setSelectedItem(m_tradesDayAdapter.getItemAt(0));
                m_dayRecyclerView.setVisibility(View.VISIBLE);
            }
        } else if ( TradeKey.isEmpty( filter ) ) { // empty filter: restore the selected day

            m_adapter.setGroupByDay( false );

            if ( m_tradesDayAdapter != null ) {
                m_tradesDayAdapter.setSelectedItem(m_tradesDayAdapter.getItemAt(getSubscription().getFilterIndex()));
                m_dayRecyclerView.setVisibility(View.VISIBLE);
            }
        } else {
            // filtered by symbol: group by day, hide the day selector

            m_adapter.setGroupByDay( true );
            m_dayRecyclerView.setVisibility(View.GONE);
        }

    }


    protected boolean supportsMaxWidth() {
        return false;
    }

    @Override
    public TradesDataModel getSubscription() {
        // A subscription registered earlier under the same key is reused. A new one is made only
        // when none is found.
        if (m_subscription == null) {
            m_subscription = (TradesDataModel)locateSubscription(createSubscriptionKey());
        }
        if (m_subscription == null) {
            BaseSubscription parent = null;
            Fragment p = getParentFragment();
            FragmentActivity a = getActivity();

            // The parent fragment's subscription takes precedence over the host activity's. With
            // neither one, the parent stays null.
            if (p != null && p instanceof SubscriptionHolder) {
                parent = ((SubscriptionHolder) p).getSubscription();
            } else if (a instanceof  SubscriptionHolder) {
                parent = ((SubscriptionHolder) a).getSubscription();
            }

            m_subscription = new TradesDataModel(createSubscriptionKey(), parent);
            // Registered so that later locateSubscription calls with the same key find this
            // instance.
            SubscriptionManager.addSubscription(m_subscription);
        }
        return m_subscription;
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        // The viewport is written both to the saved state and to the arguments, and
        // onResumeGuarded restores from the arguments.
        m_viewPortRestoreLogic.saveViewport(outState);
        m_viewPortRestoreLogic.saveViewport(getArguments());

        if (m_tradesDayAdapter != null) {
            TradeDaysAdapter.DayItem di = (TradeDaysAdapter.DayItem) m_tradesDayAdapter.getSelectedItem();
            outState.putInt(TRADES_DAY_SELECTED, m_tradesDayAdapter.indexOfDayItem( di ) );
        }
        super.onSaveInstanceGuarded(outState);
    }

    private TradesListAdapter m_adapter;
    private ListView m_tradesList;
    private TradeDaysAdapter m_tradesDayAdapter;
    private RecyclerView m_dayRecyclerView;
    private static final String TRADES_DAY_SELECTED = "TradesActivity.tradesDaySelected";

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        // A screen opened for one contract, or with a filter reset, gets its own key built from
        // the launch counter, so it does not share the common trades subscription. For example,
        // counter 3 gives the key (class name, 3), and a missing counter gives -1.
        if (isSearchByConIdEx() || isResetFilterRequired()) {
            Bundle args = getArguments();
            int c = (args != null) ? args.getInt("atws.intent.counter", -1) : -1;
            return new BaseSubscription.SubscriptionKey(TradesFragment.class.toString(), c);
        } else {
            return SubscriptionManager.tradesKey;
        }
    }

    public void dataChanged() {
        // Footers are updated before the rows are reloaded and the list is refreshed.
        updateListFooters();
        m_adapter.reloadRows();
        m_adapter.notifyDataSetChanged();
    }

    private ScrollPositionHelper m_viewPortRestoreLogic;

    public void resubscribed() {
        if (m_viewPortRestoreLogic != null) {
            // Saves into the arguments so the restore posted in onResumeGuarded returns to this
            // position.
            m_viewPortRestoreLogic.saveViewport(getArguments());
        }
    }

    private View m_regulatoryFeesView;

    /**
     * Adds or removes the regulatory fees footer of the trades list.
     */
    public void addOrRemoveRegulatoryFeeNote() {
        // An existing footer is always removed first and added back only if there are sell trades;
        // otherwise its reference is dropped. The view is inflated only the first time it is
        // needed.
        if (m_subscription != null) {
            if (m_regulatoryFeesView != null) {
                // if previously added - remove it
                m_tradesList.removeFooterView(m_regulatoryFeesView);
            } else if (m_subscription.getTradesSubscription().hasSellTrades()) {
                // the footer view is inflated only when it has to be displayed
                m_regulatoryFeesView = getLayoutInflater().inflate(R.layout.regulatory_fees_row, null);
            }
            if (m_subscription.getTradesSubscription().hasSellTrades()) {
                // re-add
                m_tradesList.addFooterView(m_regulatoryFeesView, null, false);
            } else if (m_regulatoryFeesView != null) {
                // if we have A nnon-null view but
                // regulatory fees flag is false then it means it's time to drop reference to the previous
                // existing object
                m_regulatoryFeesView = null;
            }
        }
    }

    public void addOrRemoveFabPlaceHolder() {
        updateListFooters();
    }

    private void updateListFooters() {
        addOrRemoveRegulatoryFeeNote();
        // The floating-button placeholder footer is handled by the base fragment helper.
        addOrRemoveFabPlaceHolderToList(m_tradesList);
    }

    @Override
    public void onExpandedRowDataUpdate(ChartCellData chartData) {
        m_adapter.updateExpandedRow(chartData);
    }

    @Override
    public boolean needMarketDataAvailabilityUpdates() {
        return false;
    }

    @Override
    public void showDataAvailabilityDialog(String tag, FilterOption option) {
    }

    public List<PageConfigItem<?>> configItemsList() {
        // Manage Columns always comes first. Launchpad items follow only when the list is not
        // filtered by contract and the host is a TradeLaunchpadActivity.
        List<PageConfigItem<?>> result = new ArrayList<>();

        Runnable columnsAction = new Runnable() {
            @Override
            public void run() {
                ColumnLayout columnLayout =BaseLayoutManager.tradesLayout();
                WebAppColumnsChooserActivity.startActivityForResult(getActivity(), columnLayout);
            }
        };
        PageConfigItem<Void> columnsConfig = new PageConfigItem<>(AppResources.getString(R.string.MANAGE_COLUMNS), PageConfigItem.ItemType.ACTION, columnsAction, null, "Columns");
        result.add(columnsConfig);

        if (!isSearchByConIdEx()) {
            FragmentActivity activity = getActivity();
            if (activity instanceof TradeLaunchpadActivity) {
                result.add(new PageConfigItem<Void>(PageConfigItem.ItemType.SEPARATOR));
                ((TradeLaunchpadActivity) activity).setupShowTradeLaunchpadConfigItem(result);
            }
        }
        return result;
    }

    private boolean isSearchByConIdEx() {
        // True when the arguments carry a conid-exchange; this decides the subscription key, the
        // header line and the config items.
        return LiveOrdersBundleHelper.hasConidExchange(getArguments());
    }

    private boolean isResetFilterRequired() {
        // A filter reset also gives the screen its own subscription key in createSubscriptionKey.
        return LiveOrdersBundleHelper.isResetFilter(getArguments());
    }
}
