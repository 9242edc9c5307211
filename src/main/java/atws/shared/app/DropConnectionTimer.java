/*
 * Fires when the logout delay ends. After a connection drop, it first offers read-only or TST
 * token login if the client qualifies; otherwise it logs out with AUTO_LOGOUT. The token prompt
 * goes through the client's settings with a TokenAuthCallback, which calls back into
 * performTimeoutLogout when the user gives no token or the login fails.
 */
package atws.shared.app;

import app.control.DisconnectReason;
import app.control.LoginError;
import app.user.UserSession;

/**
* Timer runnable that logs out or prompts the user for confirmation for switching to TST or RO(PST) mode.
*/
class DropConnectionTimer implements Runnable {
    final AutoLogoutManager owner;
    final BaseClient client;

    DropConnectionTimer(AutoLogoutManager owner, BaseClient client) {
        this.owner = owner;
        this.client = client;
    }

    @Override
    public void run() {
        // If the reason is not DROP_CONNECTION (for example NONE, with no drop first), the timer
        // logs out without offering tokens.
        if (AutoLogoutManager.logoutReason == AutoLogoutManager.LogoutReason.DROP_CONNECTION) {
            if (owner.isReadOnlyAllowed(client) ||
                    owner.isTstAllowed(client)) {

                // The reason changes before the prompt, so this timer cannot offer the prompt a
                // second time while it is pending.
                AutoLogoutManager.logoutReason = AutoLogoutManager.LogoutReason.WAITING_FOR_TOKEN_CONFIRMATION;
                AutoLogoutManager.LOG.logWithFlag("Allowed to use RO(PST) or TST", true);
                UserSession session = client.getDatabase();
                client.getSettings().onPermanentTokenAuth(new TokenAuthCallback(this, session));
                return;
            }
        }

        performTimeoutLogout(false);

    }

    final void performTimeoutLogout(final boolean fromOtherLogout) {
        AutoLogoutManager.LOG.logWithFlag("By timer", true);
        // true marks a logout after a failed or declined token prompt; false marks a plain
        // timeout.
        AutoLogoutManager.logoutReason = fromOtherLogout ? AutoLogoutManager.LogoutReason.OTHER_LOGOUT : AutoLogoutManager.LogoutReason.TIMEOUT_LOGOUT;
        LogoutManager.logout(DisconnectReason.AUTO_LOGOUT, false, LoginError.UNKNOWN_ERROR);
    }
}
