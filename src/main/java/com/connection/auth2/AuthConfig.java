package com.connection.auth2;

import com.connection.connect.SessionSettings;
import com.connection.util.AppLog;
import com.connection.util.BaseUtils;
import com.connection.util.BigNum;
import com.connection.util.DelimitedTokenizer;
import com.connection.util.ServerResponse;
import com.connection.util.XorCodec;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * The authentication protocol of the main connection: takes the server's NS_AUTH_START, runs the
 * auth messages through an {@link AuthSession} and reports every step to its {@link Callbacks}.
 * It also keeps, for the whole process, the session token and the session data ("pc") that the
 * last authentication produced.
 */
public class AuthConfig extends AuthStartHandler {

    /**
     * What the protocol needs from its owner, and the steps it reports.
     */
    public interface Callbacks {
        SessionSettings getSessionSettings();

        MobileAuthParams getAuthMessage();

        AuthType resolveTokenType();

        /**
         * Sends the bytes of an auth message to the server.
         */
        void sendMessage(byte[] data);

        void handleError(ServerResponse response);

        void onStatusMessage(String message);

        void onCleanup();

        void setHost(String host);

        AuthListener getCallback();

        void setAuthTime(long elapsed);

        void setTokenProvider(TokenProvider provider);

        void onMechanism(AuthMechanism mechanism);

        void onMechanismInfo(AuthMechanism mechanism, SwtkAuthMessage.SwtkInfo info);

        void onFlaggedMechanism(FlaggedAuthMechanism mechanism);

        void onAuthStart(AuthStartHandler.Request request);

        void onByteMechanism(ByteAuthMechanism mechanism);

        void onTokenMechanism(TokenAuthMechanism mechanism);

        void onMessage(String message);

        void onAuthSuccess();

        void onAuthFail();

        boolean isDebugEnabled();

        void onSwitch();

        void onUserName(String userName);

        String getUserName();

        void setPaperUserName(String userName);

        void reconnect();

        boolean isReady();

        LoadedTokenDataList getTokens();

        void stopAuth();
    }

    private static com.connection.auth2.AuthConfig s_instance;
    private static SessionToken s_currentToken;
    private static BigNum s_pcData;
    private static boolean s_legacyMode;

    private final Callbacks m_callbacks;
    private final boolean m_secure;
    private final AuthenticationMessageReceiver m_parser = new AuthenticationMessageReceiver();
    private AuthSession m_session;
    private long m_startTime;

    private final AuthSession.AuthListener m_listener = new AuthSession.AuthListener() {
        @Override
        public void onMechanism(AuthMechanism mechanism) {
            if (mechanism instanceof FlaggedAuthMechanism) {
                m_callbacks.onFlaggedMechanism((FlaggedAuthMechanism) mechanism);
            } else {
                m_callbacks.onMechanism(mechanism);
            }
        }

        @Override
        public void onMechanismInfo(AuthMechanism mechanism, SwtkAuthMessage.SwtkInfo info) {
            m_callbacks.onMechanismInfo(mechanism, info);
        }

        @Override
        public void onByteMechanism(ByteAuthMechanism mechanism) {
            m_callbacks.onByteMechanism(mechanism);
        }

        @Override
        public void onTokenMechanism(TokenAuthMechanism mechanism) {
            m_callbacks.onTokenMechanism(mechanism);
        }

        @Override
        public void onMessage(AuthenticationMessage message) {
            if (message != null) {
                m_callbacks.sendMessage(message.toByteArray());
            } else if (m_session != null && m_session.isSoftAuthRequired()) {
                // no reply and the session passed: the authentication is complete
                onFinished();
            }
        }

        @Override
        public void onFinished() {
            AuthSession session = m_session;
            if (session != null && session.getToken() != null) {
                setCurrentToken(session.getToken());
            }
            setInProgress(false);
            m_callbacks.setAuthTime(System.currentTimeMillis() - m_startTime);
            m_callbacks.onAuthSuccess();
        }

        @Override
        public void onReady() {
            m_callbacks.onStatusMessage("ready");
        }

        @Override
        public void onRetry() {
            m_callbacks.onSwitch();
        }

        @Override
        public void onServerMessage(String text) {
            m_callbacks.onMessage(text);
        }

        @Override
        public void onAuthFailure(AuthSession.AuthFailure failure) {
            setInProgress(false);
            m_callbacks.getCallback().onResult(failure);
            m_callbacks.onAuthFail();
        }

        @Override
        public void onLogError(String message) {
            AppLog.logError(message);
        }
    };

    /**
     * @param secure false for a read-only login
     */
    public AuthConfig(Callbacks callbacks, boolean secure) {
        m_callbacks = callbacks;
        m_secure = secure;
        s_instance = this;
    }

    // process-wide state

    public static boolean isDebugEnabled() {
        return AppLog.isDebug();
    }

    public static boolean isDebugMode() {
        return AppLog.isDebug();
    }

    public static boolean isDebugLogging() {
        return AppLog.isDebug();
    }

    public static boolean isVerbose() {
        return AppLog.isVerbose();
    }

    public static boolean isLoggingEnabled() {
        return AppLog.isTrace();
    }

    public static boolean isEnabled() {
        return AppLog.isTrace();
    }

    /**
     * @return true when the last NS_AUTH_START used the old packed protocol
     */
    public static boolean isLegacyMode() {
        return s_legacyMode;
    }

    /**
     * @return true while the session is on a read-only (permanent) token: a full login comes before the actions that need
     * full access (ActivityHelper.startFullAuthProcedure)
     */
    public static boolean isConfigured() {
        SessionToken token = s_currentToken;
        return token != null && token.getType().isPermanentType();
    }

    public static boolean isTstAllowed() {
        return hardAllowed;
    }

    public static boolean isPstEnabled() {
        return softAllowed;
    }

    public static SessionToken getCurrentToken() {
        return s_currentToken;
    }

    public static SessionToken getCurrentSessionToken() {
        return s_currentToken;
    }

    public static SessionToken getCurrentKey() {
        return s_currentToken;
    }

    public static void setCurrentToken(SessionToken token) {
        s_currentToken = token;
    }

    /**
     * @return the session data ("pc") of the current authentication, null when there is none
     */
    public static BigNum current() {
        return s_pcData;
    }

    public static BigNum getInstance() {
        return s_pcData;
    }

    public static BigNum getSessionData() {
        return s_pcData;
    }

    public static BigNum getSessionParams() {
        return s_pcData;
    }

    public static void setPcData(BigNum pc) {
        s_pcData = pc;
    }

    /**
     * Derives a token of the given type from the current session token and the pc text.
     *
     * @throws IllegalStateException when there is no current session token
     */
    public static BigNum createToken(String pc, SessionTokenType type) {
        SessionToken token = s_currentToken;
        BigNum sessionToken = token != null ? token.getSessionToken() : null;
        if (sessionToken == null) {
            throw new IllegalStateException("No session token to create " + type + " from");
        }
        return TokenConverter.withSuffix(sessionToken, pc);
    }

    /**
     * Encrypts auth bytes with the current session data.
     *
     * @throws IllegalStateException when there is no session data
     */
    public static byte[] encryptBytes(byte[] data) {
        BigNum pc = s_pcData;
        if (pc == null) {
            throw new IllegalStateException("No session data to encrypt with");
        }
        byte[] key = BaseUtils.fitBytes(BigIntegers.stripLeadingZeros(pc.toByteArray()), 8);
        try {
            return XorCodec.encodeKeyed(new String(data, "ISO-8859-1"), key);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Drops the second factor chosen so far, so the choice is offered again.
     */
    public static void resetSecondFactor() {
        com.connection.auth2.AuthConfig protocol = s_instance;
        AuthSession session = protocol != null ? protocol.m_session : null;
        if (session != null) {
            session.setState(0);
        }
    }

    /**
     * Forgets the token and session data of the last authentication.
     */
    public static void reset() {
        s_currentToken = null;
        s_pcData = null;
        com.connection.auth2.AuthConfig protocol = s_instance;
        if (protocol != null) {
            protocol.resetKeys();
        }
    }

    // the protocol

    /**
     * Starts the authentication from the server's NS_AUTH_START.
     *
     * @param command the message id
     * @param params the rest of the command, starting with ';'
     * @param fmtCfg the names of the token types
     */
    public void authenticate(String command, String params, Map<String, String> fmtCfg) {
        int msgId = Integer.parseInt(command.trim());
        DelimitedTokenizer tokenizer = new DelimitedTokenizer(params, ";");
        tokenizer.nextToken();
        AuthStartHandler.AuthConfig cfg = parseAuthConfig(msgId, tokenizer, fmtCfg);
        s_legacyMode = !isNewProtocol(msgId);
        SessionSettings settings = m_callbacks.getSessionSettings();
        m_session = new AuthSession(settings, settings != null ? settings.getUsername() : null);
        m_session.setFeatures(cfg.getFeatureList());
        m_startTime = System.currentTimeMillis();
        setToken(s_currentToken);
        handleAuthStart(msgId, cfg, null, m_callbacks.getAuthMessage().setVersion(cfg), false, false);
    }

    /**
     * Handles one auth message from the server. The bytes start with a header of zero words.
     */
    public void processBytes(byte[] data, int length) {
        int offset = 0;
        while (offset + 4 <= length && data[offset] == 0 && data[offset + 1] == 0 && data[offset + 2] == 0
                && data[offset + 3] == 0) {
            offset += 4;
        }
        byte[] payload = new byte[length - offset];
        System.arraycopy(data, offset, payload, 0, payload.length);
        AuthenticationMessage message = m_parser.parse(payload);
        if (message == null) {
            AppLog.logError("AuthConfig.processBytes: unknown auth message");
            return;
        }
        if (m_session == null) {
            AppLog.logError("AuthConfig.processBytes: no authentication started for " + message);
            return;
        }
        try {
            message.handle(m_session, m_listener);
        } catch (Exception e) {
            onError("Auth message failed: " + AppLog.describeThrowable(e), e);
        }
    }

    /**
     * A text message of the server during the authentication.
     */
    public void handleMessage(String message) {
        m_callbacks.onStatusMessage(message);
    }

    /**
     * Stops the authentication in progress; the connection stays.
     */
    public void stop() {
        setInProgress(false);
        m_session = null;
    }

    /**
     * Ends the authentication and the session it used.
     */
    public void close() {
        AuthSession session = m_session;
        stop();
        if (session != null) {
            session.disconnect();
        }
        m_callbacks.onCleanup();
    }

    @Override
    protected void continueAuth(int msgId, BigNum initToken, AuthStartHandler.AuthConfig cfg) {
        SessionToken token = getToken();
        AuthSession session = m_session;
        session.setCardType(msgId);
        session.setReadOnly(!m_secure);
        if (cfg.getSoftMode() == 0 || token == null) {
            // no token to offer: password authentication
            session.setToken(null);
            session.setMode(1);
            session.setState(0);
            session.setPendingType(0);
        } else {
            session.setToken(token);
            session.setMode(cfg.getPwdMode());
            session.setState(cfg.getSelectedType());
            session.setPendingType(cfg.getSoftMode());
        }
        try {
            session.sendNextMessage(m_listener);
        } catch (SessionCoding.CodingException e) {
            onError("Failed to send AUTH_QUERY", e);
        }
    }

    /**
     * A new token type starts from scratch: the old token and key are dropped.
     */
    @Override
    protected void startAuth(int msgId, AuthStartHandler.AuthConfig cfg, BigNum initToken) {
        resetKeys();
        continueAuth(msgId, initToken, cfg);
    }

    @Override
    protected void downgrade(int msgId, AuthStartHandler.AuthConfig cfg, BigNum initToken) {
        resetKeys();
        continueAuth(msgId, initToken, cfg);
    }

    @Override
    protected void upgrade(int msgId, AuthStartHandler.AuthConfig cfg, BigNum initToken) {
        resetKeys();
        continueAuth(msgId, initToken, cfg);
    }

    /**
     * Without a previous token there is nothing to migrate from.
     */
    @Override
    protected boolean tryMigrate(int msgId, AuthStartHandler.AuthConfig cfg, BigNum initToken) {
        return false;
    }

    @Override
    protected void onFailure(AuthSession.AuthFailure failure) {
        m_listener.onAuthFailure(failure);
    }

    @Override
    protected void onResult(ServerResponse response) {
        m_callbacks.handleError(response);
    }

    @Override
    protected void onError(String text, Exception e) {
        AppLog.logError(text);
        onResult(new ServerResponse(text));
    }
}
