/*
 * Pairs a login's credentials with a launch state that starts as UNKNOWN and, being volatile, can
 * be read and set from any thread. Account checks compare stored logins, and a static check says
 * whether a device login may begin, based on the shared client's user name.
 */
package atws.shared.app;

import app.auth.LoginCredentials;
import app.core.AppLog;

public class AppStateHolder {

    private final LoginCredentials accountInfo;
    private volatile LaunchState state = LaunchState.UNKNOWN;

    public AppStateHolder(LoginCredentials accountInfo) {
        this.accountInfo = accountInfo;
    }

    public void setState(LaunchState state) {
        this.state = state;
    }

    public LaunchState getState() {
        return state;
    }

    boolean isSameAccount(AppStateHolder other) {
        // Compares the other holder's stored login with this one by going through matchesAccount.
        return matchesAccount(other.accountInfo.getLogin());
    }

    public boolean matchesAccount(String login) {
        // How empty or null logins compare is decided by AppLog.equalsIgnoreEmpty.
        return AppLog.equalsIgnoreEmpty(login, accountInfo.getLogin());
    }

    /**
     * A login may start on the device once the user of a session is known.
     */
    public static boolean isLocalLoginAllowed() {
        BaseClient client = BaseClient.getInstance();
        return client != null && AppLog.isNotEmpty(client.getUserName());
    }

    public enum LaunchState {
        NEW, EXISTING, REQUESTED, UNKNOWN
    }
}
