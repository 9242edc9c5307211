/*
 * Small helpers: a null-or-empty text check and alert logging through AppLog.
 */
package app.core;

public class CoreUtils {

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static void logAlert(String msg) {
        AppLog.logAlert(msg);
    }
}
