/*
 * Keeps an order-entry screen's state alive across activity instances by handing almost every
 * request to an OrderSubscriptionLogic presenter built in the constructor. An activity attaches
 * through onBindActivity and detaches through onUnbindActivity, onActivityDetach and
 * unregisterActivity, and the presenter's view is re-pointed at each new activity. onSubscribed
 * and onUnsubscribe mirror each other: they register and remove the account listener, pause and
 * resume the contract-details panel, and subscribe and unsubscribe the presenter. Two optional
 * children hang off this object: a performance-details web panel, made when the contract's record
 * type allows it and has a spec, and a ComboLegOrdersPanel, made on the first preview. Quantity
 * changes reach the performance panel after a 500 ms debounce.
 */
package atws.activity.orders;

import account.Account;
import account.AccountListenerAdapter;

import android.app.Dialog;
import android.os.Handler;

import app.control.Control;
import app.control.ContractRecord;
import app.core.AppLog;
import fields.FieldIds;
import app.order.ContractListener;
import app.order.OrderChangeType;
import app.order.OrderInfo;
import app.order.OrderRulesResponse;
import app.order.OrderType2;
import app.order.QuoteView;
import app.prompt.ContractSpec;

import atws.activity.contractdetails.ComboLegOrdersPanel;
import atws.activity.performance.PerformanceDetailsWebAppSubscription;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.orderparam.AbstractDialogActivity;
import atws.shared.activity.orderparam.DialogCallbacks;
import atws.shared.activity.orderparam.OrderEntryDataHolder;
import atws.shared.activity.orderparam.OrderSubscriptionLogic;
import atws.shared.activity.orderparam.PriceCapGetPresetResponse;
import atws.shared.activity.orderparam.PriceCapPreset;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.recordupdate.RecordDispatcher;
import atws.shared.util.ExternalUrls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderSubscription extends AbstractDialogActivity<OrderEditActivity> implements DialogCallbacks {

    /**
     * Final and set once in the constructor, so every delegating method below calls it without a
     * null check.
     */
    private final OrderSubscriptionLogic orderPresenter;
    private ComboLegOrdersPanel contractDetails;
    private boolean rulesApplied;
    private Runnable onDone;
    private PerformanceDetailsWebAppSubscription performanceDetails;
    private Runnable quantityRunnable;
    private Handler handler2;
    private OrderEditPanel orderActivity;
    private RecordDispatcher snapshotDispatcher;

    /**
     * The UI update is deferred through BaseTwsPlatform.post, and getActivity() is read only when
     * the runnable runs, because the screen may have been unbound in between. The listener is
     * registered in onSubscribed and removed in onUnsubscribe.
     */
    private final AccountListenerAdapter accountsListener = new AccountListenerAdapter() {
        @Override
        public void onComplete() {
            BaseTwsPlatform.post(new Runnable() {
                @Override
                public void run() {
                    OrderEditActivity activity = getActivity();
                    if (activity != null) {
                        activity.onAccountsListChanged();
                    }
                }
            });
        }
    };

    /**
     * The presenter gets this object in two callback roles plus an adapter around the first
     * activity. refreshPerformanceDetails runs last because it reads the contract from the
     * presenter.
     */
    OrderSubscription(OrderEditActivity activity, ContractRecord contract, char op, boolean flag, String id, OrderType2 type2, Double price) {
        super(activity.createSubscriptionKey());
        orderPresenter = new OrderSubscriptionLogic(this, this, new OrderEditActivityAdapter(activity),
                contract, op, flag, id, type2, price);
        refreshPerformanceDetails();
    }

    public ComboLegOrdersPanel getContractDetails() {
        return contractDetails;
    }

    public OrderEditPanel getOrderActivity() {
        return orderActivity;
    }

    public Runnable getOnDone() {
        return onDone;
    }

    public void setOnDone(Runnable onDone) {
        this.onDone = onDone;
    }

    /**
     * Returns true only on the call that creates and adds the performance child. It returns false
     * for a disallowed record type, for a missing spec, or when the child already exists; in that
     * last case only the title is refreshed.
     */
    private boolean refreshPerformanceDetails() {
        ContractRecord contract = orderPresenter != null ? orderPresenter.getContract() : null;
        boolean subscriptionAdded = false;
        if ((contract != null) && PerformanceDetailsWebAppSubscription.isAllowed(contract.getRecordType())) {
            ContractSpec spec = contract.getContractSpec();
            // With no spec, no child and no Handler are made, so onQuantityChange later does
            // nothing for this contract.
            if (spec == null) {
                return false;
            }

            if (performanceDetails == null) {
                performanceDetails = new PerformanceDetailsWebAppSubscription();
                addChild(performanceDetails);
                subscriptionAdded = true;
            }
            performanceDetails.setTitle(spec.getSpecString());
            // The Handler is created once and kept across refreshes, so delayed quantity updates
            // posted earlier can still be cancelled by onQuantityChange.
            if (handler2 == null) {
                handler2 = new Handler();
            }
        }
        return subscriptionAdded;
    }

    public void showPerformanceDetails() {
        // Binding and subscribing happen only when this call creates the child. If the constructor
        // already created it, this call only refreshes the title.
        if (refreshPerformanceDetails()) {
            performanceDetails.bindActivity(getActivity());
            performanceDetails.setSubscribed(true);
        }
    }

    public void setExitRequested(boolean flag) {
        orderPresenter.setSendOnClose(flag);
    }

    public void setSide(char op) {
        orderPresenter.setSide(op);
        // A restart follows so the presenter rebuilds the order with the new side.
        orderPresenter.restart();
    }

    public void setSameRecord(boolean flag) {
        orderPresenter.setPendingInit(flag);
    }

    public void setChildNavigation(boolean flag) {
        orderPresenter.setPendingSave(flag);
    }

    public QuoteView getQuote() {
        return orderPresenter.getOrderState();
    }

    public Long getOrderId() {
        return orderPresenter.getOrderId();
    }

    @Override // AbstractDialogActivity
    protected void requestPreview(Long orderId, boolean validOrderExists) {
        // The status subscription starts first, then the contract panel is ensured, keyed by the
        // same order id.
        orderPresenter.startStatusSubscription(orderId, validOrderExists);
        createContractDetails(orderId);
    }

    @Override // AbstractDialogActivity
    protected void requestOrderRefresh(Long modelState, Long prevModelState, boolean isCancel) {
        orderPresenter.startSubscriptionWithParent(modelState, prevModelState, isCancel);
    }

    @Override // AbstractDialogActivity
    protected void onStateChanged() {
        // Clears the presenter flag that isSubmitted and markCurrent read.
        orderPresenter.setSubscribed(false);
    }

    @Override
    protected void onBindActivity(OrderEditActivity activity) {
        // A new adapter is made for each bind, so the presenter never keeps writing to the
        // activity passed to the constructor.
        orderPresenter.setView(new OrderEditActivityAdapter(activity));
        orderPresenter.onResume(activity);
        bindTableIfNeeded(activity);
    }

    private void bindTableIfNeeded(OrderEditActivity activity) {
        // adapter() is null until the activity has a table; binding is skipped then.
        if (activity.adapter() != null) {
            activity.bindTable();
        }
    }

    @Override
    protected void onUnbindActivity(OrderEditActivity activity) {
        orderPresenter.onPause(activity);
        unbindTableIfNeeded(activity);
    }

    private void unbindTableIfNeeded(OrderEditActivity activity) {
        if (activity.adapter() != null) {
            activity.unbindTable();
        }
    }

    @Override // AbstractDialogActivity
    protected void onSubscribed() {
        // Order: the account listener first, then the contract panel's own updates stop while this
        // subscription is live, then the presenter subscribes.
        Control.getInstance().addAccountListener(accountsListener);
        stopContractDetailsUpdates();
        orderPresenter.subscribe();
        AppLog.logWithFlag("OrderSubscription subscribed", true);
    }

    @Override // AbstractDialogActivity
    protected void onUnsubscribe() {
        // Undoes onSubscribed in reverse: presenter, then panel updates, then the listener.
        orderPresenter.unsubscribe();
        startContractDetailsUpdates();
        Control.getInstance().removeAccountListener(accountsListener);
        AppLog.logWithFlag("OrderSubscription unsubscribed", true);
    }

    @Override
    protected void unregisterActivity(OrderEditActivity activity) {
        // Children are detached before super runs, while this activity is still the registered
        // one.
        if (contractDetails != null) {
            contractDetails.detach();
        }
        if (performanceDetails != null) {
            performanceDetails.unbindActivity(activity);
            performanceDetails.setSubscribed(false);
        }
        super.unregisterActivity(activity);
    }

    protected void refreshOrderData() {
        orderPresenter.startRetrieve();
    }

    @Override // AbstractDialogActivity
    protected void requestOrder(Long orderId, Long modelState) {
        orderPresenter.updateStatusIds(orderId, modelState);
    }

    @Override
    public void onRetry() {
        orderPresenter.requestInitialRules();
    }

    @Override
    public void onCancel() {
        orderPresenter.showRules();
    }

    public void enableAutoUpdates() {
        orderPresenter.requestMtaAlert();
    }

    public ContractListener getOrderTableAdapter() {
        return orderPresenter.getOrderCancelCallback();
    }

    /**
     * Marks that the activity has applied the received order rules to its fields.
     */
    void setRulesApplied() {
        rulesApplied = true;
    }

    public OrderRulesResponse getOrderRules() {
        return orderPresenter.getOrderRules();
    }

    public PriceCapGetPresetResponse getPriceCap() {
        return orderPresenter.getPriceCap();
    }

    public boolean isSimulated() {
        return orderPresenter.isRulesReceived();
    }

    public RecordDispatcher getAccountData() {
        return orderPresenter.getAccountData();
    }

    public RecordDispatcher getContractData() {
        return orderPresenter.getContractData();
    }

    public RecordDispatcher getPriceDispatcher() {
        return orderPresenter.getOrderData();
    }

    public boolean isWhatIfMode() {
        return orderPresenter.requestMarketData();
    }

    boolean markCurrent() {
        return orderPresenter.isSubscribed();
    }

    public void clearOrderValues() {
        orderPresenter.refreshSubscription();
    }

    public void setPredefinedSize(double size) {
        orderPresenter.setPrice(Double.valueOf(size));
    }

    public void setAccountData(RecordDispatcher data) {
        orderPresenter.setAccountData(data);
    }

    public void setContractData(RecordDispatcher data) {
        orderPresenter.setContractData(data);
    }

    public void setOrderData(RecordDispatcher data) {
        orderPresenter.setOrderData(data);
    }

    void setPerformanceActive(boolean flag) {
        // Ignored while no activity is bound, so the flag changes only on a live screen.
        if (getActivity() != null) {
            orderPresenter.setSubscribed(flag);
        }
    }

    /**
     * True from the transmit or cancel until setPerformanceActive(false) unlocks the order.
     */
    public boolean isSubmitted() {
        return orderPresenter.isSubscribed();
    }

    public void setTifConflict(OrderEntryDataHolder.TifConflictHolder confirmation) {
        orderPresenter.setConfirmation(confirmation);
    }

    public Dialog createConfirmDialog(OrderEntryDataHolder ac) {
        return orderPresenter.createConfirmDialog(ac);
    }

    public String getDialogMessage() {
        return orderPresenter.getTifError();
    }

    public void requestPreview() {
        orderPresenter.requestPreview();
    }

    public void requestRules(ContractRecord contract, char op, OrderChangeType changeType) {
        orderPresenter.requestRules(contract, op, changeType);
    }

    public void requestSecondaryRules(OrderChangeType type, JSONObject obj) {
        orderPresenter.requestSecondaryRules(type, obj);
    }

    @Override // AbstractDialogActivity
    protected void queueOrderMessage(OrderInfo info) {
        super.queueOrderMessage(info);
        // A queued order message makes the current preview stale, so it is reset after the base
        // class queues it.
        orderPresenter.resetPreview();
    }

    @Override
    public void onMessage(String msg) {
        super.onMessage(msg);
    }

    @Override // AbstractDialogActivity
    public void setState(ActivityStateBinder.AbstractState state) {
        // Tests the state being replaced, not the new one: leaving a text dialog refreshes the
        // order before super switches states.
        if (getCurrentState() instanceof ActivityStateBinder.TextDialogState) {
            orderPresenter.refreshOrder();
        }
        super.setState(state);
    }

    private void stopContractDetailsUpdates() {
        // The isStopped guards keep stop and start from being called twice in a row.
        if ((contractDetails != null) && (!contractDetails.isStopped())) {
            contractDetails.stop();
        }
    }

    private void startContractDetailsUpdates() {
        if ((contractDetails != null) && (contractDetails.isStopped())) {
            contractDetails.start();
        }
    }

    void onActivityDetach(OrderEditActivity activity) {
        // Only the panel and the table are released here; the presenter is not paused.
        stopContractDetailsUpdates();
        unbindTableIfNeeded(activity);
    }

    /**
     * Can return null when contract details are not allowed.
     */
    ComboLegOrdersPanel getContractDetailsFor(Long conId) {
        createContractDetails(conId);
        return contractDetails;
    }

    /**
     * Six detail fields. Each panel gets its own ArrayList copy, because Arrays.asList is
     * fixed-size.
     */
    private static final List<Integer> subscribedFieldIds = Arrays.asList(FieldIds.FIRST_DETAILS_FIELD,
            FieldIds.SECOND_DETAILS_FIELD, FieldIds.THIRD_DETAILS_FIELD, FieldIds.FOURTH_DETAILS_FIELD,
            FieldIds.FIFTH_DETAILS_FIELD, FieldIds.SIXTH_DETAILS_FIELD);

    private void createContractDetails(Long orderId) {
        boolean canShow = Control.getInstance().stopAuth().allowsContractDetails();
        // The panel is built once. A later call with another id keeps the first panel. The panel
        // reports "oe" as its source tag and shows no header.
        if (canShow && contractDetails == null) {
            contractDetails = new ComboLegOrdersPanel(orderId, new ArrayList<>(subscribedFieldIds)) {
                @Override
                protected String getSourceTag() {
                    return "oe";
                }
            };
            contractDetails.getPanel().setShowHeader(false);
        }
    }

    @Override
    public void refreshDialogs() {
        orderPresenter.resetPreview();
        super.refreshDialogs();
    }

    public void onQuantityChange(final char side, final int quantity) {
        // The Handler exists only after refreshPerformanceDetails found an allowed contract with a
        // spec; otherwise quantity changes are dropped.
        if (handler2 != null) {
            // Cancelling the pending runnable and posting a new one means only the last value of a
            // burst arrives, 500 ms after the last call. A sell is negated: side 'S' with 100
            // sends -100.
            handler2.removeCallbacks(quantityRunnable);

            // debounce quantity updates sent to the performance details
            quantityRunnable = new Runnable() {
                @Override
                public void run() {
                    if (performanceDetails != null) {
                        try {
                            performanceDetails.setQuantity(side == 'S' ? quantity * -1 : quantity);
                        } catch (JSONException e) {
                            AppLog.logAlert("Could not send quantityChange message to Performance Details: " + e);
                        }
                    }
                }
            };
            handler2.postDelayed(quantityRunnable, 500);
        }
    }

    /**
     * The chart panel, when the screen has one (setOrderActivity), is switched to the new account as well, and the account data is asked
     * for the new account (refreshAll).
     */
    public void resetAccount(Account currentAccount) {
        orderPresenter.resetAccount(currentAccount);
        // The panel is set only through setOrderActivity.
        if (orderActivity != null) {
            orderActivity.setAccount(currentAccount);
        }
        refreshAll();
    }

    public void refreshAll() {
        orderPresenter.requestRulesForLastAccount();
        // Unsubscribe then subscribe restarts the MTA feed under the account just set.
        orderPresenter.unsubscribeMta();
        orderPresenter.subscribeMta();
    }

    public void setAutoUpdate(boolean turnOn) {
        if (turnOn) {
            orderPresenter.subscribeMta();
        } else {
            orderPresenter.unsubscribeMta();
        }

        // Rules are re-requested whether the feed was turned on or off.
        orderPresenter.requestRulesForLastAccount();
    }

    public void releaseResources() {
        orderPresenter.requestPriceCap();
    }

    public void savePriceCapNoChange(PriceCapPreset preset) {
        orderPresenter.savePriceCapWithChange(preset, false);
    }

    public void savePriceCap(PriceCapPreset preset) {
        // Saves the preset, then records it with change set to true; savePriceCapNoChange skips
        // the save and passes false.
        orderPresenter.savePriceCap(preset);
        orderPresenter.savePriceCapWithChange(preset, true);
    }

    /**
     * Asks once for the market data that a snapshot-only contract shows; false when nothing was
     * requested.
     */
    public boolean requestSnapshot() {
        return orderPresenter.requestMarketData();
    }

    public RecordDispatcher getSnapshotDispatcher() {
        return snapshotDispatcher;
    }

    public void setSnapshotDispatcher(RecordDispatcher snapshotDispatcher) {
        this.snapshotDispatcher = snapshotDispatcher;
    }

    /**
     * The callback of order record requests, such as a manual order time, sent for this order.
     */
    public ContractListener getRequestCallback() {
        return orderPresenter.getOrderCancelCallback();
    }

    public void createTradeAlert() {
        orderPresenter.requestMtaAlert();
    }

    /**
     * Opens the mid-price help page; the account help page stands in when no link is configured.
     */
    public void openMidPriceWebHelp() {
        // The first argument is the link key and the second is the fallback URL. The result comes
        // back as an Object and is cast to String before it is opened.
        fetchLink("mid_price_more", ExternalUrls.getAccountHelpUrl(), new ExternalUrls.UrlFetchCallback() {
            @Override
            public void onResult(Object url) {
                openUrl((String) url, true, null);
            }
        });
    }

    public void setOrderActivity(OrderEditPanel activity) {
        orderActivity = activity;
        // Added as a child so the panel follows this subscription's lifecycle.
        addChild(orderActivity);
    }

}
