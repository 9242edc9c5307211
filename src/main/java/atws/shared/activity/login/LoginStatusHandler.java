/*
 * Keeps a settable busy flag and reports the current authentication mechanism.
 */
package atws.shared.activity.login;

import com.connection.auth2.AuthMechanism;

public interface LoginStatusHandler {
    void setBusy(boolean b);

    boolean isBusy();

    AuthMechanism getAuthState();
}
