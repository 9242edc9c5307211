package alerts2;

/**
 * Checks of the keys that tie an alert to its request.
 */
public class AlertKeys {

    /** True for a missing or empty key. */
    public static boolean isNullOrUnset(String key) {
        return key == null || key.trim().length() == 0;
    }
}
