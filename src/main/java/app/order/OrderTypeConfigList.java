/*
 * A list of OrderType entries searched by their type code, given either as an OrderType2 token or
 * as its api name.
 */
package app.order;

import app.core.ObjectList;
import app.core.Predicate;

/**
 * Container for 'order type' info entries.
 */
public class OrderTypeConfigList extends ObjectList {
    /**
     * Every element must be an OrderType, or the cast fails.
     */
    public OrderType getByIndex(int index) {
        return (OrderType) super.elementAt(index);
    }

    public OrderType getByOrderType(final OrderType2 orderType) {
        OrderType result;
        int index = findIndex(new Predicate() {
            @Override
            public boolean test(Object token) {
                // Compares by identity with the shared OrderType2 constant; getByOrderType returns
                // null when no entry matches.
                return ((OrderType) token).getTypeCode() == orderType;
            }
        });
        if (index >= 0) {
            result = getByIndex(index);
        } else {
            result = null;
        }
        return result;

    }

    public OrderType getByOrderType(String orderType) {
        return getByOrderType(OrderType2.fromApiName(orderType));
    }
}
