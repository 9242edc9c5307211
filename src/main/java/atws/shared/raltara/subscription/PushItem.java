/*
 * Wraps one PushSubscription as a table row whose value, tooltip and string form are all the
 * subscription's toString text. The list treats highlighting as the row's expanded state.
 */
package atws.shared.raltara.subscription;

import app.table.Row;
import ar.valsarex.Callback;

import com.raltara.service.PushSubscription;

public class PushItem extends Row<Callback, Object> {

    private final PushSubscription subscription;

    public PushSubscription getSubscription() {
        return subscription;
    }

    public PushItem(PushSubscription subscription) {
        this.subscription = subscription;
    }

    @Override
    public Object getValue() {
        return getTooltip();
    }

    @Override
    public String getTooltip() {
        return subscription.toString();
    }

    @Override
    public void setHighlighted(boolean highlighted) {
        super.setHighlighted(highlighted);
        // Only turning the highlight on calls dismiss. Clearing it leaves the subscription's read
        // state unchanged.
        if (highlighted) {
            PushManager.getInstance().dismiss(subscription);
        }
    }

    @Override
    public String toString() {
        return subscription.toString();
    }
}
