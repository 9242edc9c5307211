/*
 * Turns a disconnect reason into one logout through BaseClient. The reason decides whether to
 * return to the login screen, whether to clear auth tokens, and whether the reconnect is a pause.
 * For some reasons, the keep flags in MobileAuthParams or Control's switch-to-RW flag force the
 * login screen. After the logout, two specific login errors in the response also save persistent
 * storage or user settings.
 */
package atws.shared.app;

import atws.shared.connection.Providers;
import atws.shared.persistent.PersistentStorage;
import com.connection.auth2.AuthType;
import com.connection.auth2.MobileAuthParams;
import com.connection.util.ServerResponse;
import app.control.Control;
import app.control.DisconnectReason;
import app.control.LoginError;
import app.core.AppLog;
import app.core.StringUtils;
import lombok.val;

public class LogoutManager {
    private static PersistentStorage getStorage() {
        return Providers.getPersistence();
    }

    private static BaseClient getStateManager() {
        return BaseClient.getInstance();
    }

    public static void logout(DisconnectReason reason) {
        // Defaults to going to login, with UNKNOWN_ERROR as the response.
        logout(reason, true, LoginError.UNKNOWN_ERROR);
    }

    public static void logout(DisconnectReason reason, boolean toLogin, ServerResponse response) {
        // Passes a new MobileAuthParams rather than null.
        logout(reason, toLogin, response, new MobileAuthParams());
    }

    public static void logout(DisconnectReason reason, boolean toLogin, ServerResponse response, MobileAuthParams params) {
        logLogout(reason, toLogin);

        // all known session flags
        val keepFlag = params != null && params.hasKeepFlags();
        val switchToRwFlag = Control.getInstance().isSwitchToRw();

        if (reason == DisconnectReason.MESSAGE_TIMEOUT) {
            performLogout(toLogin, params);
        } else if (reason == DisconnectReason.AUTH_ERROR) {
            // if session has any KEEP flag then should go
            // to the login screen even if toLogin==false
            toLogin = toLogin || keepFlag || switchToRwFlag;
            // AUTH_ERROR always clears tokens. For example, toLogin false with a keep flag set
            // still ends on the login screen.
            performLogout(toLogin, true, false, params);
        } else if (reason == DisconnectReason.AUTO_LOGOUT ||
                reason == DisconnectReason.REGULAR ||
                reason == DisconnectReason.PDF_NOT_ALLOWED) {
            // These three reasons pause the reconnect and keep the tokens.
            performLogout(toLogin, false, true, params);
        } else if (reason == DisconnectReason.COMPETITION_CANCEL ||
                reason == DisconnectReason.INTERRUPTED) {
            toLogin = toLogin || keepFlag;
            performLogout(toLogin, params);
        } else if (reason == DisconnectReason.ERROR) {
            // ERROR with 510 keeps the tokens, while any other ERROR response clears them. In both
            // cases a keep flag or the switch flag forces the login screen.
            if (response == LoginError.ERROR_510) {
                toLogin = toLogin || keepFlag || switchToRwFlag;
                performLogout(toLogin, false, false, params);
            } else {
                performLogout(toLogin || keepFlag || switchToRwFlag, true, false, params);
            }
        } else if (reason == DisconnectReason.SSL_SWITCH) {
            // SSL_SWITCH always goes to the login screen, whatever toLogin says.
            performLogout(true, params);
        } else if (reason == DisconnectReason.TST_ST_EXPIRED) {
            // TST_ST_EXPIRED never goes to login, clears nothing and does not pause.
            performLogout(false, false, false, params);
        }

        // A reason not matched above performs no logout, but these response checks still run.
        if (response == LoginError.READ_ONLY_LOGIN_FAILED) {
            getStorage().commit();
        }
        if (response == LoginError.TST_LOGIN_FAILED) {
            getStorage().getUserSettings().saveAndNotify();
        }

    }


    private static void performLogout(boolean toLogin, MobileAuthParams params) {

        performLogout(toLogin, false, false, params);
    }

    private static void performLogout(boolean toLogin, boolean cleanTokens, boolean isPause, MobileAuthParams params) {
        // The reconnect is requested before any tokens are cleared.
        getStateManager().reconnect(toLogin, isPause);
        if (cleanTokens) {
            val keyType = params != null ? params.getKeyType() : AuthType.NULL_TYPE;
            // With null params the key type is NULL_TYPE. A bad-request error in params clears the
            // soft-token type instead of the params' own key type.
            val isCompetition = params != null && params.getError() != null && params.getError().isBadRequest();
            if (isCompetition) {
                BaseClient.getInstance().clearTokens(AuthType.SOFT_TYPE);
                AppLog.logWithFlag("LogoutManager.doLogoutAndPauseReadOnly due competition cleared ST token", true);
            } else {
                BaseClient.getInstance().clearTokens(keyType);
            }
        }
    }

    private static void logLogout(DisconnectReason reason, boolean toLogin) {
        AppLog.logWithFlag(
                StringUtils.concat("Logging out due to :", reason, " [toLogin=", String.valueOf(toLogin), "]"), true
        );
    }

}
