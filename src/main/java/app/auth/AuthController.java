/*
 * Drives the client side of login: it starts an authentication exchange through a lazily created
 * AuthConfig, feeds server auth bytes back into it, and routes the outcomes to abstract hooks that
 * subclasses implement. Plain logins go through login, which resets session state and passes the
 * command's first token, the rest of the command from its first semicolon, and a version-name map
 * to AuthConfig. Logins that name a service go instead to a per-service SimpleAuthHandler kept in
 * the handlers table. Errors from the protocol listener, the per-service handlers and failed byte
 * processing all reach handleError, which drops the saved user token and deactivates unsolicited
 * auth monitoring.
 */
package app.auth;

import account.AccountOnDemandGroup;
import account.AllocationDataHolder;

import app.control.Control;
import app.control.LoginError;
import app.control.ResponseCode;
import app.core.AppLog;
import app.core.AsyncLogger;
import app.core.NetworkIdentity;
import app.core.StringUtils;

import atws.shared.activity.login.LoginActLogic;

import com.connection.auth2.BigIntegers;
import com.connection.auth2.AuthConfig;
import com.connection.auth2.AuthListener;
import com.connection.auth2.AuthMechanism;
import com.connection.auth2.AuthSession;
import com.connection.auth2.AuthStartHandler;
import com.connection.auth2.AuthType;
import com.connection.auth2.ByteAuthMechanism;
import com.connection.auth2.FlaggedAuthMechanism;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SessionToken;
import com.connection.auth2.SessionTokenType;
import com.connection.auth2.SimpleAuthHandler;
import com.connection.auth2.SwtkAuthMessage;
import com.connection.auth2.TokenAuthMechanism;
import com.connection.auth2.TokenProvider;
import com.connection.connect.Connection;
import com.connection.connect.SessionSettings;
import com.connection.util.BaseUtils;
import com.connection.util.DelimitedTokenizer;
import com.connection.util.ErrorLog;
import com.connection.util.ServerResponse;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import messages.MessageProxy;

import org.json.JSONException;
import org.json.JSONObject;

import session.SessionStateBase;

import text.TextTemplates;

/**
 * Provides and stores entire information about auth process.
 */
public abstract class AuthController implements AuthService, AuthConfig.Callbacks {
    /**
     * Auth parameters that service handlers read through getSettings and that sendMessage uses to
     * choose the wire encoding; login creates a default instance when none is set.
     */
    private MobileAuthParams m_authMessage;
    private String m_webName;
    private String m_macmlSecret;
    /**
     * Lazily filled cache of version labels, shared by every instance; see getVersionNames.
     */
    private static Map<String, String> m_versionNames;
    /**
     * SimpleAuthHandler per service name; an entry is removed once its challenge passes, and the
     * table size is reported to Control each time an entry is added or removed.
     */
    private final Hashtable handlers = new Hashtable();
    /**
     * Created by the first login and reused afterwards; relayMessage, closeAuth and stopAuth do
     * nothing until then.
     */
    private AuthConfig authProtocol;

    /**
     * One listener instance for the controller's lifetime, so its state carries across connect,
     * close and error events.
     */
    private final AuthListener callback = new AuthCallback();

    @Override
    public MobileAuthParams getAuthMessage() { return m_authMessage; }

    @Override
    public void handleError(ServerResponse response) {
        SessionSettings settings = getSessionSettings();
        String id = settings != null ? settings.getServerName() : null;
        if (BaseUtils.isNotEmpty(id)) {
            LoginActLogic.removeUserToken(id);
        }
        Control.getInstance().getDispatcher().getAuthMonitor().deactivateUnsolicited();
    }

    public void relayMessage(String message) {
        if (authProtocol != null) {
            authProtocol.handleMessage(message);
        }
    }

    /**
     * Receives the count passed to AuthCallback.onStatus; ignored unless a subclass overrides it.
     */
    public void onHandlerCount(int number) { }

    public abstract void handleAuthProgress(AuthProgress event);

    public abstract void onServerMessage(MessageProxy message);

    @Override
    public void onStatusMessage(String message) { }

    @Override
    public void onCleanup() { }

    @Override
    public void setHost(String host) {
        Connection connection = Control.getInstance().getDispatcher();
        if (connection != null) {
            connection.setHost(host);
        }
    }

    public void closeAuth() {
        if (authProtocol != null) {
            authProtocol.close();
        }
    }

    public void stopAuth() {
        if (authProtocol != null) {
            authProtocol.stop();
        }
    }

    public void setAuthMessage(MobileAuthParams authMessage) {
        m_authMessage = authMessage;
    }

    /**
     * Example: command "LOGIN;a;b" gives cmd "LOGIN" from the tokenizer and params2 ";a;b",
     * because the substring keeps the leading semicolon; a command with no semicolon makes indexOf
     * return -1 and substring throw.
     */
    public void login(String command, Map<String, String> params) {
        // Unsolicited monitoring is switched on here and switched off again by handleError.
        Control.getInstance().getDispatcher().getAuthMonitor().activateUnsolicited();

        SessionStateBase.getInstance().resetState();

        if (authProtocol == null)
            authProtocol = new AuthConfig(this, true);
        if (m_authMessage == null)
            m_authMessage = new MobileAuthParams();
        final DelimitedTokenizer st = new DelimitedTokenizer(command, ";");
        final String cmd = st.nextToken();
        final String params2 = command.substring(command.indexOf(';'));
        // A copy of the shared version names, so caller params can override entries without
        // changing the cached static map; caller values win on equal keys.
        final Map m = new HashMap(getVersionNames());
        if (!BaseUtils.isEmptyMap(params)) {
            m.putAll(params);
        }
        authProtocol.authenticate(cmd, params2, m);
    }

    /**
     * Acts only in a paper session (see isPaperSession) whose current token is neither permanent
     * nor TST; it then replaces that token with a permanent one made with NetworkIdentity's
     * composite key.
     */
    public void regenerateReadOnlyToken() {
        if (!UserCredentials.isPaperSession(getSessionSettings())) {
            return;
        }

        SessionToken currentToken = AuthConfig.getCurrentToken();
        if (currentToken == null || currentToken.isPermanent() || currentToken.getType().isTst()) {
            return;
        }

        SessionToken newReadOnly = null;
        try {
            newReadOnly = currentToken.makePermanent(NetworkIdentity.getInstance().getCompositeKey());
            if (AuthConfig.isVerbose()) {
                AppLog.logWithFlag(String.format("mapProdToPaper-AuthenticationProtocol: changing to read-only token: originalToken=%s newReadOnlyToken=%s", SessionToken.maskToken(currentToken.getSessionToken()), SessionToken.maskToken(newReadOnly.getSessionToken())), true);
            }
        } catch (Throwable e) {
            // Any Throwable, Errors included, is logged and leaves the current token in place.
            ErrorLog.logThrowable("Failed to regenerate sesion token for live user with paper login", e);
            return;
        }

        // Runs only when makePermanent succeeded; otherwise the current token is kept.
        AuthConfig.setCurrentToken(newReadOnly);
    }

    @Override
    public void processAuthMessage(byte[] message, MobileAuthParams.Encoding encoding) {
        try {
            if (message == null) {
                AppLog.logAlert("authMessage is null");
                return;
            }
            // Plain messages get two zero bytes prepended, other encodings go through prependWord;
            // the whole resulting buffer is passed on.
            byte[] dd = encoding.isPlain() ? BigIntegers.prependZeroBytes(message, 2) : BigIntegers.prependWord(message);
            authProtocol.processBytes(dd, dd.length);
        } catch (Exception e) {
            final String reason = TextTemplates.getText(TextTemplates.AUTH_ERROR) + " " + AsyncLogger.describeThrowable(e);
            AppLog.logError("auth error: " + e, e);
            handleError(new LoginError(reason));
            onMessage(reason);
        }
    }

    @Override
    public void onServerResponse(ServerResponse response) {
        handleError(response);
    }

    @Override
    public void onSecretBytes(byte[] bytes, MobileAuthParams.Encoding encoding) {
        processAuthMessage(bytes, encoding);
    }

    /**
     * An on-demand account list (groups "ag", models "am", sub-accounts "ac") goes to the
     * allocation holder; any other message is the final login reply.
     */
    @Override
    public void processMessage(MessageProxy message) {
        if (AccountOnDemandGroup.isOnDemandKey(message.getField(35))) {
            Control.getInstance().getAllocationHolder().merge(new AllocationDataHolder(message));
        } else {
            onServerMessage(message);
        }
    }

    /** The login reply ends the wait of the auth monitor. */
    @Override
    public void onLoginReply() {
        Control.getInstance().getDispatcher().getAuthMonitor().endAuth();
    }

    @Override
    public void onTwoFactorToken(String token) {
        // The token is stored on Control before onAuthSuccess runs.
        Control.getInstance().setLoginToken(token);
        onAuthSuccess();
    }

    @Override
    public void onMobileSecret(String mobileSecret, Map<String, String> tokens, String salt, Integer otpLifetime) {
        // Only the mobile secret is used; tokens, salt and otpLifetime are ignored, and its bytes
        // in the default charset are processed as KSMAG-encoded.
        processAuthMessage(mobileSecret.getBytes(), MobileAuthParams.Encoding.KSMAG_ENCODED);
    }

    @Override
    public void onSecret(String salt, byte[] secret, Integer otpLifetime, String otpTimeToken) {
        // Salt, otpLifetime and otpTimeToken are ignored; only the secret bytes are processed.
        processAuthMessage(secret, MobileAuthParams.Encoding.KSMAG_ENCODED);
    }

    /** A login the server filtered out fails. */
    @Override
    public void onFilteredLogin() {
        onAuthFail();
    }

    @Override
    public void setWebName(String webName) {
        m_webName = webName;
    }

    @Override
    public void setMacmlSecret(String macmlSecret) {
        m_macmlSecret = macmlSecret;
    }

    @Override
    public void loginWithMap(String command, Map<String, String> params, String service, Integer connectionId) {
        // A null or empty service uses the shared AuthConfig through login; any other name uses
        // that service's own handler.
        if (AppLog.isNullOrEmpty(service)) {
            login(command, params);
        } else {
            loginWithService(command, params, service, connectionId);
        }
    }

    public void loginWithService(String command, Map<String, String> params, String service, Integer connectionId) {
        // Non-empty caller params are used as given and the version names only stand in when
        // params are empty, whereas login merges the two.
        getOrCreateHandler(service, connectionId).processAuthString(command, BaseUtils.isEmptyMap(params) ? getVersionNames() : params);
    }

    @Override
    public void sendAuthData(String object, byte[] data, Integer auth_version, String delimiter) {
        // The object name serves as the service key and auth_version as the connection id, so a
        // different auth_version replaces the cached handler.
        getOrCreateHandler(object, auth_version).onAuthData(data, delimiter, getVersionNames());
    }

    /**
     * A cached handler is reused only when its connection id matches, compared null-safely.
     * Example: the handler for "x" was made with id 3 and a call arrives with id 4; a new handler
     * is built, put overwrites the old entry, and clearHaltedContract gets the unchanged count.
     */
    private SimpleAuthHandler getOrCreateHandler(final String service, final Integer connectionId) {
        SimpleAuthHandler handler = (SimpleAuthHandler) handlers.get(service);
        if (handler != null && !AppLog.equalsNullSafe(connectionId, handler.getConnectionId())) {
            handler = null;
        }
        if (handler == null) {

            handler = new SimpleAuthHandler(new SimpleAuthHandler.AuthHandlerCallbacks(){
                @Override public SessionSettings getSocket() { return getSessionSettings(); }
                // Outgoing bytes are tagged "c" and messages "xyz", both sent with the service and
                // connection id captured when the handler was made.
                @Override public void sendBytes(byte[] bytes) { Control.getInstance().sendAuthBytes(service, bytes, "c", connectionId); }
                @Override public void sendMessage(byte[] bytes) { Control.getInstance().sendAuthBytes(service, bytes, "xyz", connectionId); }
                @Override public void onReady() { AuthController.this.handleError(new LoginError("Unable login no service '" + service + "' - wrong password")); }
                @Override public void onRetry() { AuthController.this.handleError(ResponseCode.DEFAULT); }
                @Override public void onError(ServerResponse response) { AuthController.this.handleError(response); }
                @Override public void onAuthResult(AuthSession.AuthFailure failure) { AuthController.this.handleError(LoginError.errorFromReason(failure)); }
                @Override
                public void onChallengePassed() {
                    if (AppLog.isEnabled()) AppLog.info(StringUtils.concat("AuthenticationCompleted for service: ", service));
                    // After removal the next request for this service builds a fresh handler;
                    // setHaltedContract receives the count that remains.
                    handlers.remove(service);
                    Control.getInstance().setHaltedContract(service, handlers.size());
                }
                @Override public AuthType getAuthType() { return resolveTokenType(); }
                @Override public MobileAuthParams getSettings  () { return AuthController.this.getAuthMessage(); }
            }, connectionId, NetworkIdentity.getInstance().getCompositeKey());

            handlers.put(service, handler);
            // The count passed includes the handler just added.
            Control.getInstance().clearHaltedContract(service, handlers.size());
        }
        return handler;
    }

    /**
     * Permanent and TST method types map directly; any other stored method logs an alert and, as
     * when no credentials are loaded, falls back to SOFT if AuthConfig has a current token and to
     * PASSWORD otherwise.
     */
    public AuthType resolveTokenType() {
        LoadedTokenData data = getSessionSettings().getCredentials();
        AuthType type = null;
        if (data != null) {
            SessionTokenType tokenType = data.getMethod();
            if (tokenType.isPermanentType()) {
                type = AuthType.PERMANENT_TYPE;
            } else if (tokenType.isTst()) {
                type = AuthType.TST_TYPE;
            }
            if (type == null)
                AppLog.logAlert("Unknown token type! Will fallback to pwd/soft" + tokenType);
        }
        if (type == null) {
            type = AuthConfig.getCurrentToken() != null ? AuthType.SOFT_TYPE : AuthType.PASSWORD_TYPE;
        }
        return type;
    }

    @Override
    public void cancelAuth() {
      Control.getInstance().getDispatcher().getAuthMonitor().deactivate();
    }

    @Override
    public void sendMessage(byte byteData[]) {
        // A fresh default MobileAuthParams is used when none is set, so the version check below
        // still has parameters to read.
        MobileAuthParams params = m_authMessage != null ? m_authMessage : new MobileAuthParams();

        MobileAuthParams.Encoding encoding = MobileAuthParams.Encoding.PLAIN_BYTES;
        byte[] encoded = byteData;

        // When isVersionAtLeast38 is false, the bytes are encrypted by AuthConfig, then encoded by
        // FileDecoder and marked KSMAG; otherwise they go as plain bytes.
        if (!params.isVersionAtLeast38()) {
            encoding = MobileAuthParams.Encoding.KSMAG_ENCODED;
            encoded = app.core.FileDecoder.encode(AuthConfig.encryptBytes(encoded));
        }

        Control.getInstance().sendAuthParams(params.setKeyAndEncoding(encoded, encoding));
    }

    @Override
    public AuthListener getCallback() {
        return callback;
    }

    /**
     * Maps protocol events onto the controller: connect and close only change state, messages,
     * events and failure results go to handleError, a timeout goes to onSwitch and a cancel to
     * onAuthFail.
     */
    private class AuthCallback implements AuthListener {
        private AuthState state = AuthState.IDLE;

        @Override
        public void onConnected() {
            state = AuthState.ACTIVE;
        }

        @Override
        public void onClose() {
            state = AuthState.INACTIVE;
        }

        @Override
        public void onMessage(String message) {
            // A text message is wrapped as a LoginError and goes through onEvent, so it also
            // resets state to IDLE.
            onEvent(new LoginError(message));
        }

        @Override
        public void onEvent(ServerResponse response) {
            handleError(response);
            state = AuthState.IDLE;
        }

        @Override
        public void onResult(AuthSession.AuthFailure failure) {
            // Unlike onEvent, a failure result leaves state unchanged.
            handleError(LoginError.errorFromReason(failure));
        }

        @Override
        public void onTimeout() {
            AuthController.this.onSwitch();
            state = AuthState.IDLE;
        }

        @Override
        public void onCancel() {
            // A cancel notification is forwarded to onAuthFail.
            AuthController.this.onAuthFail();
            state = AuthState.IDLE;
        }

        @Override
        public void onStatus(int handlerCount) {
            AuthController.this.onHandlerCount(handlerCount);
        }
    }

    private static class AuthState {
        public static AuthState IDLE;
        public static AuthState ACTIVE;
        public static AuthState INACTIVE;
    }

    /**
     * Null or empty input returns null; otherwise each top-level key maps to its string value.
     * Example: {"a":"x","b":"y"} gives a=x and b=y. On a parse or lookup error the error is logged
     * and the map keeps whatever entries were added before it.
     */
    public static Map<String, String> parseTokenNames(final String json) {
        Map<String, String> m = null;
        if (!BaseUtils.isEmptySequence(json)) {
            m = new HashMap<>();
            try {
                JSONObject jo = new JSONObject(json);
                Iterator k = jo.keys();
                while (k.hasNext()) {
                    final String key = (String) k.next();
                    m.put(key, jo.getString(key));
                }
            } catch (final JSONException e) {
                AppLog.logError("parseAuthTokenNamesFromJson", e);
            }
        }
        return m;
    }

    /**
     * Built once from TextTemplates on the first call; the 5.2a and 5.2i entries use the demo
     * texts in demo builds. The cached map itself is returned, so a caller that changes it changes
     * it for every later call.
     */
    public static Map<String, String> getVersionNames() {
        if (m_versionNames == null) {
            m_versionNames = new HashMap<>();
            m_versionNames.put("3", TextTemplates.getText(TextTemplates.VERSION_3));
            m_versionNames.put("4", TextTemplates.getText(TextTemplates.VERSION_4));
            m_versionNames.put("4.1", TextTemplates.getText(TextTemplates.VERSION_4_1));
            m_versionNames.put("4.2", TextTemplates.getText(TextTemplates.VERSION_4_2));
            m_versionNames.put("5", TextTemplates.getText(TextTemplates.VERSION_5));
            m_versionNames.put("5.1", TextTemplates.getText(TextTemplates.VERSION_5_1));
            m_versionNames.put("5.2a", TextTemplates.getText(Control.isDemoBuild() ? TextTemplates.VERSION_5_2A_DEMO : TextTemplates.VERSION_5_2A));
            m_versionNames.put("5.2i", TextTemplates.getText(Control.isDemoBuild() ? TextTemplates.VERSION_5_2I_DEMO : TextTemplates.VERSION_5_2I));
            m_versionNames.put("6", TextTemplates.getText(TextTemplates.VERSION_6));
        }
        return m_versionNames;
    }

    /**
     * Inert controller: its hooks do nothing, it reports NULL_TYPE and isReady true, and it
     * returns null for session settings, user name and tokens.
     */
    public static final AuthController NO_OP = new AuthController() {
        @Override public SessionSettings getSessionSettings() { return getDefaultCredentials(); }
        @Override public AuthType resolveTokenType() { return AuthType.NULL_TYPE; }
        @Override public void setAuthTime(long elapsed) { }
        @Override public void handleAuthProgress(AuthProgress event) {}
        @Override public void setTokenProvider(TokenProvider provider) { }
        @Override public void onMechanism(AuthMechanism mechanism) {}
        @Override public void onMechanismInfo(AuthMechanism mechanism, SwtkAuthMessage.SwtkInfo info) {}
        @Override public void onFlaggedMechanism(FlaggedAuthMechanism mechanism) {}
        @Override public void onAuthStart(AuthStartHandler.Request request) {}
        @Override public void onByteMechanism(ByteAuthMechanism mechanism) {}
        @Override public void onTokenMechanism(TokenAuthMechanism mechanism) {}
        @Override public void onMessage(String m) {}
        @Override public void onServerMessage(MessageProxy message) {}
        @Override public void onAuthSuccess() {}
        @Override public void onAuthFail() {}
        @Override public boolean isDebugEnabled() { return false; }
        @Override public void onSwitch() {}
        @Override public void onUserName(String s) { }
        @Override public String getUserName() { return null; }
        @Override public void setPaperUserName(String s) { }
        @Override public void reconnect() { }

        @Override public boolean isReady() { return true; }

        @Override public LoadedTokenDataList getTokens() { return null; }

        public UserCredentials getDefaultCredentials() { return null; }
        @Override public void stopAuth() { }
    };
}
