/*
 * Shared base for token-based login. A subclass supplies the log tag, the login step, the reset
 * step and the pc string, and this class decides when to run them and how to turn a challenge into
 * a session token. onLogin runs doLogin only on the client's first run, and falls back to
 * resetAuth on any Throwable or on a later run. produceTokenFromPc parses a decimal pc and hands
 * it to produceToken, which answers through a TokenProducerCallback with a token or an error.
 * encodeSession strips leading zeros from both numbers before SessionCoding encodes them.
 */
package atws.shared.auth.token;

import android.app.Activity;

import app.auth.UserCredentials;
import app.control.Control;
import app.core.PrefixedLogger;

import atws.shared.app.BaseClient;
import atws.shared.app.DeviceInfo;
import atws.shared.connection.DialogFactory;
import atws.shared.connection.Providers;
import atws.shared.persistent.PersistentStorage;

import com.connection.auth2.AuthConfig;
import com.connection.auth2.BigIntegers;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SessionCoding;
import com.connection.auth2.SessionToken;
import com.connection.auth2.SessionTokenType;
import com.connection.connect.SessionSettings;
import com.connection.util.BigNum;

public abstract class BaseTokenAuth {

    /**
     * Built during field initialization, so getLogTag() runs before the subclass constructor body;
     * an override must not rely on subclass instance fields.
     */
    private final PrefixedLogger logger = new PrefixedLogger(getLogTag());

    protected abstract String getLogTag();

    protected void log(String msg, boolean debug) {
        logger.logWithFlag(msg, debug);
    }

    protected PrefixedLogger getLogger() {
        return logger;
    }

    protected static Control getAppConfig() {
        return Control.getInstance();
    }

    protected static PersistentStorage getPersistentStore() {
        return Providers.getPersistence();
    }

    protected static BaseClient getAppInstance() {
        return BaseClient.getInstance();
    }

    protected TokenKeyStoreAccessor getTokenController() {
        return getAppInstance().getKeyStore();
    }

    protected static Activity getActivity() {
        return DialogFactory.getCurrentActivity();
    }

    protected boolean isLoggingEnabled() {
        // Demo mode turns logging on even when AuthConfig logging is off.
        return AuthConfig.isLoggingEnabled() || DeviceInfo.isDemoActive();
    }

    protected void logDefault(String msg) {
        log(msg, isLoggingEnabled());
    }

    protected abstract void doLogin(MobileAuthParams params);

    protected abstract void resetAuth();

    protected abstract String getPcString();

    protected boolean isAllowed(UserCredentials credentials) {
        // The credentials are cast to SessionSettings, so the object passed in must also be a
        // SessionSettings; only sessions that are neither paper nor demo-user pass.
        return !UserCredentials.isPaperSession((SessionSettings) credentials) && !UserCredentials.isDemoUser(credentials);
    }

    public void onLogin(MobileAuthParams authParams) {
        if (BaseClient.getInstance().isFirstRun()) {
            try { // when issue appears we should not interrupt possible login.
                doLogin(authParams);
            } catch (Throwable t) {
                getLogger().logError("onLogin: failed to access", t);
                resetAuth();
            }
        } else {
            resetAuth();
        }
    }

    public void onLoginSkipped() {
        // reset auth in case if we still have auth on
        resetAuth();
    }

    protected void produceTokenFromPc(String pc, TokenProducerCallback callback, SessionTokenType type) {
        // Parsed in base 10; the third argument is the message used when parsing fails.
        BigNum pcNum = BigIntegers.decodeBigInteger(pc, 10, "Failed to parse pc:" + pc);
        produceToken(pcNum, callback, type);
    }

    protected void produceToken(BigNum pcNumber, TokenProducerCallback callback, SessionTokenType type) {
        final SessionToken token = AuthConfig.getCurrentSessionToken();
        // True only when a current session token exists and its getSessionToken() is non-null.
        final boolean hasData = (token != null ? token.getSessionToken() : null) != null;
        if (hasData) {
            final BigNum tokenBigNum;
            try {
                // The token is built from getPcString(), not from pcNumber; an
                // IllegalStateException returns early, so the callback gets exactly one call
                // either way.
                tokenBigNum = AuthConfig.createToken(getPcString(), type);
            } catch (IllegalStateException e) {
                callback.onError(e.getMessage());
                return;
            }
            callback.onTokensProduced(tokenBigNum, pcNumber, type);
        } else {
            callback.onError("Token produce requested while authorization data is missing!");
        }
    }

    protected static byte[] encodeSession(BigNum token, BigNum pc, PrefixedLogger log) throws SessionCoding.CodingException {
        final byte[] nextToken = token.toBytes();
        final byte[] managerChallenge = pc.toBytes();
        final byte[] plainStuffToSend = BigIntegers.stripLeadingZeros(nextToken);

        final byte[] mngChTrim = BigIntegers.stripLeadingZeros(managerChallenge);
        if (AuthConfig.isLoggingEnabled()) {
            // Gated on AuthConfig alone, unlike isLoggingEnabled(), so demo mode does not log the
            // pc; it is printed in hex.
            log.logInfo("pc:" + pc.toRadixString(16));
        }

        return SessionCoding.encode(plainStuffToSend, mngChTrim);
    }

    /**
     * Defines callback object which cooperates with process logic for handle completion process.
     */
    public interface TokenProducerCallback {
        /**
         * Receives the produced token together with the pc it was produced against.
         */
        void onTokensProduced(BigNum token, BigNum pc, SessionTokenType type);

        void onError(String msg);
    }
}
