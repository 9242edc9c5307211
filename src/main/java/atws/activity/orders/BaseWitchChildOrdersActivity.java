/*
 * Base for table list activities that show a contract's child orders in their list. initOrdersList
 * connects a LiveOrdersTab to an orders adapter and the list, initOrders finds the label, and
 * updateOrdersTableHeight resizes the list and shows the label only when orders exist. Tapping a
 * row opens order editing for orders with an active or missing status, after a full-auth check,
 * and subclasses are told through childNavigation.
 */
package atws.activity.orders;

import app.core.AppLog;
import app.order.ContractSummary;
import app.order.OrderStatuses;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.liveorders.LiveOrderRow;
import atws.shared.activity.liveorders.LiveOrdersTab;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.BindableTableAdapter;
import atws.shared.util.UiUtils;
import atws.ui.table.TableListActivity;

public abstract class BaseWitchChildOrdersActivity<T extends BaseSubscription<?>> extends TableListActivity<T> {

    private atws.activity.contractdetails.ContractOrdersAdapter m_ordersAdapter;

    private View m_ordersLabel;

    /**
     * The row is looked up by position in the orders adapter, so this relies on the list holding
     * that adapter.
     */
    private final AdapterView.OnItemClickListener m_ordersListItemClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
            LiveOrderRow row = (LiveOrderRow) m_ordersAdapter.getItem(position);
            onLiveOrderClick(row);
        }
    };

    @Override
    public BindableTableAdapter adapter() {
        return m_ordersAdapter;
    }

    public View ordersLabel() {
        return m_ordersLabel;
    }

    public boolean hasChildOrders() {
        return m_ordersAdapter != null && m_ordersAdapter.getCount() > 0;
    }

    protected static boolean isAndroid7OrOlder() {
            return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N_MR1;
    }

    /**
     * The list height is recalculated before visibility is set, and the label is hidden whenever
     * the adapter is missing or empty.
     */
    public void updateOrdersTableHeight() {
        UiUtils.updateListHeight(m_ordersAdapter, getList(), true);
        boolean hasOrders = hasChildOrders();
        UiUtils.setVisibleOrGone(m_ordersLabel, hasOrders);
    }

    protected void initOrders() {
        if (m_ordersLabel == null) {
            m_ordersLabel = findViewById(R.id.orders_label);
        }
    }

    protected void initOrdersList(LiveOrdersTab orders) {
        // Only the first call builds the adapter; later calls are ignored, even with a different
        // orders tab. The adapter becomes the tab's listener so it receives updates, and bindTable
        // runs after the list has its adapter.
        if (m_ordersAdapter == null) {
            m_ordersAdapter = new atws.activity.contractdetails.ContractOrdersAdapter(this, orders);
            orders.setListener(m_ordersAdapter);
            ListView list = getList();
            list.setAdapter(m_ordersAdapter);
            list.setOnItemClickListener(m_ordersListItemClick);
            m_ordersAdapter.notifyDataSetChanged();
            bindTable();
        }
    }

    public void onLiveOrderClick(LiveOrderRow row) {
        ContractSummary contractSummary = row.getContract();
        String url = contractSummary.getAlias();
        // An order with no alias cannot be opened: it is logged and the user sees a short toast.
        if (AppLog.isEmpty(url)) {
            AppLog.logAlert("Click on order without conidExch: " + contractSummary);
            Toast.makeText(this, AppResources.getString(R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER), Toast.LENGTH_SHORT).show();
            return;
        }
        String status = contractSummary.getDisplayCode();
        // Orders with a non-null, inactive status are ignored.
        if (status == null || OrderStatuses.isActiveStatus(status)) {
            openOrderEditActivity(contractSummary, null);
        }
    }


    protected abstract void childNavigation(boolean b);


    public void openOrderEditActivity(ContractSummary contractSummary, Double qty) {
        if (!startFullAuthIfNeeded()) {
            childNavigation(true);
            OrderEditActivity.startOrderEditActivity(this, contractSummary, true, qty);
        }
    }
}
