package atws.shared.activity.alerts;

import alerts2.AlertInfo;

/**
 * Tells whether an alert was changed since a snapshot of it was taken: the two are compared as
 * they would be sent to the server.
 */
public final class AlertDiffs {

    private static AlertInfo s_snapshotAlert;
    private static String s_snapshot;

    private AlertDiffs() {
    }

    public static void snapshot(AlertInfo alert) {
        s_snapshotAlert = alert;
        s_snapshot = describe(alert);
    }

    /**
     * Compares with the snapshot taken of the original, else with the original as it is now.
     */
    public static boolean isUnchanged(AlertInfo original, AlertInfo alert) {
        String before = (original == s_snapshotAlert && s_snapshot != null) ? s_snapshot : describe(original);
        return before.equals(describe(alert));
    }

    private static String describe(AlertInfo alert) {
        StringBuffer body = new StringBuffer();
        if (alert != null) {
            alert.appendAlert(body, true);
        }
        return body.toString();
    }
}
