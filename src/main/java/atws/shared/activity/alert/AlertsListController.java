/*
 * Connects an alerts list model to the ListView supplied by a ConditionListHost, then handles row
 * clicks, context menus, activation changes and deletion. initView must run first, because it
 * creates the adapter and gets the subscription that the click, menu and alert methods use. Rows
 * are FlaggedItem objects, and isSelected marks an auxiliary row, which is skipped by every
 * handler. In multi-account mode an account selector is added, and the host must forward its
 * resume and pause calls.
 */
package atws.shared.activity.alert;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import alerts2.AlertRecord;
import atws.shared.connection.Providers;
import atws.shared.localization.AppResources.MenuIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.ui.component.AccountChoicerHolder;
import atws.shared.ui.table.BindableTableAdapter;
import atws.shared.util.UiUtils;
import app.core.AppLog;
import app.orders2.FlaggedItem;
import app.table.RowList;
import app.order.ContractSummary;

import java.util.ArrayList;
import java.util.List;

public class AlertsListController {

    private final ConditionListHost host;
    /**
     * Null until initView; the list handlers assume it has been set.
     */
    private AlertsListTable adapter;
    private AccountChoicerHolder accountSelector;
    /**
     * Obtained from the host in initView; setAlertActive and deleteAlert send their requests
     * through it.
     */
    private SubscriptionHost subscription;

    public int getLayoutId() {
        return ViewIds.live_orders_list;
    }

    public BindableTableAdapter getTable() {
        return adapter;
    }

    public AlertsListController(ConditionListHost host) {
        this.host = host;
    }

    protected Intent createOrderIntent() {
        return new Intent(getActivity(), Providers.getNavigation().getAlertEditActivityClass());
    }

    protected void startOrderActivity(Intent intent) {
        getActivity().startActivity(intent);
    }

    /**
     * The account selector is created and added only for multi-account users, so the resume and
     * pause methods check it for null.
     */
    public void initView() {
        if (Providers.getAppFacade().isMultiAccount()) {
            accountSelector = AccountChoicerHolder.create(getActivity());
            accountSelector.getChoicerView().showAllocations(4L);
            accountSelector.getChoicerView().updateAdapter();
            ViewGroup groupTabLayout = (ViewGroup)findViewById(ViewIds.account_selector_container);
            accountSelector.addTo(groupTabLayout);
        }

        AlertsListModel model = host.getModel();
        ListView theList = host.getTheList();
        adapter = createAdapter(model);
        theList.setAdapter(adapter);
        theList.setOnItemClickListener(itemClickListener);
        getActivity().registerForContextMenu(theList);

        UiUtils.bindEmptyViewToView(host.contentView(), theList, adapter);

        // The subscription is requested for the adapter's own model, from getModel, which need not
        // be the host model passed to createAdapter.
        AlertsListModel currentModel = adapter.getModel();
        subscription = host.getTheSubscription(currentModel);
    }

    protected AlertsListTable createAdapter(AlertsListModel model) {
        return new AlertsListTable(getActivity(), model);
    }

    /**
     * Collects the labels of all non-auxiliary rows in order; for rows A, an auxiliary row, and B,
     * the extra holds ["A", "B"].
     */
    public void sendAlertNames() {
        RowList rows = adapter.getModel().getRows();
        List<String> alertNames = new ArrayList<String>();
        for (FlaggedItem item : (Iterable<FlaggedItem>)rows) {
            if (!item.isSelected()) {
                alertNames.add(item.getLabelText());
            }
        }
        Intent intent = createAlertNamesIntent();
        // The cast holds because the list was created as an ArrayList above.
        intent.putStringArrayListExtra("atws.activity.alerts.AlertNames", (ArrayList<String>)alertNames);
        startAlertNamesActivity(intent);
    }

    protected Intent createAlertNamesIntent() {
        return new Intent(getActivity(), Providers.getNavigation().getAlertEditActivityClass());
    }

    protected void startAlertNamesActivity(Intent intent) {
        getActivity().startActivity(intent);
    }

    public void resumeAccountSelector() {
        if (accountSelector != null) {
            accountSelector.resume();
        }
    }

    public void pauseAccountSelector() {
        if (accountSelector != null) {
            accountSelector.pause();
        }
    }

    /**
     * A normal row opens the alert editor with the contract summary's id under the order-id extra;
     * an auxiliary row only logs an alert.
     */
    private final OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            FlaggedItem item = (FlaggedItem)adapter.getItem(position);
            if (item.isSelected()) {
                AppLog.logAlert("Auxiliary (fake) row is clicked in Alerts list, but there should not be any auxiliary row.");
            }
            else {
                ContractSummary selected = item.getData();
                Intent intent = createOrderIntent();
                intent.putExtra("atws.act.order.orderId", selected.getId());
                startOrderActivity(intent);
            }
        }
    };

    /**
     * Auxiliary rows get no context menu at all. The row is found through getRows2 at the menu's
     * list position.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        FlaggedItem alertRow = (FlaggedItem)adapter.getRows2().getRow(info.position);
        boolean auxiliary = alertRow.isSelected();
        if (!auxiliary) {
            getActivity().getMenuInflater().inflate(MenuIds.alerts_list_context_menu, menu);
            AlertRecord alertRecord = alertRow.getData2();
            // When the record exists and is not activatable, the menu shows the deactivate or
            // activate entry based on getSuccess. The layout is expected to hide both entries by default.
            if (alertRecord != null && !isActivatable(alertRecord)) {
                menu.findItem(alertRecord.getSuccess() ? ViewIds.deactivate_alert : ViewIds.activate_alert).setVisible(true);
            }
        }
    }

    /**
     * True only when the status is null or false and the alert-id flag is non-null and true; for
     * example, status null with flag true gives true, and status true gives false. The null checks
     * keep the boxed Booleans from being unboxed while null.
     */
    public static boolean isActivatable(AlertRecord alertRec) {
        if (alertRec == null) {
            return false;
        }
        return (alertRec.getStatus() == null || !alertRec.getStatus()) && alertRec.getAlertId() != null && alertRec.getAlertId();
    }

    /**
     * The alert id is read from the row's getTimeValue. Activate and deactivate share one call,
     * with the flag set by which item was chosen. Unhandled items return false so other menu
     * handlers can process them.
     */
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        FlaggedItem alertRow = (FlaggedItem)adapter.getRows2().getRow(info.position);
        Long alertId = alertRow.getTimeValue();
        if (item.getItemId() == ViewIds.activate_alert || item.getItemId() == ViewIds.deactivate_alert) {
            setAlertActive(alertId, item.getItemId() == ViewIds.activate_alert);
            return true;
        }
        else if (item.getItemId() == ViewIds.delete_alert) {
            deleteAlert(alertId);
            return true;
        }
        return false;
    }

    public View findViewById(int resourceId) {
        return host.findViewById(resourceId);
    }

    private Activity getActivity() {
        return host.getActivity();
    }

    public void setAlertActive(Long alertId, Boolean setActive) {
        subscription.updateAlert(alertId, setActive, false);
    }

    public void deleteAlert(Long alertId) {
        subscription.getAlertService().deleteAlert(alertId, false);
    }
}
