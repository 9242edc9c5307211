package alerts2;

/**
 * Tells the alert statuses after which an alert can no longer change.
 */
public class AlertStatusChecker {

    private static final String[] FINAL_STATUSES = {"Expired", "Cancelled", "Completed"};

    public static boolean isFinal(String status) {
        if (status != null) {
            for (String s : FINAL_STATUSES) {
                if (s.equalsIgnoreCase(status.trim())) {
                    return true;
                }
            }
        }
        return false;
    }
}
