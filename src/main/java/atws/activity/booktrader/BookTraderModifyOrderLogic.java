/*
 * Subscription behind the modify screen. It delegates pricing, rules and placement to a shared
 * BookTraderOrderPlacer, built with this object and the contract's conidExchange. The view stores
 * the new price with setNewPrice and then calls modifyOrder. getOrderListener exposes a listener
 * that forwards each reply event to the dialog host.
 */
package atws.activity.booktrader;

import app.order.OrderInfo;
import app.order.OrderRequest2;
import app.order.OrderRulesResponse;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.booktrader.BookTraderModifyController;
import atws.shared.activity.booktrader.BookTraderOrderPlacer;

import java.util.Hashtable;

public class BookTraderModifyOrderLogic extends BaseBookTraderLogic<BookTraderModifyOrderActivity> implements BookTraderModifyController {

    // support for shared modify order logic
    private final BookTraderOrderPlacer logic;

    /**
     * Replies to the modify order go to the dialog host. The status stream of the order being
     * modified brings its warnings and errors, and its timeout is shown as a submit timeout.
     */
    private final OrderReplyListener orderListener = new OrderReplyListener() {
        @Override
        public void onStart() {
            getDialogHost().onStart();
        }

        @Override
        public void onRequest(OrderRequest2 request) {
            getDialogHost().onRequest(request);
        }

        @Override
        public void onOrderInfo(OrderInfo info) {
            getDialogHost().onOrderInfo(info);
        }

        @Override
        public void onError(String errorMessage) {
            getDialogHost().onError(errorMessage);
        }

        @Override
        public void onData(Hashtable data, Long orderId, Long parentOrderId) {
            // Data replies are passed on as warnings, keyed by the order id and its parent order
            // id.
            getDialogHost().onWarnings(data, orderId, parentOrderId);
        }

        @Override
        public void onStop() {
            getDialogHost().onStart();
        }
    };

    BookTraderModifyOrderLogic(String conidExchange, BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        // The placer is final and created once per subscription, so its price and rules persist
        // across activity instances that reuse this subscription.
        logic = new BookTraderOrderPlacer(this, conidExchange);
    }

    @Override
    public void modifyOrder(Long orderId, double selectedValue) {
        // Both the order id and the chosen value go to the placer, which requests the order and
        // places the change.
        logic.requestAndPlace(orderId, selectedValue);
    }

    @Override
    public OrderRulesResponse getRules() {
        return logic.getRules();
    }

    @Override
    public void setNewPrice(double price) {
        logic.setPrice(price);
    }

    @Override
    public double getNewPrice() {
        return logic.getPrice();
    }

    @Override
    public OrderReplyListener getOrderListener() {
        return orderListener;
    }
}
