package app.control;

/**
 * The paper trading logon state kept in the settings: 0 until the logon has been seen.
 */
public class DemoPolicy {

    public static boolean isLogonSeen(int logonState) {
        return logonState != 0;
    }
}
