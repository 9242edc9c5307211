package app.auth;

import account.AllocationDataHolder;

import app.control.Control;
import app.control.LoginError;
import app.core.AppLog;

import atws.shared.app.AppCallbacks;

import com.connection.auth2.AuthMechanism;
import com.connection.auth2.AuthStartHandler;
import com.connection.auth2.ByteAuthMechanism;
import com.connection.auth2.FlaggedAuthMechanism;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.SwtkAuthMessage;
import com.connection.auth2.TokenAuthMechanism;
import com.connection.auth2.TokenProvider;
import com.connection.connect.SessionSettings;
import com.connection.util.ServerResponse;

import java.util.HashMap;
import java.util.Map;

import messages.GroupedFieldMap;
import messages.MessageProxy;
import messages.fields.MessageFields;

/**
 * The login processor of the session: Control hands it to the dispatcher, which passes it the
 * login replies; it runs the authentication and reports each step to the login controller of the
 * application (its {@link AppCallbacks}).
 */
public class LoginProcessor extends AuthController {
    private final AppCallbacks m_callbacks;
    private long m_authTime;

    public LoginProcessor(AppCallbacks callbacks) {
        m_callbacks = callbacks;
    }

    @Override
    public SessionSettings getSessionSettings() {
        return m_callbacks.getStorage();
    }

    @Override
    public void setAuthTime(long elapsed) {
        m_authTime = elapsed;
    }

    @Override
    public void handleError(ServerResponse response) {
        super.handleError(response);
        m_callbacks.onLoginFailed(response, getAuthMessage());
    }

    /** The login is complete: the last session's data is cleared and the controller is told with the values the server sent. */
    @Override
    public void handleAuthProgress(AuthProgress event) {
        m_callbacks.clearSessionData();
        Control.getInstance().onLoginCompleted(event);
        m_callbacks.onLoginSuccess(event, getAuthMessage());
    }

    /**
     * The final login reply: with an error it fails the login, else its account list (type "A")
     * goes to the allocation holder, whose default account is selected, and its values (the JSON data and the account, status and
     * server fields) complete it.
     */
    @Override
    public void onServerMessage(MessageProxy message) {
        GroupedFieldMap fields = message.getFieldMap();
        String errorText = MessageFields.ERROR_TEXT.get(fields);
        if (AppLog.isNotEmpty(errorText)) {
            handleError(new LoginError(errorText));
            return;
        }
        Control.getInstance().getAllocationHolder().merge(new AllocationDataHolder(message));
        Control.getInstance().setSelectedAccount(Control.getInstance().getAllocationHolder().getDefaultAllocation());
        Map<String, String> values = parseTokenNames(MessageFields.JSON_DATA.get(fields));
        if (values == null) {
            values = new HashMap<String, String>();
        }
        putIfSet(values, "account", MessageFields.ACCOUNT.get(fields));
        putIfSet(values, "status", MessageFields.STATUS.get(fields));
        putIfSet(values, "serverName", MessageFields.SERVER_NAME.get(fields));
        handleAuthProgress(new AuthProgress(values));
    }

    private static void putIfSet(Map<String, String> values, String name, String value) {
        if (value != null && !values.containsKey(name)) {
            values.put(name, value);
        }
    }

    @Override
    public void setTokenProvider(TokenProvider provider) {
        m_callbacks.onPermanentTokenAuth(provider);
    }

    @Override
    public void onMechanism(AuthMechanism mechanism) {
        m_callbacks.onChallenge(mechanism);
    }

    @Override
    public void onMechanismInfo(AuthMechanism mechanism, SwtkAuthMessage.SwtkInfo info) {
        m_callbacks.onSwtkChallenge(mechanism, info);
    }

    @Override
    public void onFlaggedMechanism(FlaggedAuthMechanism mechanism) {
        m_callbacks.onSecondFactorSelection(mechanism);
    }

    @Override
    public void onAuthStart(AuthStartHandler.Request request) {
        m_callbacks.onAuthStart(request);
    }

    @Override
    public void onByteMechanism(ByteAuthMechanism mechanism) {
        m_callbacks.onByteChallenge(mechanism);
    }

    @Override
    public void onTokenMechanism(TokenAuthMechanism mechanism) {
        m_callbacks.onTokenChallenge(mechanism);
    }

    @Override
    public void onMessage(String message) {
        m_callbacks.onAuthError(message, getAuthMessage());
    }

    /** The authentication passed: the session starts, the login reply follows. */
    @Override
    public void onAuthSuccess() {
        m_callbacks.onSessionStarted();
    }

    /** The failure itself reached handleError already; the wait for the auth ends. */
    @Override
    public void onAuthFail() {
        cancelAuth();
    }

    @Override
    public boolean isDebugEnabled() {
        return AppLog.isDebugEnabled();
    }

    /** The server asked for a retry or the auth timed out: the connection is made anew. */
    @Override
    public void onSwitch() {
        reconnect();
    }

    @Override
    public void onUserName(String userName) {
        getSessionSettings().setUsername(userName);
    }

    @Override
    public String getUserName() {
        SessionSettings settings = getSessionSettings();
        return settings != null ? settings.getUsername() : null;
    }

    @Override
    public void setPaperUserName(String userName) {
        m_callbacks.getStorage().setPaperUserName(userName);
    }

    @Override
    public void reconnect() {
        Control.getInstance().reconnect("authentication retry", true);
    }

    @Override
    public boolean isReady() {
        return !m_callbacks.isAuthInProgress();
    }

    @Override
    public LoadedTokenDataList getTokens() {
        return m_callbacks.getPermanentToken();
    }
}
