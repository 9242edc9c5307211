/*
 * Drives an order ticket's server subscriptions: order rules, market data, order status, order
 * messages, previews, price-cap presets and an alert tied to account data. Work starts through the
 * host's deferred and progress states (start2) and ends with host.clearState once replies arrive;
 * rules and price-cap replies are posted back to the host before they touch the view or fields.
 * subscribe and doSubscribe attach listeners and ask for rules, unsubscribe undoes them, and
 * restart runs both with resubscribing set so market data is neither re-requested nor resumed.
 * Rules replies set or merge orderRules and rebuild orderState, which the status, preview and
 * hourglass logic then read. onResume and onPause bind and unbind the record dispatchers'
 * listeners.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import messages.InvalidDataException;
import messages.fields.FieldEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.Account;
import account.AccountReadyTask;
import account.AccountSubscriber;
import account.AllocationDataHolder;
import alerts2.AlertActionListener;
import alerts2.AlertCategory;
import alerts2.AlertInfo;
import alert.AlertStatuses;
import alerts2.SendAlertRequest;
import atws.shared.R;
import atws.shared.activity.alerts.AlertDiffs;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.app.WorkerThread;
import atws.shared.dialogs.AbstractSuppressibleDialog;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.connection.Providers;
import atws.shared.recordupdate.RecordDispatcher;
import atws.shared.util.FeatureToggles;
import atws.shared.util.ResultCallback;
import atws.shared.util.UiUtils;
import app.control.ContractRecord;
import app.control.Control;
import app.control.MktDataAvailability;
import app.control.RequestSource;
import fields.FieldIds;
import fields.FieldSet;
import app.mta.MtaAlertDetails;
import app.order.ContractDetails;
import app.order.ContractListener;
import app.order.DataListener;
import app.order.ExchangeDescriptor;
import app.order.DecisionMakerManager;
import app.order.MessageListener;
import app.order.MuniCompliance;
import app.order.OrderChangeType;
import app.order.OrderRecord;
import app.order.PriceRules;
import app.order.QuoteCache;
import app.order.OrderRulesResponse;
import app.order.OrderStatuses;
import app.order.OrderType2;
import app.order.QuoteView;
import app.order.TimeInForce;
import af.preview.OrderPreviewRequest;
import af.preview.PreviewAdapter;
import af.preview.PreviewListener;
import app.core.AppLog;
import app.core.ObjectList;

/**
 * The constructor registers the host with the activity provider and asks Control for a second
 * contract record under AccountSubscriber.ACCOUNT_KEY_3, kept as priceSubscription.
 */
public class OrderSubscriptionLogic  {

    /**
     * Inner task classes are built through this reference (host.super and host.new), so it must be
     * assigned before those constructors run, as the constructor does.
     */
    final AbstractDialogActivity<?> host;

    private final DialogCallbacks config;
    
    /**
     * Set once in the constructor: DEFAULT_RULE_SET when the contract's account is the
     * all-accounts entry, otherwise an empty FieldSet. Only primary requests through requestRules
     * pass it; secondary and price-cap requests pass null.
     */
    private FieldSet ruleConfig;

    ActivityStateBinder.ProgressDialogState restoreTask;

    private RecordDispatcher contractData;

    private RecordDispatcher accountData;

    private AccountReadyTask rulesTask;

    /**
     * The four contract fields sent with primary rule requests for an all-accounts ticket.
     */
    private final static FieldSet DEFAULT_RULE_SET = new FieldSet(
            FieldIds.SYMBOL, FieldIds.EXCHANGE, FieldIds.SEC_TYPE, FieldIds.CURRENCY
    );

    /**
     * Unboxed from the constructor's openClose Boolean, so that argument must be non-null. It adds
     * "CLS" to the rules field list, goes with every rules request and feeds FallbackQuoteView.
     */
    private final boolean withClosing;

    /**
     * Captured by each rules request; a reply is applied only if this field still equals the side
     * it was sent with.
     */
    private char side;

    private RecordDispatcher orderData;

    private final OrderPreviewTask previewTask;

    /**
     * hourglassTask covers repricing rule requests and refreshTask covers all other types;
     * startRulesTask picks one and notifyHourglass clears the same one.
     */
    private ActivityStateBinder.ProgressDialogState hourglassTask;
    private ActivityStateBinder.ProgressDialogState refreshTask;
    /**
     * Started only by startRetrieve.
     */
    private ActivityStateBinder.ProgressDialogState rulesPreviewTask;

    private StatusSubscriptionTask statusTask;

    private ActivityStateBinder.ErrorDialogState errorDialog;

    /*
     * id of the pending rules request, cancelled before a new one is sent
     */
    private String rulesRequestId;

    /**
     * Read and written only through setSubscribed and isSubscribed; startStatusSubscription checks
     * host.isSubscribed, not this flag.
     */
    private final AtomicBoolean subscribed = new AtomicBoolean(false);

    /**
     * Returned by getOrderCancelCallback. On success a non-empty symbol is shown as a host
     * message; an empty one clears the host's current state with clearState(null).
     */
    private final ContractListener orderCancelCallback = new ContractListener() {

        @Override
        public void onSuccess(OrderRecord res) {
            String symbol = res.getSymbol();
            String msg = "requestCancelOrder OK: " + symbol + ", failureList=" + res.getExchange();
            if (AppLog.isTraceEnabled()) {
                AppLog.warn(msg);
            }
            if (AppLog.hasText(symbol)) {
                host.onMessage(symbol);
            } else {
                host.clearState(null);
            }
        }

        @Override
        public void onError(String errorMessage) {
            AppLog.logAlert("Order cancel failed: " + errorMessage);
            host.onMessage(errorMessage);
        }
    };

    /**
     * Lets one preview request be in flight at a time: previewKey holds the encoded pending
     * request, and every read or clear of it is done under lock.
     */
    private class OrderPreviewTask extends ActivityStateBinder.DeferredState {
        private String previewKey;

        private final Object lock = new Object();

        OrderPreviewTask() {
            host.super(true);
        }

        @Override
        protected void execute() {
            synchronized (lock) {
                // A second start while a key is set is dropped; the key is cleared again on a
                // response, on an error, when the send fails, or in cancelPreview.
                if (!AppLog.isEmptyText(previewKey)) {
                    AppLog.logWithFlag(String.format("OrderPreview request was ignored since previews [%s] already in progress.", previewKey), true);
                    return;
                }
            }
            ContractDetails order;

            try {
                // An InvalidDataException from building the order shows its message and applies an
                // empty Response so the view drops any old preview.
                order = view.buildOrder(false);
            } catch (InvalidDataException e) {
                host.onMessage(e.getMessage());
                view.applyPreset(new OrderPreviewRequest.Response());
                AppLog.logError(String.format("OrderPreview request failed due '%s'", e.getMessage()), e);
                return;
            }
            OrderPreviewRequest request = new OrderPreviewRequest();
            order.writeTo(request);
            // The encoded request is kept so that cancelPreview can hand the same key to
            // sendFixMessageRequest.
            previewKey = FieldEncoder.DEFAULT.encode(request);
            boolean sent =
                    !AppLog.isEmptyText(Control.getInstance().sendPreviewRequest(request, new PreviewAdapter(new PreviewListener() {
                        @Override
                        public void showResponse(OrderPreviewRequest.Response response) {
                            // The response is logged only while Control reports it is
                            // authenticating.
                            if (Control.isAuthenticating()) {
                                AppLog.logWithFlag("OrderPreview data:" + ((response != null) ? response.toString() : "null"), true);
                            }
                            view.applyPreset(response != null ? response : new OrderPreviewRequest.Response());
                            // Reached only after applyPreset, and getErrors is called only on a
                            // non-null response, so a null response shows an empty preview.
                            List<String> errors = response != null ? response.getErrors() : null;
                            if (errors != null && !errors.isEmpty()) {
                                // Joins the errors with newlines: ["A", "B"] becomes "A\nB", shown
                                // as a single host message.
                                StringBuilder message = new StringBuilder();
                                for (String error : errors) {
                                    if (message.length() > 0) {
                                        message.append("\n");
                                    }
                                    message.append(error);
                                }
                                host.onMessage(message.toString());
                            }
                            synchronized (lock) {
                                previewKey = null;
                            }
                        }

                        @Override
                        public void showError(String message) {
                            host.onMessage(message);
                            synchronized (lock) {
                                previewKey = null;
                            }
                            AppLog.logAlert(String.format("OrderPreview request failed due '%s'", message));
                        }

                        @Override
                        public void showMessage(String message) {
                            // A message is treated like an error (shown, key cleared, logged) and
                            // then the view's preview is emptied.
                            showError(message);
                            resetPreview();
                        }
                    })));
            // An empty id from sendPreviewRequest counts as not sent, and previewKey is cleared in
            // that case.
            if (!sent) {
                synchronized (lock) {
                    previewKey = null;
                }
                view.applyPreset(new OrderPreviewRequest.Response());
                AppLog.logWithFlag("OrderPreview request failed to send, probably not connected yet.", true);
            }
        }

        /**
         * Sends the pending key to sendFixMessageRequest only when one is set, then clears it in
         * every case so the next execute is not dropped.
         */
        private void cancelPreview() {
            synchronized (lock) {
                if (AppLog.hasText(previewKey)) {
                    getManager().sendFixMessageRequest(previewKey);
                }
                previewKey = null;
            }
        }
    }

    private final ContractRecord contract;
    /**
     * True only while restart runs; doSubscribe then skips requestMarketData and unsubscribe skips
     * resumeMarketData.
     */
    private boolean resubscribing;

    private OrderEntryView view;

    private final String overrideKey;

    /**
     * pendingInit and pendingSave are combined in unsubscribe as pendingInit && sendOnClose ||
     * pendingSave, the flag given to removeList, and both are reset there.
     */
    private boolean pendingInit;
    private final OrderType2 orderType;
    private QuoteView orderState;

    private boolean pendingSave;

    private OrderEntryDataHolder.TifConflictHolder confirmation;
    /**
     * Feeds orderData in onResume, and orderData is added to its list in subscribeMta and
     * resetAccount.
     */
    private final ContractRecord priceSubscription;

    /**
     * Created once, by the first startStatusSubscription call; later calls leave it as is.
     */
    private OrderPreviewPresenter statusSubscription;

    /**
     * Constructor price; used for INITIAL_LIMIT rule requests. The separate price field stays null
     * until setPrice and is what FallbackQuoteView gets.
     */
    private final Double presetPrice;

    private boolean mtaSubscribed = false;

    /**
     * Market-data source used by requestMarketData: armRefresh makes the next event refresh the
     * view once, and every event, that one included, is forwarded to accountData when present.
     */
    private class PortfolioListener implements RequestSource {

        private boolean armed;

        @Override
        public FieldSet getRequest() {
            // With no accountData, FieldSet.EMPTY is requested.
            return accountData == null ? FieldSet.EMPTY : accountData.getFieldSet();
        }

        @Override
        public void onEvent(ContractRecord contract) {
            if (armed) {
                armed = false;
                refreshView();
            }
            if (accountData != null)
                accountData.onEvent(contract);
        }

        void armRefresh() {
            armed = true;
        }
    }

    private OrderRulesResponse orderRules;
    private PriceCapGetPresetResponse priceCap;
    private Long orderId;

    private boolean sendOnClose;

    /**
     * Carries the ids from updateStatusIds into execute, which starts the status subscription with
     * reRequest true.
     */
    private class StatusSubscriptionTask extends ActivityStateBinder.DeferredState {

        private Long orderId;

        private void setOrderId(Long orderId) {
            this.orderId = orderId;
        }

        private Long parentId;

        private void setParentId(Long parentId) {
            this.parentId = parentId;
        }


        private StatusSubscriptionTask() {
            host.super(false);
        }

        @Override
        public void show() {
            if (host.getActivity() != null) {
                // Pushes the outer orderId, which startStatusSubscription sets, not this task's
                // own field. If the presenter's order task is running this state is cleared;
                // otherwise initial rules are requested.
                view.setOrderId(OrderSubscriptionLogic.this.orderId);
                if (statusSubscription != null && statusSubscription.getOrderTask().isRunning()) {
                    host.clearState(this);
                } else {
                    requestInitialRules();
                }
            }
        }

        @Override
        public void dismiss() {
        }

        @Override
        protected void execute() {
            startSubscriptionWithParent(orderId, parentId, true);
        }
    }

    /**
     * Progress state that fetches the alert on the worker thread, makes sure it has a trade
     * condition and saves it only when that changed it.
     */
    private class MtaAlertTask extends ActivityStateBinder.ProgressDialogState {

        private MtaAlertDetails details = new MtaAlertDetails();

        MtaAlertTask() {
            host.super(false);
        }

        @Override
        protected void onExecute() {
            super.onExecute();
            WorkerThread.getInstance().submit(new Runnable() {
                @Override
                public void run() {
                    AbstractSuppressibleDialog.suppress(25);
                    details.request(new AlertActionListener() {

                        public void onSuccess() {
                            processMtaAlert();
                        }

                        @Override
                        public void onFailure() {
                            String text = details.getErrorText();
                            AppLog.logAlert("requestMtaAlert FAIL: " + text);
                            errorDialog.showError(AppResources.getString(R.string.MTA_ALERT_FAILED), text);
                        }

                    }, false);
                }
            });
        }

        void processMtaAlert() {
            AlertInfo origAlert = details.getAlert();
            // The original is snapshotted and a copy is edited, so AlertDiffs.isUnchanged at the
            // end compares the original with the edited copy.
            AlertDiffs.snapshot(origAlert);
            AlertInfo alert = origAlert.copy();
            AppLog.warn("  initialMtaCreated=" + ApplicationSettings.instance.isMtaCreated() + ", alert status = " + origAlert.getStatus());
            // Defaults are applied only while settings say no alert has been created and the
            // alert's status is initial; a successful save sets the setting, so later runs skip
            // this.
            if (!ApplicationSettings.instance.isMtaCreated() && AlertStatuses.isInitial(origAlert.getStatus())) {
                AppLog.warn("  this is very first MTA alert - apply defaults...");
                view.applyUpdate(alert);
                AppLog.warn("   alert=" + alert);
            }

            AlertInfo.Condition tradeCondition = null;
            ObjectList conditions = alert.getConditions();
            for (AlertInfo.Condition c : (Iterable<AlertInfo.Condition>) conditions) { // check if alert has trade condition set
                AppLog.warn("  condition=" + c);
                // The first condition whose category id matches AlertCategory.QUINARY is taken as
                // the trade condition; the loop stops there.
                if (c.getCategoryId().intValue() == AlertCategory.QUINARY.getId()) {
                    AppLog.warn("   got tradeCondition");
                    tradeCondition = c;
                    break;
                }
            }
            if (tradeCondition == null) {
                // When there is none, the last existing condition gets the ticket's symbol and
                // DEFAULT_CONDITION is appended; on an empty list only the append happens.
                if (!conditions.isEmpty()) {
                    ((AlertInfo.Condition) conditions.get(conditions.size() - 1)).setSymbol(view.getSymbol());
                }
                AppLog.warn("  trade condition not found - adding new one...");
                conditions.add(AlertInfo.DEFAULT_CONDITION);
                AppLog.warn("   alert=" + alert);
            }

            if (!AlertDiffs.isUnchanged(origAlert, alert)) {// save alert since it is changed
                saveMtaAlert(alert);
            } else {
                AppLog.warn("  alert was NOT changed, nothing to save");
                // mtaAlertTask is this same instance, built in the constructor.
                host.clearState(mtaAlertTask);
            }
        }

        void saveMtaAlert(AlertInfo alert) {
            Long alertId = alert.getAlertId();
            AppLog.warn("  alert was changed (alertId=" + alertId + "), saving...");
            // An alert with no id is never sent, and in that case the progress state is
            // cleared here.
            if (alertId == null) {
                host.clearState(MtaAlertTask.this);
            } else {
                final SendAlertRequest request = new SendAlertRequest();
                request.sendAlert(false, alert, new AlertActionListener() {

                    public void onSuccess() {
                        AppLog.warn("send MtaAlert OK");
                        // The setting is written only on the first successful save.
                        if (!ApplicationSettings.instance.isMtaCreated()) {
                            ApplicationSettings.instance.setMtaCreated(true);
                        }
                        
                        host.clearState(MtaAlertTask.this);
                    }

                    @Override
                    public void onFailure() {
                        String text = request.getErrorText();
                        AppLog.logAlert("send MtaAlert FAILED: '" + text + "' : " + alert);
                        errorDialog.showError(AppResources.getString(R.string.MTA_ALERT_FAILED), text);
                    }

                });
            }
        }
    }

    private MtaAlertTask mtaAlertTask;
    private PortfolioListener portfolioListener;
    private ActivityStateBinder.BlockingProgressState priceCapLoader;
    /**
     * Last info text from the order messages listener; onResume writes it back into the view, and
     * the listener's onError clears it.
     */
    private String errorText;

    /**
     * May stay null: onPause and PortfolioListener check for null, but onResume's streaming path
     * calls it directly, so it must be set before that path runs.
     */
    public void setAccountData(RecordDispatcher accountData) {
        this.accountData = accountData;
    }

    /**
     * Must be set before onResume and onPause: the non-streaming branch of onResume and every
     * onPause use it without a null check.
     */
    public void setContractData(RecordDispatcher contractData) {
        this.contractData = contractData;
    }

    /**
     * Must be set before onResume and onPause, which use it without a null check.
     */
    public void setOrderData(RecordDispatcher orderData) {
        this.orderData = orderData;
    }

    public void setPrice(Double priceSet) {
        this.price = priceSet;
    }

    private Double price;

    public void setView(OrderEntryView view) {
        this.view = view;
    }

    public void setSendOnClose(boolean sendOnClose) {
        this.sendOnClose = sendOnClose;
    }

    public void setSide(char side) {
        this.side = side;
    }

    public void setPendingInit(boolean pendingInit) {
        this.pendingInit = pendingInit;
    }

    public void setPendingSave(boolean pendingSave) {
        this.pendingSave = pendingSave;
    }

    public void setSubscribed(boolean b) {
        subscribed.set(b);
    }

    /**
     * Field order matters: host is assigned before any host.super or host.new construction below,
     * and the tasks exist before subscribe can start them.
     */
    public OrderSubscriptionLogic(AbstractDialogActivity host, 
                                  DialogCallbacks config,
                                  OrderEntryView view, 
                                  ContractRecord contract, 
                                  char side,
                                  Boolean openClose, 
                                  String overrideKey, 
                                  OrderType2 orderType, 
                                  Double price) {
        this.portfolioListener = new PortfolioListener();
        this.host = host;
        this.config = config;
        this.view = view;
        this.rulesPreviewTask = host.new DefaultProgressState();
        this.refreshTask = host.new DefaultProgressState();
        this.statusTask = new StatusSubscriptionTask();
        this.mtaAlertTask = new MtaAlertTask();
        this.errorDialog = host.new ErrorDialogState(58, false);
        this.previewTask = new OrderPreviewTask();
        // The runnable given to this state releases the host's current state and asks the host to
        // schedule a check.
        this.hourglassTask = host.new ProgressDialogState(true, new Runnable() {
            public void run() {
                hourglassTask.releaseCurrent();
                host.scheduleCheck();
            }
        });
        // restoreTask is built only when recovery is declined at construction; otherwise it stays
        // null and subscribe goes straight to doSubscribe. Its onExecute waits for
        // DecisionMakerManager to finish loading, clears itself, then subscribes.
        if (Control.getInstance().stopAuth().isIbKeyUuidRecoveryDeclined()) {
            this.restoreTask = host.new DefaultProgressState() {
                @Override
                protected void onExecute() {
                    DecisionMakerManager.INSTANCE.whenLoaded(new Runnable() {
                        @Override
                        public void run() {
                            host.clearState(restoreTask);
                            doSubscribe();
                        }
                    });
                }
            };
        }
        this.priceCapLoader = host.new BlockingProgressState();

        this.contract = contract;
        this.side = side;
        this.withClosing = openClose;
        // Example: a contract whose account key resolves to Account.ALL_ACCOUNT gets the
        // four-field DEFAULT_RULE_SET; any other account gets an empty set.
        this.ruleConfig = Account.ALL_ACCOUNT.equals(Account.findAccount(contract.getAccountKey())) ? DEFAULT_RULE_SET : new FieldSet();
        this.overrideKey = overrideKey;
        this.orderType = orderType;
        this.presetPrice = price;
        Providers.getActivityProvider().addActivity(host);
        this.priceSubscription = getManager().requestContract(AccountSubscriber.ACCOUNT_KEY_3);
    }

    private static Control getManager() {
        return Control.getInstance();
    }

    public ContractRecord getContract() {
        return contract;
    }

    public RecordDispatcher getContractData() {
        return contractData;
    }

    public RecordDispatcher getOrderData() {
        return orderData;
    }

    public RecordDispatcher getAccountData() {
        return accountData;
    }

    /**
     * Looks up Control's record for this contract's conidEx, which may be a different object from
     * the contract field; used for the streaming source and the activity check.
     */
    private ContractRecord getContractDetails() {
        return getManager().findContract(contract.getConidEx());
    }

    public OrderRulesResponse getOrderRules() {
        return orderRules;
    }

    public ContractListener getOrderCancelCallback() {
        return orderCancelCallback;
    }

    /**
     * Set true only when a matching rules reply is applied while the host still has an activity.
     */
    public boolean isRulesReceived() {
        return rulesReceived;
    }

    public QuoteView getOrderState() {
        return orderState;
    }

    public PriceCapGetPresetResponse getPriceCap() {
        return priceCap;
    }

    public Long getOrderId() {
        return orderId;
    }

    public boolean isSubscribed() {
        return subscribed.get();
    }

    /**
     * Requires orderRules to be set, since getTifRules is called on it. The account comes from
     * selectAccount over the rules' allowed accounts, a tif error opens dialog 137, and orderState
     * becomes a FallbackQuoteView built from the rules, price, side, withClosing and the chosen
     * account.
     */
    public void loadOrderRules() {
        Account currentAcc = getManager().getSelectedAccount();
        List<Account> validAccounts = findAccounts(orderRules);
        Account nextAcc = selectAccount(validAccounts, currentAcc);
        if (!AppLog.areEqual(currentAcc, nextAcc)) {
            AppLog.logWithFlag(String.format("OrderSubscriptionLogic.processOrderRules: ignoring default account %s since is of range %s, selecting %s",
                    currentAcc, validAccounts, nextAcc), true);
        }
        MuniCompliance tifRules = orderRules.getTifRules();
        if (tifRules != null && tifRules.getError() != null) {
            view.getActivity().showDialog(137);
        }
        orderState = new QuoteView.FallbackQuoteView(orderRules, price, side, withClosing, nextAcc);
    }

    /**
     * With null rules, null names are passed on with the flag value 113L.
     */
    public static List<Account> findAccounts(OrderRulesResponse rules) {
        return AllocationDataHolder.getAllocationsByFlagsAndNames(113L, rules != null ? rules.getOptAccounts() : null);
    }

    /**
     * Order of choice: with no list, keep the current account; then the current account if listed;
     * then all-accounts if listed; otherwise the first entry.
     */
    public static Account selectAccount(List<Account> validAccounts, Account currentAcc) {
        Account nextAcc;
        if (AppLog.isEmptyList(validAccounts)) {
            nextAcc = currentAcc; // no info available, keep selected account
        } else if (validAccounts.contains(currentAcc)) {
            nextAcc = currentAcc; // selected account is OK - keep it
        } else if (validAccounts.contains(Account.ALL_ACCOUNT)) {
            nextAcc = Account.ALL_ACCOUNT;
        } else {
            // Example: list [A, B], current account C and no all-accounts entry gives A.
            nextAcc = validAccounts.get(0); // get first acceptable account
        }
        return nextAcc;
    }

    /**
     * Only the first call does anything. The presenter's attach is posted to the host rather than
     * run inline, orderState is replaced by the presenter's request built from orderRules, and the
     * task starts only when the host is subscribed, with reRequest forced true if the order task
     * is already running.
     */
    public void startStatusSubscription(Long orderId, boolean reRequest) {
        if (statusSubscription == null) {
            this.orderId = orderId;
            statusSubscription = new OrderPreviewPresenter(config, this.orderId);
            host.post(new Runnable() {
                @Override
                public void run() {
                    statusSubscription.attach(view);
                }
            });
            orderState = statusSubscription.createRequest(orderRules);
            if (host.isSubscribed()) {
                reRequest |= statusSubscription.getOrderTask().isRunning();
                statusSubscription.startTask(reRequest);
            }
        }
    }

    /**
     * The parent id is used only while no orderId has been set yet and it differs: orderId 7 with
     * parentId 5 subscribes to 5.
     */
    public void startSubscriptionWithParent(Long orderId, Long parentId, boolean reRequest) {
        if (this.orderId == null) {
            if (parentId != null) {
                if (!AppLog.areEqual(parentId, orderId)) {
                    AppLog.logWithFlag("Status Subscribtion is starting with Parent ID=" + parentId + " instead of Order ID=" + orderId, true);
                    orderId = parentId;
                }
            }
        }
        startStatusSubscription(orderId, reRequest);
    }

    public void setConfirmation(OrderEntryDataHolder.TifConflictHolder confirmation) {
        this.confirmation = confirmation;
    }

    private boolean rulesReceived;

    /**
     * Streaming tickets bind accountData to the last quote with Control's record as source; others
     * bind contractData to the bid quote with the ticket's contract. orderData always binds the
     * ask quote to priceSubscription.
     */
    public void onResume(Activity activity) {
        if (isUsingStreaming()) {
            accountData.setListener(view.getLastQuote());
            accountData.setRecordSource(getContractDetails());
        } else {
            contractData.setListener(view.getBidQuote());
            contractData.setRecordSource(contract);
        }

        orderData.setListener(view.getAskQuote());
        orderData.setRecordSource(priceSubscription);

        if (statusSubscription != null) {
            statusSubscription.attach(view);
        }

        if (errorText != null) {
            view.setSymbol(errorText);
        }
    }

    public void onPause(Activity activity) {
        contractData.setListener(null);
        if (accountData != null) {
            accountData.setListener(null);
        }
        orderData.setListener(null);

        if (statusSubscription != null) {
            statusSubscription.detach();
        }
    }

    /**
     * Sends the contract id to sendLogoutRequest first; unsubscribe sends it to sendLoginRequest.
     * restoreTask is used only if it was built and recovery is still declined.
     */
    public void subscribe() {
        getManager().sendLogoutRequest(getContract().getConidEx());
        if (Control.getInstance().stopAuth().isIbKeyUuidRecoveryDeclined() && restoreTask != null) {
            restoreTask.start2();
        } else {
            doSubscribe();
        }
    }

    final void doSubscribe() {
        // Rules are asked for only while none are held. In the delayed mode, any earlier
        // AccountReadyTask is cancelled first, and the fired flag makes the request go out once
        // even if onReady runs more than once.
        if (orderRules == null) {
            if (!getManager().stopAuth().isDelayedRulesRequest()) {
                requestRules(getContract(), side, getRequestType());
            } else {
                cancelRulesTask();
                rulesTask = new AccountReadyTask("OrderSubscriptionLogic-OrdRules") {
                    private final AtomicBoolean fired = new AtomicBoolean();

                    @Override
                    protected void onReady() {
                        if (!fired.getAndSet(true)) {
                            requestRules(getContract(), side, getRequestType());
                        }
                    }
                };
                rulesTask.subscribe();
            }
        }

        if (isUsingStreaming()) {
            if (!resubscribing) {
                requestMarketData();
            }
        } else {
            // Non-streaming tickets put contractData on the contract's list; refreshSubscription
            // takes it off and switches to streaming.
            contract.addList(contractData);
        }
        // The status task is restarted without a forced re-request unless orderState reports a
        // done status.
        if (statusSubscription != null && (!orderState.hasStatus() || !OrderStatuses.isDoneStatus((String) orderState.getStatusText()))) {
            statusSubscription.startTask(false);
        }

        subscribeToMessages(view.getDialogTarget());

        if (ApplicationSettings.instance.isOrderEditAccountData()) {
            subscribeMta();
        }
        // The view is locked once the feature toggles finish loading.
        FeatureToggles.getInstance().loadFeatures(new FeatureToggles.FeaturesCallback() {
            @Override
            public void onComplete() {
                view.lock();
            }
        });
        Providers.getActivityProvider().addActivity(host);
        AppLog.logWithFlag("OrderSubscription " + " subscribed", true);
    }

    private boolean isUsingStreaming() {
        // Streaming here means the contract's market data type is indicative-only per
        // MktDataAvailability.
        return MktDataAvailability.isIndicativeOnly(contract.getMktDataType());
    }

    public void refreshSubscription() {
        contract.removeList(contractData);
        requestMarketData();
    }
    
    /**
     * True when the snapshot age is greater than Control's update interval: age 5 with interval 3
     * gives true, age 3 with interval 3 gives false.
     */
    public static boolean isContractActive(ContractRecord mDetails) {
        return mDetails.getSnapshotAge() > getManager().getUpdateInterval();
    }

    /**
     * Returns false with no request when the check on Control's record fails. Otherwise the
     * listener is armed before the request so its first event refreshes the form once, and the
     * form is also refreshed right away.
     */
    public boolean requestMarketData() {
        String conidEx = contract.getConidEx();

        if (!OrderSubscriptionLogic.isContractActive(getContractDetails())) {
            return false;
        }

        portfolioListener.armRefresh();
        Control.getInstance().requestMarketData(conidEx, portfolioListener, MktDataAvailability.STREAMING);
        refreshView();
        return true;
    }

    private void refreshView() {
        // The field is read once into a local so the null check and the call use the same
        // reference.
        OrderEntryView view = this.view;
        if (view != null) {
            view.refreshForm();
        }
    }

    /**
     * Example: LIMIT with preset price 101.5 gives INITIAL_LIMIT; any other type, or a null or
     * unset preset, gives INITIAL.
     */
    private OrderChangeType getRequestType() {
        return !AppLog.isNullOrUnset(presetPrice) && OrderType2.LIMIT.equals(orderType) ? OrderChangeType.INITIAL_LIMIT : OrderChangeType.INITIAL;
    }

    /**
     * The mtaSubscribed flag keeps the list from being added twice, and unsubscribeMta works only
     * after a matching subscribe. The contract's position and the account record's buying power are
     * asked for the ticket's account, the contract's first so that the buying power's update finds it.
     */
    public void subscribeMta() {
        // Also gated by the user's isMtaAllowed setting; doSubscribe calls this only when
        // isOrderEditAccountData is on.
        if (!mtaSubscribed && Control.getInstance().getUserSettings().isMtaAllowed()) {
            priceSubscription.addList(orderData, true);
            Control.getInstance().subscribeOrderDetails(view.getDialogTarget(), contract);
            Control.getInstance().subscribeOrderDetails(view.getDialogTarget(), priceSubscription);
            mtaSubscribed = true;
        }
    }

    public void unsubscribeMta() {
        // Undoes subscribeMta by removing orderData and calling the same two subscribeOrderDetails
        // requests with a null target.
        if (mtaSubscribed) {
            priceSubscription.removeList(orderData, true);
            Control.getInstance().subscribeOrderDetails(null, contract);
            Control.getInstance().subscribeOrderDetails(null, priceSubscription);
            mtaSubscribed = false;
        }
    }

    private void subscribeToMessages(Account account) {
        Control manager = Control.getInstance();
        // overrideKey, when given, replaces the conidEx as the message key. Info text goes into
        // the view's symbol field and errorText; an error clears both.
        String key = this.overrideKey == null ? contract.getConidEx() : this.overrideKey;
        manager.requestOrderMessages(key, account, new MessageListener() {
            @Override
            public void onInfo(String message) {
                view.setSymbol(message);
                errorText = message;
            }

            @Override
            public void onError(String error) {
                view.setSymbol(null);
                errorText = null;
            }
        });
    }

    /**
     * Order of teardown: submit the view's order, drop contractData (the pending flag decides
     * removeList's second argument), undo MTA, reset the pending flags, stop status, cancel
     * preview and delayed rules, resume market data unless restarting, then unsubscribe order
     * messages.
     */
    public void unsubscribe() {
        view.submitOrder();
        contract.removeList(contractData, pendingInit && sendOnClose || pendingSave);
        unsubscribeMta();
        pendingInit = false;
        pendingSave = false;
        if (statusSubscription != null) {
            statusSubscription.stopTask();
        }
        previewTask.cancelPreview();
        cancelRulesTask();
        if (isUsingStreaming() && !resubscribing) {
            getManager().resumeMarketData(getContract().getConidEx());
        }
        getManager().unsubscribeOrder(null, view.getDialogTarget(), null);
        getManager().sendLoginRequest(getContract().getConidEx());
        AppLog.logWithFlag("OrderSubscription " + " unsubscribed", true);
    }

    private void cancelRulesTask() {
        // Read into a local before the null check and unsubscribe, then the field is cleared so
        // doSubscribe can make a new task.
        AccountReadyTask rulesTask = this.rulesTask;
        if (rulesTask != null) {
            rulesTask.unsubscribe();
            this.rulesTask = null;
        }
    }

    public void restart() {
        resubscribing = true;
        unsubscribe();
        subscribe();
        resubscribing = false;
    }

    /**
     * Primary requests send the ticket's ruleConfig as the field set.
     */
    public void requestRules(ContractRecord contract, char side, OrderChangeType type) {
        requestRulesInternal(contract, side, type, null, ruleConfig);
    }

    /**
     * Only repricing types with non-null presets are sent; other calls log with a new Exception
     * for its stack trace and return. The field set is null.
     */
    public void requestSecondaryRules(OrderChangeType type, JSONObject presets) {
        if (!OrderChangeType.isRepricing(type)) {
            AppLog.logError("OrderSubscription invalid non secondary request type! " + type, new Exception());
            return;
        }

        if (presets == null) {
            AppLog.logError("OrderSubscription null secondary presets JSON! ", new Exception());
            return;
        }
        requestRulesInternal(getContract(), side, type, presets, null);
    }

    private void requestRulesInternal(final ContractRecord contract, final char side, final OrderChangeType type, final JSONObject additionalParams, final FieldSet ruleConfig) {
        // A null type logs an alert and returns before any progress state starts.
        if (type == null) {
            AppLog.logAlert("Order rules request type is null! Cannot request order rules.");
            return;
        }
        final String conidEx = contract.getConidEx();
        AppLog.logWithFlag("Requesting rules for conidEx=" + conidEx, true);
        // The progress state starts before the send, and the previous request id is handed to
        // sendFixMessageRequest before the new id is stored at the end.
        startRulesTask(type);
        Control.getInstance().sendFixMessageRequest(rulesRequestId);

        DataListener listener = new DataListener() {
            @Override
            public void onSuccess(final OrderRulesResponse orderRulesResponse) {
                handleRules(orderRulesResponse);
            }

            private void handleRules(final OrderRulesResponse res) {
                // The reply goes to the worker thread and then is posted to the host, so every
                // field and view change below runs in the host's posted runnable.
                WorkerThread.getInstance().submit(new Runnable() {
                    public void run() {
                        host.post(new Runnable() {
                            @Override
                            public void run() {
                                res.setChangeType(type);

                                rulesRequestId = null;

                                AppLog.logWithFlag("RequestRules OK. conidEx=" + conidEx + "; Response: " + res, true);

                                // Repricing replies are dropped once the hourglass state is no
                                // longer current, meaning the user closed it.
                                if (OrderChangeType.isRepricing(type) && host.getCurrentState() != hourglassTask) {
                                    AppLog.logWithFlag("Ignoring Secondary Order Rules response as user has closed hourglass state.", true);
                                    return;
                                }

                                // The reply is cached for its conidEx even when the side or
                                // contract check below fails.
                                QuoteCache.putOrderRules(conidEx, res);

                                if (side == OrderSubscriptionLogic.this.side && conidEx.equals(getContract().getConidEx())) {

                                    if (orderRules != null) {
                                        orderRules.setChangeType(type);
                                    }

                                    // Attach, order-type and price-cap replies merge price rules
                                    // into the held orderRules, which stays in place; any other
                                    // type replaces orderRules and rebuilds or reconfigures
                                    // orderState.
                                    if (OrderChangeType.isAttachOrder(type)) {
                                        PriceRules.applyAttach(type, orderRules != null ? orderRules.getPriceRules() : null, res.getPriceRules());
                                    } else if (OrderChangeType.ORDER_TYPE_CHANGE == type) {
                                        PriceRules.copyPresets(orderRules != null ? orderRules.getPriceRules() : null, res.getPriceRules());
                                    } else if (OrderChangeType.isPriceCapChange(type)) {
                                        PriceRules.copyPresets(orderRules != null ? orderRules.getPriceRules() : null, res.getPriceRules());
                                    } else {
                                        // Example: an INITIAL_LIMIT reply with preset price 101.5
                                        // has that price put into its price rules before it is
                                        // stored.
                                        if (OrderChangeType.INITIAL_LIMIT.equals(type) && !AppLog.isNullOrUnset(presetPrice)) {
                                            PriceRules.applyPrice(res.getPriceRules(), presetPrice);
                                        }
                                        orderRules = res;
                                        if (orderState instanceof QuoteView.GuardedQuoteView) {
                                            ((QuoteView.GuardedQuoteView) orderState).setConfig(res);
                                        } else {
                                            loadOrderRules();
                                        }
                                    }

                                    notifyHourglass(type);

                                    if (host.getActivity() != null) {
                                        view.setPriceAndSide(orderRules, OrderSubscriptionLogic.this.side);
                                        rulesReceived = true;
                                    }
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(final String errorMessage) {
                // On failure the view is reset if the host still has an activity; repricing
                // requests and tickets with an orderId get a host message, others an alert.
                rulesRequestId = null;

                AppLog.logWithFlag("RequestRules FAIL. conidEx=" + conidEx + "; Reason: " + errorMessage, true);

                host.post(new Runnable() {
                    @Override
                    public void run() {
                        if (host.getActivity() != null) {
                            view.reset();
                        }
                    }
                });
                if (OrderChangeType.isRepricing(type) || orderId != null) {
                    host.onMessage(errorMessage);
                } else {
                    host.showAlert(errorMessage);
                }
            }
        };
        rulesRequestId = Control.getInstance().requestOrderRules(conidEx, side, buildRulesParams(type, additionalParams), listener, ruleConfig, withClosing);
    }

    /**
     * Puts "FG" into the given params object itself, or into a new one when null. Example:
     * withClosing with a repricing type gives ["JPS", "CLS", "SCN"]. Returns null if the JSON put
     * throws.
     */
    private JSONObject buildRulesParams(OrderChangeType type, JSONObject additionalParams) {
        try {
            JSONObject params = additionalParams;
            if (params == null) {
                params = new JSONObject();
            }
            JSONArray fields = new JSONArray();
            fields.put("JPS");
            if (withClosing) {
                fields.put("CLS");
            }
            if (OrderChangeType.isRepricing(type)) {
                fields.put("SCN");
            }
            params.put("FG", fields);
            return params;
        } catch (JSONException e) {
            AppLog.logError(e.getMessage(), e);
        }
        return null;
    }

    public void requestInitialRules() {
        startRulesTask(OrderChangeType.INITIAL);
    }

    public void startRulesTask(OrderChangeType type) {
        if (!OrderChangeType.isRepricing(type)) {
            refreshTask.start2();
        } else {
            hourglassTask.start2();
        }
    }

    public void startRetrieve() {
        rulesPreviewTask.start2();
    }

    /**
     * Both ids are set before start2 so execute reads the pair.
     */
    public void updateStatusIds(Long orderId, Long parentId) {
        statusTask.setOrderId(orderId);
        statusTask.setParentId(parentId);
        statusTask.start2();
    }


    public void showRules() {
        notifyHourglass(OrderChangeType.INITIAL);
    }

    /**
     * The check runs on the worker thread and clears the state matching the type only when rules
     * are held and there is either no status presenter or its order task is running. With no
     * WorkerThread instance nothing runs.
     */
    public void notifyHourglass(final OrderChangeType type) {
        Runnable sanity = new Runnable() {
            @Override
            public void run() {
                if (orderRules != null && (statusSubscription == null || statusSubscription.getOrderTask().isRunning())) {
                    if (!OrderChangeType.isRepricing(type)) {
                        host.clearState(refreshTask);
                    } else {
                        host.clearState(hourglassTask);
                    }
                    host.scheduleCheck();
                }
            }
        };
        WorkerThread worker = WorkerThread.getInstance();
        if (worker != null) {
            worker.submit(sanity);
        }
    }

    public void requestMtaAlert() {
        mtaAlertTask.start2();
    }

    public void refreshOrder() {
        view.resetForm();
    }

    /**
     * Clears the symbol, re-subscribes order messages for the given account, and removes then
     * re-adds orderData on priceSubscription.
     */
    public void resetAccount(final Account account) {
        view.setSymbol("");
        subscribeToMessages(account);
        priceSubscription.removeList(orderData);
        priceSubscription.addList(orderData);
    }

    public void requestRulesForLastAccount() {
        subscribeToMessages(view.getDialogTarget());
    }

    /**
     * A cached preset shows the preview at once. Otherwise the blocking loader starts; a result
     * after the loader completed is ignored, and a failure only clears the loader. The result is
     * stored and shown in a posted runnable.
     */
    public void requestPriceCap() {
        if (priceCap != null) {
            view.showPreview();
            return;
        }
        try {
            priceCapLoader.start2();
            Control.getInstance().requestPriceCapPreset(new PriceCapGetPresetRequest(contract.getSymbolCode().getId(), side),
                    new PriceCapGetPresetCallback(new ResultCallback<PriceCapGetPresetResponse>() {
                @Override
                public void onResult(final PriceCapGetPresetResponse result) {
                    if (priceCapLoader.isCompleted()) {
                        return;
                    }
                    host.clearState(priceCapLoader);
                    host.post(new Runnable() {
                        public void run() {
                            priceCap = result;
                            view.showPreview();
                        }
                    });
                }

                @Override
                public void onFailure(String errorText) {
                    host.clearState(priceCapLoader);
                }
            }));
        } catch (JSONException e) {
            AppLog.logError("Error creating PriceCapGetPresetRequest: " + e.getMessage(), e);
            Toast.makeText(Providers.getCurrentActivity(), R.string.UNKNOWN_ERROR, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * The request is sent with a new PriceCapSavePresetCommand; a JSONException while building it
     * shows a short toast.
     */
    public void savePriceCap(PriceCapPreset preset) {
        try {
            PriceCapSavePresetRequest request = new PriceCapSavePresetRequest(preset, contract.getSymbolCode().getId(), side);
            Control.getInstance().sendSavePreset(request, new PriceCapSavePresetCommand());
        } catch (JSONException e) {
            AppLog.logError("Error creating PriceCapSavePresetRequest: " + e.getMessage(), e);
            Toast.makeText(Providers.getCurrentActivity(), R.string.UNKNOWN_ERROR, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * The preset's fields go under "FLDS" as presets for a price-cap rules request;
     * createNewPreset picks PRICE_CAP_CHANGE_AND_SAVE over PRICE_CAP_CHANGE, and the reply copies
     * presets into the held rules.
     */
    public void savePriceCapWithChange(PriceCapPreset preset, boolean createNewPreset) {
        try {
            JSONObject presets = new JSONObject();
            presets.put("FLDS", PriceCapSavePresetRequest.toFieldsJson(preset));
            requestRulesInternal(getContract(), side, createNewPreset ? OrderChangeType.PRICE_CAP_CHANGE_AND_SAVE : OrderChangeType.PRICE_CAP_CHANGE, presets, null);
        } catch (JSONException e) {
            AppLog.logError("Error creating PriceCapSavePresetRequest: " + e.getMessage(), e);
            Toast.makeText(Providers.getCurrentActivity(), R.string.UNKNOWN_ERROR, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs confirmation set through setConfirmation. The suggested type is the account's first
     * order type, or NONE when it lists none. Format arguments in order: tif display name, tif API
     * name, type API name, type label (the empty-type string for NONE), suggested type API name.
     */
    public String getTifError() {
        ExchangeDescriptor account = confirmation.getAccount();
        TimeInForce rtif = account.getTimeInForce();
        ObjectList validTypes = account.getOrderTypes();
        OrderType2 validType = validTypes.size() > 0 ? (OrderType2) validTypes.get(0) : OrderType2.NONE;
        
        OrderType2 type = confirmation.getType();
        String typeName = AppLog.areEqual(OrderType2.NONE, type) ? AppResources.getString(R.string.EMPTY_ORDER_TYPE) : type.getDisplayName();
        return String.format(AppResources.getString(R.string.TIF_IS_NOT_PERMITTED_FOR_ORDER_TYPE), rtif.getDisplayName(), rtif.getApiName(), type.getApiName(), typeName, validType.getApiName());
    }

    public Dialog createConfirmDialog(final OrderEntryDataHolder dataHolder) {
        // The runnables read the confirmation field when a button is pressed, not when the dialog
        // is built.
        Runnable ok = new Runnable() {
            @Override
            public void run() {
                dataHolder.dismiss(OrderSubscriptionLogic.this.confirmation, true);
            }
        };
        Runnable cancel = new Runnable() {
            @Override
            public void run() {
                dataHolder.dismiss(OrderSubscriptionLogic.this.confirmation, false);
            }
        };
        return UiUtils.createDialogWithButtons(view.getActivity(), getTifError(), R.string.YES, R.string.NO, ok, cancel);
    }

    public void requestPreview() {
        Object text = null;
        // With no order state the preview always runs; with a state, it is skipped only when the
        // status is finished.
        if (orderState != null && orderState.hasStatus()) {
            text = orderState.getStatusText();
        }
        if (orderState != null && (text != null && OrderStatuses.isDoneStatus(text.toString()))) {
            AppLog.logWithFlag(String.format("OrderSubscriptionLogic ignored to request Order preview since order status is '%s'", text), true);
            return;
        }
        // Overlapping previews are filtered inside OrderPreviewTask.execute through previewKey.
        previewTask.start2();
    }

    public void resetPreview() {
        // Applying an empty Response clears the preview shown in the view.
        view.applyPreset(new OrderPreviewRequest.Response());
    }

}
