/*
 * Receives order type changes, with a flag for applying defaults, and exposes the current side as
 * a char.
 */
package atws.shared.activity.orderparam;

import app.order.OrderType;

/**
 * Receives order type changes
 */
public interface OrderFieldListener {
    void applyState(OrderType orderType, boolean applyDefault);

    char getSide();
}
