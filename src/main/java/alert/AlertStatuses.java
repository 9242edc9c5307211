package alert;

import app.core.AppLog;
import app.order.OrderStatuses;

/**
 * Statuses of an alert.
 */
public class AlertStatuses {

    /**
     * An alert that was never submitted has no status yet or is still inactive.
     */
    public static boolean isInitial(String status) {
        return AppLog.isEmpty(status) || OrderStatuses.isInactive(status);
    }
}
