/*
 * Sorts order status strings into active, done and finishing groups. isActiveStatus, isDoneStatus
 * and isFinishingStatus match case-sensitively, while isPreSubmitted and isInactive ignore case.
 */
package app.order;

import app.core.AppLog;

public class OrderStatuses {
    public static boolean isActiveStatus(String status) {
        return "Inactive".equals(status) || "PreSubmitted".equals(status) || "PendingSubmit".equals(status) || "Submitted".equals(status);
    }

    public static boolean isDoneStatus(String status) {
        return "Filled".equals(status) || "Cancelled".equals(status);
    }

    public static boolean isPreSubmitted(String status) {
        return AppLog.isNotEmpty(status) && "PreSubmitted".equalsIgnoreCase(status);
    }

    public static boolean isFinishingStatus(String status) {
        // Finishing covers the done statuses plus PendingCancel, so both "Filled" and
        // "PendingCancel" return true.
        return isDoneStatus(status) || "PendingCancel".equals(status);
    }

    public static boolean isInactive(String status) {
        return AppLog.isNotEmpty(status) && "Inactive".equalsIgnoreCase(status);
    }
}
