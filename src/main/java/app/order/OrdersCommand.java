/*
 * A LightOrdersCommand with no request key that reports the type "orders"; LiveOrdersSubscription
 * creates it when no account is set, while results and errors still go to the given processor.
 */
package app.order;

import handlers.Checkable;
import handlers.Typed;

/**
 * Creates command and directs processing to appropriate handler.
 */
public class OrdersCommand extends LightOrdersCommand implements Typed, Checkable {
    public OrdersCommand(ResultListener orderHandler) {
        super(orderHandler, null);
    }

    @Override
    public String getType() {
        return "orders";
    }

    @Override
    public String toString() {
        return "OrdersCommand[" + hashCode() + ", processor=" + getProcessor() + "]";
    }

}
