/*
 * Receives the user's answer to the token prompt. An empty list logs out as OTHER_LOGOUT. Tokens
 * that pass checkLogin mark dropHandled and restore the session; tokens that fail it also log out.
 * getConnection hands the token provider the settings of the captured user session.
 */
package atws.shared.app;

import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.TokenProvider;
import com.connection.connect.SessionSettings;
import app.user.UserSession;

class TokenAuthCallback implements TokenProvider {
    final DropConnectionTimer owner;
    final UserSession session;

    TokenAuthCallback(DropConnectionTimer owner, UserSession session) {
        this.owner = owner;
        this.session = session;
    }

    @Override
    public void setTokens(LoadedTokenDataList tokens) {
        if (tokens.isEmpty()) {
            AutoLogoutManager.LOG.logWithFlag("User failed to provide token auth! Log out!", true);
            owner.performTimeoutLogout(true);
        } else {
            AutoLogoutManager.LOG.logWithFlag("Switching to token auth " + tokens, true);
            if (owner.client.checkLogin(tokens)) {
                // dropHandled is set before restoring, so the later consumeDropFlag sees this
                // restore.
                AutoLogoutManager.dropHandled.set(true);
                owner.owner.restoreSession();
            } else {
                owner.performTimeoutLogout(true);
            }
        }
    }

    @Override
    public SessionSettings getConnection() {
        // Uses the session captured when the prompt started, not the client's current database.
        return session.getAccount();
    }
}
