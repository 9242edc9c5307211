/*
 * Holds the state of one authentication run and chooses the next message to send. The credentials
 * provider comes from the connection settings at construction. Mode, state, card type, tokens and
 * session key are then filled in through the setters. sendNextMessage checks in priority order: a
 * pending type first turns the provider's data into a session token, then a non-zero mode, then
 * the current state picks the message. derivePermanentToken replaces that session token with one
 * derived using the user name and sets the state to the permanent code.
 */
package com.connection.auth2;

import com.connection.connect.SessionSettings;
import com.connection.util.AppLog;
import com.connection.util.BaseUtils;
import com.connection.util.BigNum;
import com.ib.auth.AuthToken;
import java.util.List;

/**
 * The data holder and controller of authentication process.
 */
public class AuthSession {
    // connection params
    private final SessionSettings connection;
    /**
     * Combined with the session token in derivePermanentToken.
     */
    private final String userName;

    // auth data provider
    private LoadedTokenData provider;
    /**
     * Appended after the sub type in the SWCR sub type string, which is built only when the card
     * type is 15 or more.
     */
    private String tokenSerial;

    private int cardType = 0;

    private boolean passwordRequired = false;
    private boolean softAuthRequired = false;
    private List<AuthToken> features;
    private boolean readOnly;
    private int flags;

    // internal data
    private int mode = 0;
    /**
     * Chooses the message in sendStateMessage: states 3, 4, 5 and 6 have one, and any other value
     * sends null.
     */
    private int state = 0;
    private int subType = 0;

    /**
     * Any non-zero value makes sendNextMessage build the session token and send an ST message
     * before mode or state are looked at.
     */
    private int pendingType = 0;

    private BigNum initialToken = null;
    private BigNum permanentToken = null;

    private BigNum softToken = null;
    private BigNum fingerprintToken = null;
    private BigNum hashToken = null;
    private BigNum pinToken = null;

    /**
     * Filled at most once by generateToken, which only acts while it is null; derivePermanentToken
     * swaps it for a permanent token.
     */
    private SessionToken token = null;
    private BigNum sessionKey = null;


    /**
     * Authentication process failure cause.
     */
    public enum AuthFailure {
        SECURE_CODE_CARD_HAS_EXPIRED,
        INCORRECT_SECURITY_CODE,
        READ_ONLY_LOGIN_FAILED,
        TST_LOGIN_FAILED,
        DISCONNECTED_BY_CONCURRENT,
        SILENT,
        INTERNAL_ERROR
    }


    /**
     * Receives the messages and events of the authentication flow.
     */
    public interface AuthListener {
        void onMechanism(AuthMechanism mechanism);

        void onMechanismInfo(AuthMechanism mechanism, SwtkAuthMessage.SwtkInfo swtkInfo);

        void onByteMechanism(ByteAuthMechanism mechanism);

        void onTokenMechanism(TokenAuthMechanism mechanism);

        /**
         * A message to send to the server; null when there is none.
         */
        void onMessage(AuthenticationMessage msg);

        void onFinished();

        void onReady();

        void onRetry();

        void onServerMessage(String text);

        void onAuthFailure(AuthFailure authFailure);

        void onLogError(String message);
    }


    public AuthSession(SessionSettings connection, String userName) {
        this.connection = connection;
        this.userName = userName;
        // The provider starts as the connection's credentials and can be replaced later through
        // setProvider.
        this.provider = connection.getCredentials();
    }

    /**
     * Lower-cased key of the account: the user name for demo sessions, otherwise the server name.
     */
    public String getAccountKey() {
        // For a demo session with user name "Demo1" the key is "demo1"; otherwise the server name
        // is lower-cased the same way.
        return BaseUtils.nullToEmpty(connection.isDemo() ? connection.getUsername() : connection.getServerName())
            .toLowerCase();
    }

    public String getPassword() {
        return connection.getPassword();
    }

    public BigNum getInitialToken() {
        return initialToken;
    }

    public BigNum getPermanentToken() {
        return permanentToken;
    }

    public BigNum getSoftToken() {
        return softToken;
    }

    public BigNum getFingerprintToken() {
        return fingerprintToken;
    }

    public BigNum getHashToken() {
        return hashToken;
    }

    public BigNum getPinToken() {
        return pinToken;
    }

    public SessionToken getToken() {
        return token;
    }

    public BigNum getSessionKey() {
        return sessionKey;
    }

    public int getCardType() {
        return cardType;
    }

    public int getState() {
        return state;
    }

    public int getMode() {
        return mode;
    }

    public int getSubType() {
        return subType;
    }

    public boolean isPasswordRequired() {
        return passwordRequired;
    }

    public boolean isSoftAuthRequired() {
        return softAuthRequired;
    }

    protected LoadedTokenData getProvider() {
        return provider;
    }

    // features

    public List<AuthToken> getFeatures() {
        return features;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public int getFlags() {
        return flags;
    }

    public boolean hasSelectableFeatures() {
        // True only when a mode is set, the state is still 0, and there are at least two features,
        // none of them EMPTY. For example, mode 1 and state 0 with features [A, B] gives true,
        // while [A] or [EMPTY, A] gives false. The empty check comes first, so null features do
        // not throw.
        return mode != 0 && !BaseUtils.isEmptyCollection(features) && !features.contains(AuthToken.EMPTY)
                && features.size() > 1 && state == 0;
    }


    // setters

    public void setInitialToken(BigNum initialToken) {
        this.initialToken = initialToken;
    }

    public void setPermanentToken(BigNum permanentToken) {
        this.permanentToken = permanentToken;
    }

    public void setSoftToken(BigNum softToken) {
        this.softToken = softToken;
    }

    public void setFingerprintToken(BigNum fingerprintToken) {
        this.fingerprintToken = fingerprintToken;
    }

    public void setHashToken(BigNum hashToken) {
        this.hashToken = hashToken;
    }

    public void setPinToken(BigNum pinToken) {
        this.pinToken = pinToken;
    }

    public void setToken(SessionToken token) {
        this.token = token;
    }

    public void setSessionKey(BigNum sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public void setTokenSerial(String tokenSerial) {
        this.tokenSerial = tokenSerial;
    }

    public void setPendingType(int pendingType) {
        this.pendingType = pendingType;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setPasswordRequired(boolean passwordRequired) {
        this.passwordRequired = passwordRequired;
    }

    public void setSoftAuthRequired(boolean softAuthRequired) {
        this.softAuthRequired = softAuthRequired;
    }

    public void setFeatures(List<AuthToken> features) {
        this.features = features;
    }

    public void setProvider(LoadedTokenData provider) {
        this.provider = provider;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Clears the session of the connection settings.
     */
    public void disconnect() {
        SessionSettings sett = this.connection;
        if (sett != null) {
            sett.clearSession();
        }
    }

    // protocol flow messages

    public void sendNextMessage(AuthListener listener) throws SessionCoding.CodingException {
        AuthenticationMessage message = null;
        // Even if generateToken leaves the token unset because its preconditions fail, the ST
        // message is still sent.
        if (pendingType != 0) {
            generateToken();
            message = new AuthenticationMessageST(1);
        } else if (mode != 0) {
            message = new XyzAuthMessage(1);
        } else {
            // sendStateMessage calls onMessage itself, so returning here avoids a second call with
            // a null message.
            sendStateMessage(listener);
            return;
        }

        listener.onMessage(message);
    }

    /**
     * Sends the message that matches the current state; for other states a null message is sent.
     */
    void sendStateMessage(AuthListener listener) {
        AuthenticationMessage authMessage = null;

        if (state == 3) {
            authMessage = new AuthenticationMessageBingo(1);
        } else if (state == 4) {
            // State 4 builds its message through SwtkAuthMessage, which is also given the listener
            // and this session.
            authMessage = SwtkAuthMessage.startAuth(listener, this);
        } else if (state == 5) {
            // The sub type string passed here is null whenever the card type is below 15.
            authMessage = new AuthenticationMessageSWCR(1, buildSubTypeString());
        } else if (state == 6) {
            authMessage = new AuthenticationMessageIBTK(1);
        }

        listener.onMessage(authMessage);
    }

    private void generateToken() throws SessionCoding.CodingException {
        // Nothing happens unless a session key and a provider exist and no token has been made
        // yet, so repeated calls keep the first token.
        if (sessionKey != null && token == null && provider != null) {
            ByteData source = provider.getSource();
            // A source that is not in the PC_READY location is only logged; the token is still
            // produced from its data.
            if (source.getLocation() != ByteData.DataLocation.PC_READY) {
                AppLog.logError("Attempt to produce token on not ready byte data!");
            }
            byte[] srcEnc = source.getData();
            // The source bytes are encrypted with the session key. The result is wrapped together
            // with the provider's method and flags.
            BigNum sessionToken = BigIntegers.encryptWithSession(srcEnc, sessionKey);
            token = SessionToken.create(sessionToken, provider.getMethod(), provider.getFlags());
            if (AuthConfig.isDebugEnabled()) {
                AppLog.logMessage("Token set:" + token, true);
            }
        }
    }

    private String buildSubTypeString() {
        String sbType = null;
        if (cardType >= 15) {
            // With card type 15, sub type 2 and serial "X9" the result is "2X9". A sub type of 0
            // or less gives an empty string.
            String tokSerial = (subType > 0) ? String.valueOf(subType) + BaseUtils.nullToEmpty(tokenSerial) : "";
            sbType = tokSerial;
            AppLog.logInfo("SWCR tokenSubType=" + tokSerial);
        }
        return sbType;
    }

    /**
     * @return permanent token key
     */
    public BigNum derivePermanentToken() {
        // derive the permanent token from the session token and the user name
        BigNum sessionToken = token.getSessionToken();
        // The token field must already hold a session token, because the line above dereferences
        // it; a null token throws NullPointerException there.
        BigNum resultToken = TokenConverter.withSuffix(sessionToken, userName);
        token = SessionToken.createPermanent(resultToken);
        // After this, the session's state is the permanent type's code rather than any of the
        // states that sendStateMessage handles.
        setState(AuthType.PERMANENT_TYPE.getCode());

        if (AuthConfig.isDebugEnabled()) {
            AppLog.logMessage("Permanent SHA1 set", true);
        }
        return resultToken;
    }

}
