/*
 * Lists the live orders for the contract, with an "active / total" counter in the section title,
 * and opens the order editor when an active order is tapped. The constructor registers
 * refreshRunnable with the live orders model, and clearListeners removes it. On each change, the
 * runnable shows the section only when rows exist and then refreshes the list height and the
 * counter. The adapter, list and click handling are set up in onInflated only when the hosting
 * activity is a ContractDetailsActivity2.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.order.ContractSummary;
import app.order.OrderStatuses;
import app.orders2.OrderItem;
import app.prompt.ContractInfo;
import app.table.Row;
import atws.activity.contractdetails.ContractOrdersAdapter;
import atws.app.R;
import atws.shared.activity.liveorders.LiveOrderRow;
import atws.shared.activity.liveorders.LiveOrdersModel;
import app.core.AppLog;
import atws.shared.localization.AppResources;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.util.UiUtils;

import java.util.List;

public class OrdersSection extends ContractDetailsSection {

    protected OrdersSection(ViewGroup parent, ContractDetailsContext detailsContext, ContractInfo contract) {
        super(
                CdSectionWrapperId.ORDERS.getId(),
                parent,
                detailsContext,
                contract,
                R.layout.contract_details_2_orders_section,
                CdSectionWrapperId.ORDERS.getCaptionId());
        // Field initializers run before the constructor body, so refreshRunnable is already
        // assigned when it is registered here.
        liveOrdersSubscription().addChangeListener(refreshRunnable);
    }

    @Override
    public void clearListeners() {
        // Unregisters the same runnable instance that the constructor added.
        liveOrdersSubscription().removeChangeListener(refreshRunnable);

        super.clearListeners();
    }

    @SuppressWarnings("rawtypes")
    private class OrderClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            ContractSummary contractSummary = ((LiveOrderRow) ordersAdapter.getItem(position)).getData();
            String aliasValue = contractSummary.getAlias();
            // An order without an alias cannot be shown. The tap is logged and the user sees a
            // short toast instead.
            if (AppLog.isEmpty(aliasValue)) {
                AppLog.logAlert("Click on order without conidExch: " + contractSummary);
                Toast.makeText(getDetailsContext().activity(), AppResources.getString(R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER), Toast.LENGTH_SHORT).show();
                return;
            }
            String statusCode = contractSummary.getDisplayCode();
            // Only orders with no status code or an active status open the editor. Taps on other
            // orders do nothing.
            if (statusCode == null || OrderStatuses.isActiveStatus(statusCode)) {
                Activity activity = getDetailsContext().activity();
                if (activity instanceof ContractDetailsActivity2) {
                    ((ContractDetailsActivity2) activity).openOrderEditActivity(contractSummary, null);
                }
            }
        }
    }

    @Override
    protected View inflateTitle(String caption) {
        View titleHolder = super.inflateTitle(caption);

        ViewGroup sectionTitleExtraContainer = (ViewGroup)titleHolder.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater.from(titleHolder.getContext()).inflate(R.layout.contract_details_orders_section_header, sectionTitleExtraContainer);

        // The counter view exists only after the title is inflated, which is why
        // updateListAndCounter checks it for null.
        counterView = (TextView) sectionTitleExtraContainer.findViewById(R.id.counter);

        return titleHolder;
    }

    @Override
    protected void onInflated() {
        super.onInflated();

        Activity activity = getDetailsContext().activity();
        // Adapter and list are only set up inside ContractDetailsActivity2; otherwise
        // updateListAndCounter sees null views.
        if (activity instanceof ContractDetailsActivity2) {
            LiveOrdersModel liveOrders = liveOrdersSubscription();
            ordersAdapter = new ContractOrdersAdapter(activity, liveOrders);
            // The adapter is also set as the model's listener, so it receives the model's changes.
            liveOrders.setListener(ordersAdapter);

            ordersList = (ListView) getContainer().findViewById(R.id.orders_list);
            ordersList.setAdapter(ordersAdapter);
            ordersList.setOnItemClickListener(new OrderClickListener());
            ordersAdapter.notifyDataSetChanged();
            ((ContractDetailsActivity2)activity).bindTable(ordersList, ordersAdapter);

            updateListAndCounter();
        }
    }

    public void updateListAndCounter() {
        // Resizes the list to fit its rows before the counter is refreshed.
        UiUtils.updateListHeight(ordersAdapter, ordersList, true);
        if(counterView != null) {
            List<Row> ordersForAll = liveOrdersSubscription().getRows();
            int count = ordersForAll.size();
            int activeCount = 0;
            // The total counts every row, but only OrderItem rows with an active status count as
            // active. For example, five rows with two active orders show "2 / 5".
            for (Row orderRow : ordersForAll) {
                if (orderRow instanceof OrderItem) {
                    String statusCode = ((OrderItem) orderRow).getData().getDisplayCode();
                    if (OrderStatuses.isActiveStatus(statusCode)) {
                        activeCount++;
                    }
                }
            }
            counterView.setText(activeCount + " / " + count);
        }
    }

    public boolean hasOrders() {
        return liveOrdersSubscription().getRows().size() > 0;
    }

    private LiveOrdersModel liveOrdersSubscription() {
        return getDetailsContext().getSubscription().getLiveOrders();
    }

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The section is hidden when there are no orders, and the list and counter are
            // refreshed only when it is shown.
            boolean hasOrders = hasOrders();
            setRootVisible(hasOrders);
            if(hasOrders) {
                updateListAndCounter();
            }
        }
    };

    private ContractOrdersAdapter ordersAdapter;
    private ListView ordersList;
    private TextView counterView;

    @Override
    protected void onSetup(Object arg) {
    }
}
