/*
 * Fills the trades table from a TradesModel, either as a flat list or grouped by day, with a
 * header row before each day's trades and the newest day first. reloadRows rebuilds the rows from
 * the model's trades and adds a loading or empty message when there are none. It then either
 * applies the saved sort once or reloads rows that are pending. The sort column and direction are
 * static, shared by all instances and updated whenever a column is sorted. When grouping is on,
 * the sorting model keeps each day header ahead of its own sorted trades.
 */
package atws.activity.trades;

import android.content.Context;
import android.widget.ListView;

import app.trades.TradesModel;
import atws.activity.base.ActivityHost;
import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.ChartCellData;
import atws.shared.ui.table.RowExpandController;
import atws.shared.ui.table.RowListTableAdapter;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TableHost;
import atws.shared.ui.table.TableListener;
import atws.shared.ui.table.sorting.SortingModel;
import app.core.DateTimeUtils;
import app.orders.Order;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TradesListAdapter extends RowListTableAdapter<TradesTableRow> {
    private final ListView listView2;
    private TradesModel subscription;
    /**
     * Static, so the last chosen sort outlives this adapter; resetSortDefaults sets TRADE_TIME,
     * descending.
     */
    private static String sortField;
    private static Boolean sortAscending;
    /**
     * Set once the first load with received trades has applied the saved sort.
     */
    private boolean initialLoadDone;
    private boolean groupByDay;

    public void setSubscription(TradesModel subscription) {
        this.subscription = subscription;
    }

    public void setGroupByDay(boolean groupByDay) {
        this.groupByDay = groupByDay;
        reloadRows();
        notifyDataSetChanged();
    }

    /**
     * With grouping on, the rows are rebuilt so the day headers match the current trades.
     */
    void updateGrouping() {
        if (groupByDay) {
            reloadRows();
        }
    }

    @Override
    protected int getRowType(TradesTableRow data) {
        // Data rows are view type 0 and header or message rows are type 1, which matches the count
        // of 2 from getViewTypeCount.
        return data.isDataRow() ? 0 : 1;
    }

    @Override
    protected SortingModel<TradesTableRow> createHeaderFactory(Context ctx) {
        return new GroupedTradesAdapter(ctx, this, false);
    }

    TradesListAdapter( ActivityHost host ) {
        super( host, R.layout.trade_row_layout_new, BaseLayoutManager.tradesLayout() );
        listView2 = (ListView) findHeaderView(R.id.trades_list);
        listView2.setAdapter( this );
        updateHeader();
    }

    void updateExpandedRow(ChartCellData data) {
        RowExpandController<TradesTableRow, ?, ?> expandLogic = getExpandLogic();
        if (RowExpandController.isValid(expandLogic)) {
            expandLogic.applyExpanderData(data, getRows(), new TableHost.ActivityTableHost(getActivity()));
        }
    }

    void reloadRows() {
        // Without a model nothing is rebuilt and the current rows stay.
        if (subscription == null) {
            return;
        }
        // rebuild
        ArrayList<TradesTableRow> rows2 = getRows3();
        rows2.clear();
        List<Order> base = subscription.getTrades();
        // Works on a copy, so sorting for grouping leaves the model's list untouched.
        List<Order> orders = new ArrayList<Order>(base);
        if (groupByDay && !orders.isEmpty()) {
            final Calendar now = Calendar.getInstance();
            // Trades are ordered newest first by parsed last trade time before grouping, so the
            // headers come out in descending day order.
            Collections.sort(orders, new Comparator<Order>() {
                @Override
                public int compare(Order e3, Order e4) {
                    long time1 = DateTimeUtils.parseDate(e3.getLastTradeTime(), now).getTime();
                    long time2 = DateTimeUtils.parseDate(e4.getLastTradeTime(), now).getTime();
                    return Long.compare(time2, time1);  // NEWEST FIRST
                }
            });
            Order first = orders.get(0);
            // The first trade always opens a header, labelled with its formatted last trade time
            // and built with index 1.
            rows2.add( new TradesTableRow.NoDataRow(formatGroupLabel(first.getLastTradeTime(), now), 1) );
            rows2.add(new TradesTableRow(first));
            Calendar previousCal = DateTimeUtils.parseCalendar(first.getLastTradeTime());
            for (int i = 1; i < orders.size(); i++) {
                Order order = orders.get(i);
                String lastTradeTime = order.getLastTradeTime();
                Calendar cal = DateTimeUtils.toLocalCalendar(lastTradeTime, now);
                // A header is added only when the day differs from the last header's day; trades
                // at 10:00 and 09:00 and one at 15:00 on the day before give two headers.
                if (DateTimeUtils.isDifferentDay(cal, previousCal)) {
                    // Keeps a copy of this trade's calendar as the day for the next comparison.
                    previousCal = (Calendar) cal.clone();
                    rows2.add( new TradesTableRow.NoDataRow(formatGroupLabel(lastTradeTime, now), 1) );
                }
                rows2.add(new TradesTableRow(order));
            }
        } else {
            for (Order o : orders) {
                rows2.add(new TradesTableRow(o));
            }
        }
        if (orders.isEmpty()) {
            // With no trades, the one message row reads LOADING until the model has received
            // trades, then NO_ITEMS_TO_DISPLAY.
            String msg = AppResources.getString(subscription.hasReceivedTrades() ? R.string.NO_ITEMS_TO_DISPLAY : R.string.LOADING);
            rows2.add(new TradesTableRow.NoDataRow(msg));
        }
        // The list takes focus only when there are trades.
        listView2.setFocusable(orders.isEmpty() == false);

        clearRows();
        // The saved sort is applied once, on the first load that has data; later reloads refill
        // only while a refresh of the rows is pending.
        if (!initialLoadDone && subscription.hasReceivedTrades()) {
            initialLoadDone = true;
            applySort();
        } else if (isPending()) {
            loadRows();
        }
    }

    private String formatGroupLabel(String time, Calendar now) {
        return DateTimeUtils.formatDefault(time, now);
    }

    void applySort() {
        // Uses the static column and direction, which stay null until a column is sorted or
        // resetSortDefaults runs.
        setSortColumn(sortField, sortAscending);
        applyRowsChange();
    }

    @Override
    public boolean onColumnSorted(TableColumn<TradesTableRow> column, Boolean asc, boolean userInitiated) {
        super.onColumnSorted(column, asc, userInitiated);
        // Records the column's display key and direction so that applySort can restore them after
        // a reload.
        sortField = column.getDisplayKey();
        sortAscending = asc;
        return true;
    }

    public static void resetSortDefaults() {
        sortField = "TRADE_TIME";
        sortAscending = Boolean.FALSE;
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    private class GroupedTradesAdapter extends SortingModel<TradesTableRow> {

        GroupedTradesAdapter(Context context, TableListener<TradesTableRow> l, boolean scanData) {
            super(context, l, scanData);
        }

        @Override
        public List<TradesTableRow> sortRows(List<TradesTableRow> rows) {
            // Flat mode, or a list of one row or none, uses the plain sort.
            if (!groupByDay || rows.size() <= 1)
                return super.sortRows(rows);
            List<TradesTableRow> sorted = new ArrayList<TradesTableRow>(rows.size());
            Map<String, List<TradesTableRow>> map = new LinkedHashMap<String, List<TradesTableRow>>();
            List<TradesTableRow> listB = null;
            // Each non-data row starts a new bucket keyed by its message, and data rows join the
            // latest bucket; the LinkedHashMap keeps the buckets in the order their headers
            // appear.
            for (TradesTableRow row : rows) {
                if (row.isDataRow() && listB != null) {
                    listB.add(row);
                    continue;
                }
                listB = new ArrayList<TradesTableRow>();
                listB.add(row);
                String key = ((TradesTableRow.NoDataRow) row).getMessage();
                map.put(key, listB);
            }
            for (Map.Entry<String, List<TradesTableRow>> e : map.entrySet()) {
                // need to ensure that header always the first one.
                sorted.add(e.getValue().get(0));
                // Only the trades after the header are sorted, so a column sort reorders trades
                // within each day without moving the days.
                sorted.addAll(super.sortRows(e.getValue().subList(1, e.getValue().size())));
            }
            return sorted;
        }
    }
}
