/*
 * Keeps a live order book subscription for one account. subscribe builds an order request, sends
 * it through the shared Control and stores the returned id, and each response is fed into the base
 * book's processUpdate. Only one subscription id is kept, and every send first passes the previous
 * id to sendFixMessageRequest. notifyOrder reports flagged records with a valid conid to Control
 * as halted contracts.
 */
package app.order;

import account.Account;
import app.control.Control;
import app.core.AppLog;
import app.core.OrderBookBase;
import app.core.RowFilter;
import request.RequestFilter;
import app.prompt.ContractSpec;
import messages.Message2;
import messages.fields.MessageFields;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/**
 * Subscription to live order records.
 */
public class LiveOrdersSubscription extends OrderBookBase implements ResultListener {
    private static final List<? extends MessageFields.FieldValueParser> SUBSCRIBE_TYPES = Arrays.asList(MessageFields.CONTRACT_SPEC);
    /**
     * Id returned by the last send; set to null once an unsubscribe completes.
     */
    private String subscriptionId;
    private final String account;

    @Override
    protected RowFilter onDetails(Message2 message) {
        return new ContractSummary(message);
    }

    public LiveOrdersSubscription(String account) {
        this.account = account;
    }
    private Control getProcessor() {
        return Control.getInstance();
    }

    @Override
    public void onError(String error) {
        AppLog.logAlert("requestLiveOrders fail: " + error);
    }

    @Override
    protected List<? extends MessageFields.FieldValueParser> getRequiredFields() {
        return SUBSCRIBE_TYPES;
    }

    @Override
    public void onResult(OrdersResponse response) {
        if (AppLog.isDebugEnabled()) {
            AppLog.debug("requestLiveOrders OK: " + response);
        }
        int size = response.getOrders().size();
        if (AppLog.isDebugEnabled()) {
            AppLog.debug(" Received " + size + " orders records");
        }
        processUpdate(response);
    }

    private void requestOrders(String allocationName, ContractSpec spec, boolean includeAll, String tz, long msd, RequestFilter filter, String requestId, ResultListener processor) {
        sendRequest(processor, buildRequest(allocationName, spec, null, includeAll, tz, msd, filter, requestId));
    }

    private void requestOrdersById(String allocationName, Long conid, boolean includeAll, String tz, long msd, RequestFilter filter, String requestId, ResultListener processor) {
        sendRequest(processor, buildRequest(allocationName, null, conid, includeAll, tz, msd, filter, requestId));
    }

    /**
     * The arguments map onto OrderRequestMessage.create in order: allocationName becomes its
     * ACCOUNT field, includeAll the listen scope, tz EXCHANGE and msd TIME, and this
     * subscription's account becomes ALLOCATION, which also picks the longer message type when it
     * is non-empty.
     */
    private Message2 buildRequest(String allocationName, ContractSpec spec, Long conid, boolean includeAll, String tz, long msd, RequestFilter filter, String requestId) {
        return OrderRequestMessage.create(allocationName, spec, conid, includeAll, tz, msd, filter, requestId, account);
    }

    private void sendRequest(ResultListener processor, Message2 request) {
        // The previous id is handed over before it is overwritten; on the first call it is null.
        getProcessor().sendFixMessageRequest(subscriptionId);
        LightOrdersCommand handler = createCommand(processor);
        subscriptionId = getProcessor().send(request, handler);
    }

    private LightOrdersCommand createCommand(ResultListener processor) {
        // With no account the handler is an OrdersCommand, typed "orders" and with a null key;
        // otherwise it is a LightOrdersCommand keyed by the account.
        return AppLog.isEmpty(account) ? new OrdersCommand(processor) : new LightOrdersCommand(processor, account);
    }

    public void subscribe(Account acct, ContractSpec spec, boolean includeAll, String tz, long msd,
                          List<Integer> types, StatusListener listener, String requestId) {
        // acct must not be null. A null or empty types list falls back to RequestFilter.DEFAULT.
        setListener(listener);
        requestOrders(acct.getAllocationOrCode(), spec, includeAll, tz, msd,
                AppLog.isNullOrEmpty(types) ? RequestFilter.DEFAULT : RequestFilter.of(types), requestId, this);
    }

    public void subscribeById(Account acct, Long conid, boolean includeAll, String tz, long msd,
                              List<Integer> types, StatusListener listener, String requestId) {
        setListener(listener);
        // Unlike subscribe, types goes straight to RequestFilter.of, without the DEFAULT fallback.
        requestOrdersById(acct.getAllocationOrCode(), conid, includeAll, tz, msd,
                RequestFilter.of(types), requestId, this);

    }

    public void unsubscribe(String requestId) {
        // The request carries an empty allocation, no spec, no conid and an msd of -1, which the
        // message leaves out as negative, together with RequestFilter.NONE.
        requestOrders("", null, false, null, -1L,
                RequestFilter.NONE, requestId, new ResultListener() {
                    @Override
                    public void onError(String error) {
                        clearSubscription();
                        AppLog.logAlert("unsubscribeLiveOrders fail: " + error);
                    }

                    @Override
                    public void onResult(OrdersResponse response) {
                        clearSubscription();
                        if (AppLog.isDebugEnabled()) {
                            AppLog.debug("unsubscribeLiveOrders OK");
                        }
                    }

                    private void clearSubscription() {
                        // By now subscriptionId holds the id of this unsubscribe request, because
                        // sendRequest stored it.
                        LiveOrdersSubscription.this.getProcessor().sendFixMessageRequest(subscriptionId);
                        subscriptionId = null;
                        // Registers a fresh command with a null processor, keyed by the account
                        // when there is one.
                        LiveOrdersSubscription.this.getProcessor().register(createCommand(null));
                    }
                });
        // The status listener is cleared right after sending, before any response arrives.
        setListener((StatusListener) null);
    }

    /**
     * Notifies the processor of flagged records, for one conid or for all.
     */
    @Override
    protected void notifyOrder(Object conidInt) {
        Long conid;
        if (null != conidInt) {
            conid = (Long) conidInt;
        } else {
            conid = null;
        }
        if (null != conid) {
            ContractSummary order = (ContractSummary) getOrderById(conid);
            sendUpdate(order);
        } else {
            // A null key means all orders, so every record in orderMap is checked.
            Enumeration it = orderMap.elements();
            while (it.hasMoreElements()) {
                ContractSummary order = (ContractSummary) it.nextElement();
                sendUpdate(order);
            }
        }
    }

    private void sendUpdate(ContractSummary order) {
        if (null != order && order.isFlagged()) {
            // The conid comes from the record's alias; records whose alias gives an invalid conid
            // are skipped.
            int conid = ContractSpec.parseConid(order.getAlias());
            if (!AppLog.isInvalid(conid)) {
                getProcessor().notifyContractHalted(conid,order.getLocalName());
            }
        }
    }
}
