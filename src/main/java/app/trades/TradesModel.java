/*
 * Keeps a live list of trades from a session trade subscription and tells a UI callback when it
 * changes. subscribe sends one request for the selected account and marks the model loaded.
 * Updates come through tradesSubscriber, are applied inside runOnUi, and fire the callback.
 * unsubscribe sends a cancelling request whose reply clears the request state unless a newer
 * subscribe has started. Account changes call resubscribe. Subclasses provide error display, UI
 * scheduling and the field set.
 */
package app.trades;

import account.Account;
import account.AccountChangeListener;
import com.ib.util.NamedRunnable;
import app.control.Control;
import app.core.AppLog;
import app.orders.Order;
import app.orders.OrderCallback;
import app.orders.OrderUpdate;
import app.orders.OrderUpdateForwarder;
import fields.FieldSet;
import request.RequestFilter;

import java.util.ArrayList;
import java.util.List;

public abstract class TradesModel
{
    /**
     * Set only after a request was actually sent, and cleared at once by unsubscribe. While it is
     * true, subscribe records the new key but sends nothing.
     */
    private boolean loaded;
    private Runnable callback;
    private boolean tradesReceived;
    /**
     * The id returned by the last subscribeTrades call. It is passed to sendFixMessageRequest
     * before being replaced.
     */
    private String requestId;
    private TradeKey subscription;
    private List<Order> trades = new ArrayList<>();

    private OrderCallback tradesSubscriber = new OrderCallback()
    {
        @Override
        public void onOrderUpdate(OrderUpdate update)
        {
            if (AppLog.isTraceEnabled())
                AppLog.warn("requestTrades.OK: " + update);

            runOnUi(new NamedRunnable("TradesTableModel.onTrades")
            {
                @Override
                public void run() {
                    tradesReceived = true;
                    // A rejected update counts as a restart. With 3 trades held, a rejected update
                    // carrying 2 orders leaves 2, while an accepted one leaves 5.
                    boolean restart = update.isRejected();
                    List<Order> orders = update.getOrders();

                    if (restart) {
                        trades.clear();
                    }

                    trades.addAll(orders);
                    // notifyChanged posts a further runOnUi task, so the callback runs after this
                    // task, not inside it.
                    notifyChanged();
                }
            });
        }

        @Override
        public void onError(String s)
        {
            // Unlike the success path, the flag is set on the calling thread rather than through
            // runOnUi.
            tradesReceived = true;
            String msg = "requestTrades.fail: " + s;
            AppLog.debug(msg);
            showError(msg);
        }
    };

    private final AccountChangeListener statusListener = new AccountChangeListener()
    {
        @Override
        public void onAccountChanged(Account account)
        {
            // Resubscribing rebuilds the request with the newly selected account and the stored
            // key.
            resubscribe();
        }
    };

    public List<Order> getTrades()
    {
        // Returns the list itself, so callers see later updates and clears.
        return trades;
    }

    public boolean hasReceivedTrades()
    {
        return tradesReceived;
    }

    public void setCallback(Runnable callback)
    {
        this.callback = callback;
    }

    private static Control getSession()
    {
        return Control.getInstance();
    }

    /**
     * unsubscribe clears loaded first, so the subscribe that follows sends a new request with the
     * last key.
     */
    protected void resubscribe()
    {
        unsubscribe();
        subscribe(subscription);
    }

    private void notifyChanged()
    {
        fireTableChanged();
    }

    protected void fireTableChanged()
    {
        runOnUi(new NamedRunnable("TradesTableModel.fireTableChanged()")
        {
            @Override
            public void run()
            {
                if (callback != null)
                    callback.run();
            }
        });
    }

    public void subscribe(TradeKey f)
    {
        // The key is kept even when nothing is sent, so resubscribe can reuse it later.
        subscription = f;

        if (!loaded) {
            getSession().addAccountListener(statusListener);
            tradesReceived = false;
            trades.clear();
            fireTableChanged();
            Account a = getSession().getSelectedAccount();

            // With no selected account nothing is sent and loaded stays false, so a later
            // subscribe tries again.
            if (a != null) {
                // A null key falls back to createEmpty: kind 1 with no name or symbol.
                TradeKey sub = subscription != null ? subscription : TradeKey.createEmpty();

                sendSubscription(
                        a.getAllocationOrCode(),
                        RequestFilter.fromFields(createKey()),
                        sub.getKind(),
                        sub.getValue(),
                        sub.getSymbol(),
                        tradesSubscriber);

                loaded = true;
            }
        }
    }

    private void sendSubscription(String acc, RequestFilter f, int sub, String s, String s2, OrderCallback c)
    {
        // On the first call requestId is still null, and that null is what gets passed here.
        getSession().sendFixMessageRequest(requestId);
        requestId = getSession().subscribeTrades(acc, f, sub, s, s2, c);
    }

    public void unsubscribe()
    {
        if (loaded) {
            getSession().removeAccountListener(statusListener);
            // Cancelling uses the same send path with no account, the NONE filter and kind 0, and
            // its own callback.
            sendSubscription(null, RequestFilter.NONE, 0, null, null, new OrderCallback()
            {
                @Override
                public void onOrderUpdate(OrderUpdate update)
                {
                    if (AppLog.isTraceEnabled())
                        AppLog.warn("requestTrades.unsubscribe.OK: " + update);

                    resetSubscription();
                }

                @Override
                public void onError(String s)
                {
                    resetSubscription();
                    String msg = "unsubscribeTrades.fail: " + s;
                    AppLog.logAlert(msg);
                    showError(msg);
                }

                private void resetSubscription() {
                    // A newer subscribe owns the request id, forwarder and received flag; leave them alone.
                    if (loaded)
                        return;
                    tradesReceived = false;
                    getSession().sendFixMessageRequest(requestId);
                    requestId = null;
                    getSession().setForwarder(new OrderUpdateForwarder(null));
                }
            });
            // This is cleared before the reply arrives, so a subscribe made in the meantime sets
            // it again, and resetSubscription then leaves state alone.
            loaded = false;
        }
    }

    public void clearTrades() {
        trades.clear();
        fireTableChanged();
    }

    public boolean hasSellTrades() {
        // An empty list returns false. Only zero-value orders on side 'S' count.
        for (Order order : trades) {
            if (order.isZeroValue() && order.getSide().charValue() == 'S')
                return true;
        }

        return false;
    }

    protected abstract void showError(String s);

    protected abstract void runOnUi(Runnable uiTask);

    /**
     * Supplies the field set that RequestFilter.fromFields turns into the request filter on each
     * subscribe.
     */
    protected abstract FieldSet createKey();
}
