/*
 * Shows the live orders table and lets the user open an order for editing, cancel one order,
 * cancel all orders, switch between all and filtered orders, filter by symbol and choose columns.
 * The table is bound to a LiveOrdersModel owned by an OrdersTradesLiveController, which
 * getSubscription finds by key or builds from the fragment arguments; onViewCreatedGuarded reads
 * m_subscription directly, so the controller must be set before the view is created. Cancel
 * requests go through Control.submitOrderRecord with a listener taken from the controller. When an
 * account needs a manual cancel time, a ManualCancelTimeDialog is shown first under one of three
 * tags; after recreation these dialogs are found again by tag and given new runnables, and the
 * pending single-order id travels through the saved state.
 */
package atws.activity.liveorders;

import account.Account;

import app.order.ContractSummary;
import app.order.OrderRecord;
import app.order.OrderStatuses;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.Toast;

import app.orders2.AbstractOrdersLogic;
import app.orders2.BaseOrdersLogic;

import app.core.AppLog;

import atws.activity.base.BaseActivity;
import atws.activity.base.TradeLaunchpadActivity;
import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.orders.ManualCancelTimeDialog;
import atws.activity.orders.OrderEditActivity;
import atws.activity.selectcontract.ContractSearchFilter;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activityhelper.ActivityHelper;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.alert.AccountDialogs;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.config2.ConfigDialog;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.activity.liveorders.LiveOrderRow;
import atws.shared.activity.liveorders.LiveOrdersModel;
import atws.shared.activity.liveorders.LiveOrdersTable;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.BindableTableAdapter;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.util.RequestCodes;
import atws.shared.util.UiUtils;
import atws.ui.table.TableListFragment;

import app.prompt.ContractSpec;

import app.control.Control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * m_adapter stays null until onViewCreatedGuarded runs, so adapter() and every method that reads
 * m_adapter assume the view already exists.
 */
public class OrdersFragment extends TableListFragment {

    /**
     * Casts the host activity, so this fragment can only live inside an OrdersTradesActivity; any
     * other host gives a ClassCastException.
     */
    public OrdersTradesActivity activity() {
        return (OrdersTradesActivity) getActivity();
    }

    /**
     * Built over the controller's LiveOrdersModel in onViewCreatedGuarded and registered there as
     * that model's listener.
     */
    private LiveOrdersTable m_adapter;

    @Override
    protected BindableTableAdapter adapter() {
        return m_adapter;
    }

    /**
     * Keys for the saved-state bundle; the three MANUAL_CANCEL tags also name the child dialog
     * fragments, so the same strings must be used to show and to find them again.
     */
    private static final String ACTIVITY_STORED = "ACTIVITY_STORED";
    private static final String MANUAL_CANCEL_TIME_TAG = "manualCancelTime";
    private static final String MANUAL_CANCEL_ALL_TIME_TAG = "manualCancelAllTime";
    private static final String MANUAL_CANCEL_ALL_ORDER_TIME_TAG = "manualCancelAllOrderTime";
    private static final String PENDING_CANCEL_ORDER = "pendingCancelOrder";
    private static final String SYMBOL_FILTER = "SYMBOL_FILTER";

    /**
     * Confirm action of dialog 134: if any active order belongs to an account whose isVisible is
     * true, the user first picks a manual cancel time; otherwise the global cancel is sent at once
     * with no time.
     */
    private Runnable m_cancelAllCallback = new Runnable() {
        @Override
        public void run() {
            Set<Account> accountList = getAllOrdersAccountList();
            if (!accountList.isEmpty() && hasManualOrderCancelTimeAccount(accountList)) {
                OrdersFragment.this.showManualCancelAllOrderTimeDialog();
            } else {
                cancelAllOrderInt(null);
            }
        }
    };
    /**
     * Tapping a row opens the order editor only for a contract that has an alias; a row without
     * one is logged and a short toast is shown instead.
     */
    private final AdapterView.OnItemClickListener m_listItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            LiveOrderRow liveOrder = (LiveOrderRow) m_adapter.getItem(pos);
            ContractSummary contract = liveOrder.getContract();
            if (contract.getAlias() != null) {
                String statusCode = contract.getDisplayCode();
                // A null display code counts as editable. startFullAuthIfNeeded returns true when
                // it had to start authentication, and then the editor is not opened.
                if ((statusCode == null || OrderStatuses.isActiveStatus(statusCode)) && !((BaseActivity) getActivity()).startFullAuthIfNeeded()) {
                    OrderEditActivity.startOrderEditActivity(getActivity(), contract, null, null);
                }
            } else {
                AppLog.logAlert("Click on order without conidExch: " + liveOrder.getModel());
                Toast.makeText(getActivity(), AppResources.getString(R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Footer row managed by addOrRemoveFabPlaceHolder; kept so the same view is removed and added
     * again instead of being inflated each time.
     */
    private View m_gfisView;

    /**
     * Controller that owns the live orders model and the cancel listeners; filled by
     * getSubscription or setSubscription.
     */
    private OrdersTradesLiveController m_subscription;

    /**
     * True for a screen opened for one contract; this changes the subscription key, the menu items
     * and whether the show-all filter applies.
     */
    private boolean isSearchByConIdEx() {
        return LiveOrdersBundleHelper.hasConidExchange(getArguments());
    }

    private boolean isResetFilterRequired() {
        return LiveOrdersBundleHelper.isResetFilter(getArguments());
    }

    /**
     * Reads the symbol straight from the arguments, so the arguments must be non-null when this
     * runs.
     */
    private String symbol() {
        return getArguments().getString("atws.activity.symbol");
    }

    /**
     * Screens for one contract or with a reset filter get a key of their own, made from the class
     * name and the "atws.intent.counter" argument (-1 when absent), so they do not share the
     * global orders subscription; every other case reuses SubscriptionManager.ordersKey.
     */
    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        if (isSearchByConIdEx() || isResetFilterRequired()) {
            Bundle args = getArguments();
            int requestCode = args != null ? args.getInt("atws.intent.counter", -1) : -1;
            return new BaseSubscription.SubscriptionKey(OrdersFragment.class.toString(), requestCode);
        } else {
            return SubscriptionManager.ordersKey;
        }
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root view takes its layout params from the layout file
        // alone.
        return inflater.inflate(R.layout.live_orders_adv, null);
    }

    @Override
    protected int listId() {
        return R.id.live_orders_list;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    protected void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        // Flashes the horizontal scroll bar for 2 * 1000 = 2000 ms as a hint that the table
        // scrolls sideways.
        UiUtils.flashScrollBar((HorizontalScrollView) view.findViewById(R.id.h_scroll), 2 * 1000);

        View headerWrapper = findViewById(R.id.table_header_wrapper);
        if (headerWrapper != null) {
            headerWrapper.setVisibility(View.GONE);
        }

        // Wiring order matters: the adapter is created over the model, set as the model's listener
        // so updates reach the list, then attached to the ListView.
        final LiveOrdersModel liveOrders = m_subscription.getLiveOrders();
        final ListView list = getList();
        m_adapter = new LiveOrdersTable(this, liveOrders);
        liveOrders.setListener(m_adapter);
        list.setAdapter(m_adapter);
        list.setOnItemClickListener(m_listItemClick);
        UiUtils.bindEmptyView(getActivity(), list, m_adapter);
        // Applies the show-all setting to the model without subscribing, since subscribing happens
        // later in the resume path.
        onShowAllSwitch(false);
        registerForContextMenu(list);

        // The empty-list text is set to the full screen width so it stays readable inside the
        // horizontal scroll container.
        View emptySearchView = view.findViewById(R.id.empty_list_view_text);
        if (emptySearchView != null) {
            emptySearchView.getLayoutParams().width = UiUtils.getScreenWidth(getActivity());
        }
        // Requires the root view, which exists by now, so the fab placeholder and footer row are
        // set up right away.
        addOrRemoveFabPlaceHolder();

        // A dialog found again by tag is given a new runnable bound to this fragment instance. The
        // single-order dialog also needs the order id saved by onSaveInstanceGuarded, so it is
        // only rebound when saved state exists.
        final ManualCancelTimeDialog manualCancelTimeDialog = (ManualCancelTimeDialog) getChildFragmentManager().findFragmentByTag(MANUAL_CANCEL_TIME_TAG);
        if (manualCancelTimeDialog != null && savedInstanceState != null) {
            m_pendingCancelOrder = (Long) savedInstanceState.getLong(PENDING_CANCEL_ORDER);
            setCancelTimeDialogListener(manualCancelTimeDialog, createManualCancelRunnable(manualCancelTimeDialog, m_pendingCancelOrder));
        }
        // The two cancel-all dialogs need no extra state, so they are rebound whenever they are
        // found.
        final ManualCancelTimeDialog manualCancelAllOrderTimeDialog =
                (ManualCancelTimeDialog) getChildFragmentManager().findFragmentByTag(MANUAL_CANCEL_ALL_TIME_TAG);
        if (manualCancelAllOrderTimeDialog != null) {
            setCancelTimeDialogListener(manualCancelAllOrderTimeDialog, createManualCancelAllRunnable(manualCancelAllOrderTimeDialog));
        }
        final ManualCancelTimeDialog manualCancelAllDialog = (ManualCancelTimeDialog) getChildFragmentManager().findFragmentByTag(MANUAL_CANCEL_ALL_ORDER_TIME_TAG);
        if (manualCancelAllDialog != null) {
            setCancelTimeDialogListener(manualCancelAllDialog, createManualCancelAllOrderRunnable(manualCancelAllDialog));
        }
    }

    /**
     * Lookup order: the cached field, then locateSubscription with the same key
     * createSubscriptionKey builds, then a new controller. A new controller gets a ContractSpec
     * only when the "atws.activity.conidExchange" argument is non-empty, and null otherwise.
     */
    @Override
    public OrdersTradesLiveController getSubscription() {
        if (m_subscription == null) {
            m_subscription = (OrdersTradesLiveController) locateSubscription(createSubscriptionKey());
        }
        if (m_subscription == null) {
            Bundle extras = getArguments();
            String conidExch = extras != null ? extras.getString("atws.activity.conidExchange") : null;
            ContractSpec contract = AppLog.isNotEmpty(conidExch) ? new ContractSpec(conidExch) : null;
            m_subscription = new OrdersTradesLiveController(contract, createSubscriptionKey());
        }
        return m_subscription;
    }

    public void setSubscription(OrdersTradesLiveController subscription) {
        m_subscription = subscription;
    }

    /**
     * Builds the page menu. Screens for one contract get Cancel Orders and Manage Columns. Others
     * get the cancel-all action unless a local search text was passed, then Manage Columns, a
     * separator, the Show All Orders check box and, in a TradeLaunchpadActivity, that activity's
     * own item.
     */
    public List<PageConfigItem<?>> configItemsList() {
        List<PageConfigItem<?>> list = new ArrayList<PageConfigItem<?>>();
        final Runnable columnsAction = new Runnable() {
            @Override
            public void run() {
                onColumnsConfigure();
            }
        };
        if (isSearchByConIdEx()) {
            final Runnable cancelAction = new Runnable() {
                @Override
                public void run() {
                    // If authentication had to start, the cancel dialog is not opened; the user
                    // must choose the action again.
                    if (activity().startFullAuthIfNeeded()) {
                        return;
                    }
                    getActivity().showDialog(31);
                }
            };
            list.add(new PageConfigItem<Object>(AppResources.getString(R.string.CANCEL_ORDERS), PageConfigItem.ItemType.ACTION, cancelAction, null, "CancelOrder"));
            list.add(new PageConfigItem<Object>(AppResources.getString(R.string.MANAGE_COLUMNS), PageConfigItem.ItemType.ACTION, columnsAction, null, "Columns"));
        } else {
            if (!LiveOrdersBundleHelper.hasLocalSearchText(getArguments())) {
                // The cancel-all action receives whether the model has pending items.
                ActivityHelper.addCancelAllOrdersAction(getActivity(), list, getSubscription().getLiveOrders().getModel().hasPendingItems());
            }
            list.add(new PageConfigItem<Object>(AppResources.getString(R.string.MANAGE_COLUMNS), PageConfigItem.ItemType.ACTION, columnsAction, null, "Columns"));
            list.add(new PageConfigItem<Object>(PageConfigItem.ItemType.SEPARATOR));
            // The check box mirrors hasFilter on the model at the moment the menu is built, not
            // the stored setting.
            final boolean checked = getSubscription().getLiveOrders().getModel().hasFilter();
            final Runnable showAllAction = new Runnable() {
                @Override
                public void run() {
                    onOrdersTypeToggle();
                }
            };
            list.add(new PageConfigItem<Object>(AppResources.getString(R.string.SHOW_ALL_ORDERS_2), PageConfigItem.ItemType.CHECK_BOX, showAllAction, checked, "ShowAllOrders"));
            FragmentActivity activity = getActivity();
            if (activity instanceof TradeLaunchpadActivity) {
                ((TradeLaunchpadActivity) activity).setupShowTradeLaunchpadConfigItem(list);
            }
        }
        return list;
    }

    /**
     * The controller's column ids and the ids from the table layout are pushed into the order
     * list before super.onResumeGuarded runs. This restores the selection before the subscription
     * resumes.
     */
    @Override
    protected void onResumeGuarded() {
        // baIds starts with the controller's fixed column ids and then adds the ids collected from
        // the current orders layout; selectedIds takes the layout's data ids. Empty or missing
        // layout lists are skipped.
        List<Integer> baIds = new ArrayList<Integer>();
        List<Integer> selectedIds = new ArrayList<Integer>();

        baIds.addAll(OrdersTradesLiveController.getColumnIds());

        List<Integer> orderSelectedIds = m_adapter.getLayout().collectBaIds();
        if (!AppLog.isEmptyList(orderSelectedIds)) {
            baIds.addAll(orderSelectedIds);
        }

        List<Integer> tradeSelectedIds = m_adapter.getLayout().collectDataIds();
        if (!AppLog.isEmptyList(tradeSelectedIds)) {
            selectedIds.addAll(tradeSelectedIds);
        }

        BaseOrdersLogic orders = m_subscription.getLiveOrders().getModel();
        orders.updateSelectedIds(baIds);
        orders.addSelection(selectedIds);

        // Runs after the ids are set, so anything the base resume subscribes to already sees the
        // current columns.
        super.onResumeGuarded();
        // When the user changed columns, the flag is cleared first and every subscription is
        // made again, so the data comes back with the new column set.
        if (activity().columnsChanged()) {
            activity().columnsChanged(false);
            m_subscription.resubscribeAll();
        }
        // The header is refreshed last, so it matches any column change handled just above.
        m_adapter.updateHeader();
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle savedInstanceState) {
        // The symbol filter is saved only when it is non-empty.
        String symbolFilter = symbol();
        if (AppLog.isNotEmpty(symbolFilter)) {
            savedInstanceState.putString(SYMBOL_FILTER, symbolFilter);
        }
        savedInstanceState.putBoolean(ACTIVITY_STORED, true);
        // An order id is present only while a single-order manual cancel dialog is pending;
        // onViewCreatedGuarded reads it back when that dialog is found again.
        if (m_pendingCancelOrder != null)
            savedInstanceState.putLong(PENDING_CANCEL_ORDER, m_pendingCancelOrder);    // For ManualCancelTimeDialog
        super.onSaveInstanceGuarded(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The list was registered with registerForContextMenu in onViewCreatedGuarded, so menuInfo
        // is an AdapterContextMenuInfo whose position indexes the adapter rows.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        super.onCreateContextMenu(menu, v, menuInfo);


        // A Cancel Order item is added only for an active row. The row's last id and account go
        // into the item's intent, so onContextItemSelected can act without looking the row up
        // again.
        LiveOrderRow orderRow = m_adapter.getRows().get(info.position);
        ContractSummary order = orderRow != null ? orderRow.getContract() : null;
        if (order != null && OrderStatuses.isActiveStatus(order.getDisplayCode())) {
            MenuItem menuItem = menu.add(Menu.NONE, Menu.NONE, 0, AppResources.getString(R.string.CANCEL_ORDER));

            Intent intent = new Intent();
            intent.putExtra("atws.act.order.orderId", orderRow.getLastId());
            intent.putExtra("atws.act.order.account", orderRow.getAccount());

            menuItem.setIntent(intent);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item is recognised by its title, the same CANCEL_ORDER string that
        // onCreateContextMenu gives it.
        if (AppLog.isEqualText(menuItem.getTitle(), AppResources.getString(R.string.CANCEL_ORDER))) {
            if (!activity().startFullAuthIfNeeded()) {
                Intent intent = menuItem.getIntent();

                Long orderId = intent != null ? intent.getExtras().getLong("atws.act.order.orderId") : null;
                if (orderId != null) {
                    // The order must still be in the model; if it has gone, or the adapter is
                    // null, the index is -1 and a toast says the order was not found. A selectable
                    // account code leads to the manual cancel time dialog; any other code cancels
                    // at once with no time.
                    int orderIdx = m_adapter != null ? m_adapter.getModel().getModel().indexOf(orderId) : -1;
                    if (orderIdx >= 0) {
                        if (Account.isSelectableAccountCode(intent.getExtras().getString("atws.act.order.account"))) {
                            showManualCancelTimeDialog(orderId);
                        } else {
                            cancelOrderInt(orderId, null);
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.ORDER_NEEDS_TO_BE_CANCELLED_NOT_FOUND, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // Returns true for the cancel item even when authentication started or nothing was
            // sent, so the menu event is always consumed.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Collects the distinct accounts of active rows; accounts that Account.findAccount cannot
     * resolve are skipped. Example: active orders on A, A and B plus a filled order on C give {A,
     * B}.
     */
    private Set<Account> getAllOrdersAccountList() {
        Set<Account> accountList = new HashSet<Account>();
        List<LiveOrderRow> orders = m_adapter.getRows();
        for (LiveOrderRow orderRow : orders) {
            ContractSummary order = orderRow != null ? orderRow.getContract() : null;
            if (order != null && OrderStatuses.isActiveStatus(order.getDisplayCode())) {
                Account account = Account.findAccount(orderRow.getAccount());
                if (account != null) {
                    accountList.add(account);
                }
            }
        }
        return accountList;
    }

    /**
     * Returns true at the first account whose isVisible is true; an empty collection gives false.
     */
    private boolean hasManualOrderCancelTimeAccount(Collection<Account> accountList) {
        for (Account account : accountList) {
            if (account.isVisible()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the ListView's current selection, which may be null when no row is selected.
     */
    private Object getSelectedOrder() {
        ListView list = (ListView) findViewById(R.id.live_orders_list);
        return list.getSelectedItem();
    }

    @Override
    public boolean onPrepareDialog(int dialogId, Dialog dialog, Bundle args) {
        boolean handled = super.onPrepareDialog(dialogId, dialog, args);

        if (!handled) {
            if (dialogId == 82 && dialog instanceof ConfigDialog) {
                ConfigDialog userActionsDlg = (ConfigDialog) dialog;

                ArrayList<Pair<String, Object>> actions = new ArrayList<Pair<String, Object>>();
                if (isSearchByConIdEx()) {
                    LiveOrdersModel lom = m_adapter.getModel();
                    actions.add(new Pair<String, Object>(AppResources.getString(R.string.CANCEL_ORDERS), lom.getDataModel() != null && lom.getRowCount() > 0));
                } else {
                    actions.add(new Pair<String, Object>(AppResources.getString(R.string.CANCEL_ORDER), allowOrderCancellation()));
                }
                userActionsDlg.setItems(actions);
                return true;
            }
        }
        return handled;
    }

    /**
     * Dialog 31 cancels all orders of this screen's data model, 134 runs m_cancelAllCallback
     * through ActivityHelper, 35 is the all-orders switch dialog; other ids go to the base class.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            case 31:
                return createCancelDialog(R.string.CANCEL_ORDERS, new Runnable() {
                    @Override
                    public void run() {
                        // Same account check as m_cancelAllCallback, but it leads to cancelAllInt
                        // for this screen's orders instead of the global cancel.
                        Set<Account> accountList = getAllOrdersAccountList();
                        if (!accountList.isEmpty() && hasManualOrderCancelTimeAccount(accountList)) {
                            OrdersFragment.this.showManualCancelAllTimeDialog();
                        } else {
                            cancelAllInt(null);
                        }
                    }
                    }
                );
            case 134:
                return ActivityHelper.createCancelAllDialog(m_cancelAllCallback, getActivity());
            case 35:
                return AccountDialogs.createAllOrdersSwitchDialog(getActivity());
            default:
                return super.onCreateDialog(id, args);
        }
    }

    /**
     * Yes/No dialog: Yes runs the runnable, No passes null as its action.
     */
    private Dialog createCancelDialog(int msgResId, final Runnable runnable) {
        return UiUtils.createDialogWithButtons(getActivity(), AppResources.getString(msgResId), R.string.YES, R.string.NO, runnable, null);
    }

    /**
     * Used for both new and restored dialogs: the dialog listener wraps the command, and the
     * dialog starts from the currently selected account.
     */
    private void setCancelTimeDialogListener(ManualCancelTimeDialog manualCancelTimeDialog, Runnable command) {
        manualCancelTimeDialog.setOnAlertDialogFragmentListener(ManualCancelTimeDialog.createOnAlertDialogFragmentListener(command, null, null));
        manualCancelTimeDialog.setInitialArguments(Control.getInstance().getSelectedAccount());
    }

    /**
     * The order id is stored before the dialog is shown so onSaveInstanceGuarded can keep it while
     * the dialog is up.
     */
    private void showManualCancelTimeDialog(final Long orderId) {
        final ManualCancelTimeDialog manualCancelTimeDialog = new ManualCancelTimeDialog();
        m_pendingCancelOrder = orderId;
        setCancelTimeDialogListener(manualCancelTimeDialog, createManualCancelRunnable(manualCancelTimeDialog, orderId));
        manualCancelTimeDialog.show(getChildFragmentManager(), MANUAL_CANCEL_TIME_TAG);
    }

    /**
     * The time is read from the dialog in milliseconds only when the user confirms; the pending id
     * is cleared after the request has been submitted.
     */
    private Runnable createManualCancelRunnable(final ManualCancelTimeDialog manualCancelTimeDialog, final Long orderId) {
        return new Runnable() {
            public void run() {
                cancelOrderInt(orderId, manualCancelTimeDialog.getValuesInMilliSeconds());
                m_pendingCancelOrder = null;
            }
        };
    }

    private Long m_pendingCancelOrder;

    /**
     * Sends a record holding only the order id and the optional time; manualCancelTime is null
     * when no time was asked for. Results go to the controller's cancel listener.
     */
    private void cancelOrderInt(Long orderId, final Long manualCancelTime) {
        Control.getInstance().submitOrderRecord(OrderRecord.create(null, orderId, null, manualCancelTime), m_subscription.getCancelListener());
    }

    /**
     * Tagged MANUAL_CANCEL_ALL_TIME_TAG, the tag onViewCreatedGuarded uses to rebind it to
     * createManualCancelAllRunnable.
     */
    private void showManualCancelAllTimeDialog() {
        final ManualCancelTimeDialog manualCancelAllTimeDialog = new ManualCancelTimeDialog();
        setCancelTimeDialogListener(manualCancelAllTimeDialog, createManualCancelAllRunnable(manualCancelAllTimeDialog));
        manualCancelAllTimeDialog.show(getChildFragmentManager(), MANUAL_CANCEL_ALL_TIME_TAG);
    }

    private Runnable createManualCancelAllRunnable(final ManualCancelTimeDialog manualCancelAllTimeDialog) {
        return new Runnable() {
            public void run() {
                cancelAllInt(manualCancelAllTimeDialog.getValuesInMilliSeconds());
            }
        };
    }

    /**
     * Cancels the orders of this screen's data model for the selected account, using its
     * allocation or code. Nothing is sent when no account is selected. Uses the refresh listener
     * rather than the plain cancel listener.
     */
    private void cancelAllInt(final Long manualCancelTime) {
        Account account = Control.getInstance().getSelectedAccount();
        if (account != null) {
            OrderRecord cancelRecord = OrderRecord.create(account.getAllocationOrCode(), null, m_adapter.getModel().getDataModel(), manualCancelTime);
            Control.getInstance().submitOrderRecord(cancelRecord, m_subscription.getCancelRefreshListener());
        }
    }

    /**
     * Tagged MANUAL_CANCEL_ALL_ORDER_TIME_TAG, the tag onViewCreatedGuarded uses to rebind it to
     * createManualCancelAllOrderRunnable.
     */
    private void showManualCancelAllOrderTimeDialog() {
        final ManualCancelTimeDialog manualCancelAllOrderTimeDialog = new ManualCancelTimeDialog();
        setCancelTimeDialogListener(manualCancelAllOrderTimeDialog, createManualCancelAllOrderRunnable(manualCancelAllOrderTimeDialog));
        manualCancelAllOrderTimeDialog.show(getChildFragmentManager(), MANUAL_CANCEL_ALL_ORDER_TIME_TAG);
    }

    private Runnable createManualCancelAllOrderRunnable(final ManualCancelTimeDialog manualCancelAllOrderTimeDialog) {
        return new Runnable() {
            public void run() {
                cancelAllOrderInt(manualCancelAllOrderTimeDialog.getValuesInMilliSeconds());
            }
        };
    }

    /**
     * Global cancel for the selected account: it passes the allocation id, -1 as the order id and
     * no data model, unlike cancelAllInt, and nothing is sent when no account is selected.
     */
    private void cancelAllOrderInt(final Long manualCancelTime) {
        Account account = Control.getInstance().getSelectedAccount();
        if (account != null) {
            OrderRecord cancelRecord = OrderRecord.create(account.getAllocationId(), Long.valueOf(-1L), null, manualCancelTime);
                Control.getInstance().submitOrderRecord(cancelRecord, m_subscription.getCancelListener());
        }
    }


    /**
     * Does nothing before the root view exists. When the stopAuth flag is true, the footer is
     * inflated on first use, or removed if it already exists, and then added, so it appears only
     * once and sits after the fab placeholder; when the flag is false, any existing footer is left
     * in place.
     */
    public void addOrRemoveFabPlaceHolder() {
        if (rootView() != null) {
            ListView list = getList();
            addOrRemoveFabPlaceHolderToList(list);
            // Add or remove GFIS button.
            if (Control.getInstance().stopAuth().getDispatcherOrNull()) {
                if (m_gfisView != null) {
                    list.removeFooterView(m_gfisView);
                } else {
                    m_gfisView = getLayoutInflater().inflate(R.layout.gfis_row, null);
                }
                list.addFooterView(m_gfisView, null, false);
            }
        }
    }

    /**
     * True only when the selected item is a LiveOrderRow whose contract has an active display
     * code; used to enable Cancel Order in dialog 82.
     */
    private boolean allowOrderCancellation() {
        Object selectedOrder = getSelectedOrder();
        return selectedOrder != null && selectedOrder instanceof LiveOrderRow && OrderStatuses.isActiveStatus(((LiveOrderRow) selectedOrder).getContract().getDisplayCode());
    }

    /**
     * Opens the column chooser for the shared orders layout, the same layout whose ids
     * onResumeGuarded collects.
     */
    public void onColumnsConfigure() {
        ColumnLayout articleLayout = BaseLayoutManager.ordersLayout();
        WebAppColumnsChooserActivity.startActivityForResult(getActivity(), articleLayout);
    }

    /**
     * Flips the stored show-all setting, applies it and subscribes again, then lets the activity
     * show its info about the switch.
     */
    public void onOrdersTypeToggle() {
        ApplicationSettings.instance.setShowAllOrders(!ApplicationSettings.instance.isShowAllOrders());
        onShowAllSwitch(true);
        activity().tryToShowAllSwitchInfo();
    }

    /**
     * The filter applies only when the stored show-all setting is on and the screen is not for one
     * contract, so a single-contract screen always shows its own orders.
     */
    private void onShowAllSwitch(boolean subscribe) {
        BaseOrdersLogic ordersLogic = m_subscription.getLiveOrders().getModel();
        ordersLogic.setApplied(!isSearchByConIdEx() && ApplicationSettings.instance.isShowAllOrders());
        if (subscribe) {
            ordersLogic.subscribe();
        }
    }

    /**
     * Opens the contract search in orders mode; the activity starts it for the
     * RequestCodes.SELECT_CONTRACT result.
     */
    public void onOrderFilter() {
        Intent intent = new Intent(getActivity(), QueryContractActivity.class);
        intent.putExtra("atws.selectcontract.local_search_text", AppResources.getString(R.string.GO_TO_SYMBOL_ON_ORDERS));
        intent.putExtra("atws.selectcontract.local_search_mode", ContractSearchFilter.SelectTab.ORDERS);
        getActivity().startActivityForResult(intent, RequestCodes.SELECT_CONTRACT);
    }

    /**
     * Returns false, so this table does not use a maximum width.
     */
    protected boolean supportsMaxWidth() {
        return false;
    }

    /**
     * The symbol filter can be set only when the model is a BaseOrdersLogic, but subscribe runs in
     * every case so the model reloads.
     */
    protected void onFilter(String symbol) {
        AbstractOrdersLogic orders = m_subscription.getLiveOrders().getModel();
        if (orders instanceof BaseOrdersLogic) {
            ((BaseOrdersLogic) orders).setFilter(symbol);
        }
        orders.subscribe();
    }

    @Override
    protected int placeHolderLayout() {
        return R.layout.fab_placeholder;
    }


}
