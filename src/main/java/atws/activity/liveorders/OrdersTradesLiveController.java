/*
 * Wraps a LiveOrdersModel for one contract and ties its subscribe and unsubscribe calls to this
 * binder's subscription lifecycle, registering itself with the SubscriptionManager when
 * constructed. It also keeps the current symbol filter, refreshing the model when that filter
 * changes, and supplies two listeners that report order-cancel results through a message state.
 */
package atws.activity.liveorders;

import android.app.Activity;

import app.core.AppLog;

import atws.activity.base.ActivityHost;
import atws.activity.trades.TradeFilter;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.liveorders.LiveOrdersModel;
import atws.shared.persistent.ApplicationSettings;

import fields.FieldIds;
import app.order.ContractListener;
import app.order.OrderRecord;
import app.orders2.BaseOrdersLogic;
import app.orders2.Symbol;
import app.prompt.ContractSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class OrdersTradesLiveController extends ActivityStateBinder<OrdersTradesActivity> implements TradeFilter<Symbol> {

    /**
     * A fixed-size base column list; getColumnIds copies it before adding optional columns.
     */
    private static final List<Integer> baseColumns = Arrays.asList(FieldIds.SYMBOL, FieldIds.SIDE,
            FieldIds.SIZE, FieldIds.PRICE, FieldIds.STATUS, FieldIds.FILLED, FieldIds.AVERAGE_PRICE,
            FieldIds.ORDER_TYPE, FieldIds.TIME_IN_FORCE, FieldIds.ORDER_ID, FieldIds.ACCOUNT);

    private LiveOrdersModel liveOrders;
    private Symbol filter;

    private final MessageState messageHandler = new MessageState();
    private final ContractListener cancelListener = new CancelOrderListener();
    private final ContractListener cancelRefreshListener = new CancelOrderListener(true);
    private final ActivityFinishState refreshHandler = new ActivityFinishState();

    OrdersTradesLiveController(ContractSpec contract, BaseSubscription.SubscriptionKey key) {
        super(key);
        createLiveOrders(contract);
        SubscriptionManager.addSubscription(this);
    }

    ContractListener getCancelListener() {
        return cancelListener;
    }

    ContractListener getCancelRefreshListener() {
        return cancelRefreshListener;
    }

    public LiveOrdersModel getLiveOrders() {
        return liveOrders;
    }

    public Symbol getFilter() {
        return filter;
    }

    static List<Integer> getColumnIds() {
        List<Integer> cols = new ArrayList<>(baseColumns);
        // With both settings on, the 11 base columns grow to 13, future roll before company name.
        if (ApplicationSettings.instance.isFutureRoll()) {
            cols.add(FieldIds.FUTURE_ROLL);
        }
        if (ApplicationSettings.instance.isShowCompanyName()) {
            cols.add(FieldIds.COMPANY_NAME);
        }
        return cols;
    }

    /**
     * The host must be an OrdersFragment; its table is bound here when a host attaches and unbound
     * in onUnbindBaseHook.
     */
    @Override
    protected void onAttachBase(ActivityHost host) {
        ((OrdersFragment)host).bindTable();
    }

    @Override
    protected void onUnbindBaseHook(ActivityHost host) {
        ((OrdersFragment) host).unbindTable();
    }

    @Override
    protected void onSubscribed() {
        liveOrders.subscribe();
        AppLog.logWithFlag("LiveOrders subscribed", true);
    }

    @Override
    protected void onUnsubscribe() {
        liveOrders.unsubscribe();
        AppLog.logWithFlag("LiveOrders unsubscribed", true);
    }

    @Override
    protected void unregisterActivity(OrdersTradesActivity activity) {
        // The selection is cleared before the base class drops the activity.
        liveOrders.resetSelection();
        super.unregisterActivity(activity);
    }

    @Override
    public boolean setFilter(Symbol filter, Object caller, boolean isUserAction) {
        // The model is refreshed only when the filter really changes, and the return value reports
        // whether it did.
        if (!AppLog.areObjectsEqual(this.filter, filter)) {
            this.filter = filter;
            liveOrders.getModel().refresh();
            return true;
        }
        return false;
    }

    public void reconnect(ContractSpec contractSpec) {
        // The old feed is stopped before the model switches contract, and the new one is started
        // afterwards.
        onUnsubscribe();
        liveOrders.setDataModel(contractSpec);
        onSubscribed();
    }

    private void createLiveOrders(ContractSpec contractSpec) {
        liveOrders = new LiveOrdersModel(contractSpec, getColumnIds(), BaseOrdersLogic.MODE_DEFAULT) {
            @Override
            public void showMessage(String message) {
                messageHandler.showMessage(message);
            }

            @Override
            protected long getCapabilities() {
                // Adds this screen's extra request flags to the default ones
                return super.getCapabilities() | 0x3908L;
            }

            @Override
            protected String getSource() {
                return "c\u001eo";
            }
        };
    }

    private final class CancelOrderListener implements ContractListener {

        private final boolean refreshOnEmpty;

        CancelOrderListener() {
            this(false);
        }

        CancelOrderListener(boolean refreshOnEmpty) {
            this.refreshOnEmpty = refreshOnEmpty;
        }

        @Override
        public void onSuccess(OrderRecord record) {
            // The record's symbol text is used as the message to show.
            String message = record.getSymbol();
            if (AppLog.isTraceEnabled()) {
                AppLog.warn("requestCancelOrder OK: " + message +
                        ", failureList=" + record.getExchange());
            }
            // A non-empty message is shown; an empty one starts the refresh handler only for the
            // listener built with refreshOnEmpty, which is the one getCancelRefreshListener
            // returns.
            if (AppLog.isNotEmpty((CharSequence) message)) {
                messageHandler.showMessage(message);
            } else if (refreshOnEmpty) {
                refreshHandler.start();
            }
        }

        @Override
        public void onError(String message) {
            AppLog.logAlert("Order cancel failed: " + message);
            messageHandler.showMessage(message);
        }
    }

}
