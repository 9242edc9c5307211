/*
 * Holds a display status and an optional order type, and turns them into the text "STATUS" or
 * "STATUS@APINAME" so that restore can rebuild what toString wrote.
 */
package app.order;

import app.core.AppLog;

/**
 * Data structure for the 'attached order type for display'.
 */
public class AttachOrderDisplay {
    public DisplayStatus getStatus() {
        return status;
    }

    public void setStatus(DisplayStatus status) {
        this.status = status;
    }

    private OrderType2 orderType;
    private DisplayStatus status;

    public AttachOrderDisplay(DisplayStatus status, OrderType2 orderType) {
        this.status = status;
        this.orderType = orderType;
    }

    /**
     * A null order type gives HIDDEN_CONTROLS with no type; any other type gives ATTACHED_ORDER
     * with that type.
     */
    public static AttachOrderDisplay forOrderType(OrderType2 orderType) {
        AttachOrderDisplay result;
        if (null == orderType) {
            result = new AttachOrderDisplay(DisplayStatus.HIDDEN_CONTROLS, orderType);
        } else {
            result = new AttachOrderDisplay(DisplayStatus.ATTACHED_ORDER, orderType);
        }
        return result;
    }

    /**
     * The value must not be null. An unknown status name makes valueOf throw
     * IllegalArgumentException, which is logged and turned into a null result.
     */
    public static AttachOrderDisplay restore(String value) {
        AttachOrderDisplay result;
        try {
            if (value.contains("@")) {
                String[] parts = value.split("@");
                DisplayStatus status = DisplayStatus.valueOf(parts[0]);
                // split drops trailing empty parts, so "DISPLAYED_CONTROLS@" yields one part and
                // gets OrderType2.NONE.
                if (parts.length < 2) {
                    result = new AttachOrderDisplay(status, OrderType2.NONE);
                } else {
                    // An unknown api name does not fail here, because fromApiName returns NONE.
                    OrderType2 orderType = OrderType2.fromApiName(parts[1]);
                    result = new AttachOrderDisplay(status, orderType);
                }
            } else {
                // Without "@" the order type stays null, which matches what toString writes for a
                // null type.
                result = new AttachOrderDisplay(DisplayStatus.valueOf(value), null);
            }
        } catch (IllegalArgumentException e) {
            AppLog.logAlert("Could not restore AttachOrderDisplayStatus, invalid data: " + value);
            result = null;
        }
        return result;
    }

    @Override
    public String toString() {
        String result;
        if (null == orderType) {
            result = status.toString();
        } else {
            // For example, ATTACHED_ORDER with LIMIT becomes "ATTACHED_ORDER@LIMIT".
            result = status + "@" + orderType.getApiName();
        }
        return result;
    }

    /**
     * Each status carries whether controls are shown and whether an order is attached; only the
     * attached flag has a getter.
     */
    public static enum DisplayStatus {
        HIDDEN_CONTROLS(false, false),
        DISPLAYED_CONTROLS(true, false),
        ATTACHED_ORDER(true, true);

        private boolean controlsVisible;
        private boolean attachedToOrder;

        public boolean isAttached() {
            return attachedToOrder;
        }

        private DisplayStatus(boolean controlsVisible, boolean attachedToOrder) {
            this.controlsVisible = controlsVisible;
            this.attachedToOrder = attachedToOrder;
        }
    }
}
