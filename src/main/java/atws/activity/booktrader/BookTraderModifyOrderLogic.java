package atws.activity.booktrader;

import app.order.OrderRulesResponse;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.booktrader.BookTraderModifyController;
import atws.shared.activity.booktrader.BookTraderOrderPlacer;

/**
 * Hands modify requests to a BookTraderOrderPlacer that is created with this logic and the
 * contract's conid/exchange.
 */
public class BookTraderModifyOrderLogic extends BaseBookTraderLogic<BookTraderModifyOrderActivity> implements BookTraderModifyController {

    // support for shared modify order logic
    private final BookTraderOrderPlacer logic;

    BookTraderModifyOrderLogic(String conidExchange, BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        logic = new BookTraderOrderPlacer(this, conidExchange);
    }

    @Override
    public void onPriceChanged(Long orderId, double selectedValue) {
        // Requests the order and places it at the chosen price in one step.
        logic.requestAndPlace(orderId, selectedValue);
    }

    @Override
    public OrderRulesResponse getOrder() {
        return logic.getRules();
    }

    @Override
    public void setOffset(double offset) {
        logic.setPrice(offset);
    }

    @Override
    public double getOffset() {
        return logic.getPrice();
    }
}
