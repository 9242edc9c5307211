package alerts2;

import app.order.OrdersResponse;
import app.orders.OrderFields;
import messages.MessageProxy;

/**
 * Order response whose records are parsed by OrderFields rather than by the base
 * class.
 */
public class AlertResponse extends OrdersResponse {

    public AlertResponse(MessageProxy msg) {
        super(msg);
    }

    protected void addOrdersFrom(MessageProxy msg) {
        getOrders().addAll(OrderFields.parseOrders(msg));
    }

}
