/*
 * Keeps a live table of news rows for one subscription. requestNews and requestNewsFor build a
 * request message, and subscribe sends it through Control with a NewsDetailsCallbackAdapter that
 * calls back onDetails or onError. onDetails passes each bulk response into the OrderBookBase
 * update path, which builds one NewsDataRecord per row keyed by the NEWS_ID field. A 15-second
 * timer, started after a request or a snapshot, sets freshRowsExpired; once it is set, rows whose
 * keys are not yet in orderMap are flagged. unsubscribe sends a release message, drops the
 * listener, clears orderMap and stops the timer.
 */
package app.news;

import app.control.Control;
import app.core.AppLog;
import app.core.OrderBookBase;
import app.core.PrefixedLogger;
import app.core.RowFilter;
import app.core.Scheduler;
import app.order.StatusListener;
import app.prompt.ContractSpec;
import messages.Message2;
import messages.fields.MessageFields;

import java.util.List;

public class NewsStorage extends OrderBookBase implements NewsDetailsCallbackAdapter.NewsDetailsListener {

    private static final PrefixedLogger LOG = new PrefixedLogger("NewsStorage: ");

    /**
     * Chooses which request and release message variants are used: a non-empty value selects the
     * contract-specific ones.
     */
    private final String contractId;
    private final ContractSpec requestParams;
    /**
     * Server news id from the last requestNewsFor call; it is used in every outgoing request and
     * release message.
     */
    private String serverId;
    /**
     * Pending timer handle, or null when no timer is running; only startFreshRowsTimer and
     * stopFreshRowsTimer change it.
     */
    private Scheduler freshRowsTimer;
    private boolean freshRowsExpired;
    /**
     * Id that Control.send returned for the active request; subscribe passes it to
     * sendFixMessageRequest before it sends a new request.
     */
    private String subscriptionId;
    private boolean complete;

    /**
     * Fires when the fresh-rows timer runs out. From then on onDetails flags every row whose key
     * is not already in orderMap.
     */
    private final Runnable freshRowsTask = new Runnable() {
        @Override
        public void run() {
            freshRowsExpired = true;
        }
    };

    public NewsStorage(String contractId,
                       ContractSpec requestParams) {
        this.contractId = contractId;
        this.requestParams = requestParams;
    }

    @Override
    protected boolean requiresSnapshot() {
        // A snapshot is needed only once requestNewsFor has stored a non-empty server news id.
        return AppLog.isNotEmpty(serverId);
    }

    public boolean isComplete() {
        return complete;
    }

    @Override
    public String getNewsId() {
        return serverId;
    }

    private boolean hasContractId() {
        return AppLog.isNotEmpty(contractId);
    }

    /**
     * Symbol and exchange are always null on this path, so the request carries only the server id,
     * day count, contract and account.
     */
    public void requestNews(final StatusListener l, int contractNumDays, String newsId) {
        String symbol = null;
        String exchange = null;

        requestNewsFor(l, symbol, exchange, contractNumDays, newsId);
        startFreshRowsTimer();
    }

    public void requestNewsFor(final StatusListener l,
                               String symbol,
                               String exchange,
                               int contractNumDays,
                               String newsId) {
        this.serverId = newsId;

        // With a non-empty contract id the request carries that id; otherwise the typed message is
        // sent without it. Both carry the account id taken from requestParams.
        subscribe(hasContractId() ? NewsMessage.createRequestMessage(symbol, exchange, serverId, contractId, contractNumDays, getAccountId())
                : NewsMessage.createTypedMessage(symbol, exchange, serverId, contractNumDays, getAccountId()), l);

        freshRowsTask.run();
    }

    private void subscribe(Message2 message, final StatusListener l) {
        setListener(l);
        // The adapter is told whether contractId is non-null, which is a looser test than
        // hasContractId's non-empty check.
        NewsDetailsCallbackAdapter newsDetailsCallbackAdapter = new NewsDetailsCallbackAdapter(this,
                contractId != null);
        // drop the previous subscription before sending a new one
        if (AppLog.isNotEmpty(subscriptionId)) {
            Control.getInstance().sendFixMessageRequest(subscriptionId);
        }
        // The adapter routes replies back to this object's onDetails and onError.
        subscriptionId = Control.getInstance().send(message, newsDetailsCallbackAdapter);

        LOG.logInfo("News storage subscribed. ServerId:" + serverId);
    }

    public void unsubscribe() {
        NewsMessage message;
        // The release message follows the same choice as the request: server id plus contract id,
        // server id alone, or an empty message when no server id was set.
        if (AppLog.isNotEmpty(serverId)) {
            if (hasContractId()) {
                message = NewsMessage.createRequest(serverId);
            } else {
                message = NewsMessage.createPredefined(serverId);
            }
        } else {
            message = NewsMessage.createEmpty();
        }

        // The reply only goes to a separate listener that logs it, so a failed release is logged
        // and does not change this storage's state.
        Control.getInstance().send(message, new NewsDetailsCallbackAdapter(new NewsDetailsCallbackAdapter.NewsDetailsListener() {
            @Override
            public void onDetails(NewsMessage.NewsBulkResponse message) {
                if (AppLog.isEnabled()) {
                    AppLog.info("unsubscribeNews OK");
                }
            }

            @Override
            public void onError(String error) {
                LOG.logFatal("unsubscribeNews fail: " + error);
            }

            @Override
            public String getNewsId() {
                return serverId;
            }
        }));

        // Local state is dropped right after the send, without waiting for the release reply.
        setListener(null);

        if (orderMap != null) {
            orderMap.clear();
        }

        stopFreshRowsTimer();

        AppLog.info("News storage unsubscribed. ServerId:" + serverId);
    }

    @Override
    protected void processSingleUpdate(List ticks, List ui) {
        for (Object message : ticks) {
            addOrderUpdate(ui, (Message2) message, false);
        }
    }

    @Override
    protected void processSnapshot(List messages, int length, List ui) {
        super.processSnapshot(messages, length, ui);
        // Restarting the timer after each snapshot gives 15000 ms during which incoming rows are
        // not flagged.
        startFreshRowsTimer();
    }

    private String getAccountId() {
        // The account id is the spec string of requestParams, or null when no params were given.
        return requestParams != null ? requestParams.getSpecString() : null;
    }

    @Override
    public void onDetails(NewsMessage.NewsBulkResponse message) {
        complete = message.isBulkHasMore();
        if (AppLog.isEnabled()) {
            AppLog.info("requestNews OK: " + message);
        }

        int recordsProcessed = message.getOrders().size();
        if (AppLog.isEnabled())
            AppLog.info("Received " + recordsProcessed + " news records");

        // Hands the whole bulk response to the base update path, which calls back into
        // processSnapshot or processSingleUpdate.
        processUpdate(message);
    }

    /**
     * Logs the error and passes it on to the current StatusListener, if one is set.
     */
    @Override
    public void onError(String error) {
        AppLog.logAlert("requestNews fail: " + error);

        StatusListener l = getListener();
        if (l != null) {
            l.onError(error);
        }
    }

    private void startFreshRowsTimer() {
        freshRowsExpired = false;
        // Clearing the flag and cancelling any running timer before scheduling keeps at most one
        // timer pending.
        stopFreshRowsTimer();
        freshRowsTimer = Scheduler.schedule("Fresh_Rows_Mark_Starter", 15000L, freshRowsTask);
    }

    private void stopFreshRowsTimer() {
        if (freshRowsTimer != null) {
            freshRowsTimer.cancel();
            freshRowsTimer = null;
        }
    }

    @Override
    protected RowFilter onDetails(Message2 message) {
        NewsDataRecord orderRow = new NewsDataRecord(message);

        // Before the timer fires, every row is left unflagged; after it fires, only rows with keys
        // missing from orderMap are flagged.
        if (freshRowsExpired) {
            Object key = decodeMessage(message);
            if ((RowFilter) orderMap.get(key) == null) {
                // row doesn't exist in current snapshot
                orderRow.setFlagged(true);
            }
        }

        return orderRow;
    }

    /**
     * Key identifying the news row of the message.
     */
    @Override
    public Object decodeMessage(Message2 message) {
        return MessageFields.NEWS_ID.valueFrom(message);
    }

    @Override
    protected void notifyOrder(Object object) {
    }
}
