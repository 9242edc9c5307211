/*
 * Declares the operations of a login processor and fixes no shared state or call order of its own.
 * Implementations expose their auth parameters and listener, take in server bytes, secrets,
 * tokens, status text, errors and messages, and send login commands, auth data and raw messages
 * back out.
 */
package app.auth;

import com.connection.auth2.AuthListener;
import com.connection.auth2.MobileAuthParams;
import com.connection.util.ServerResponse;
import messages.MessageProxy;

import java.util.Map;

/**
 * The login processor: the dispatcher hands it the login replies, secrets and errors from the
 * server, and it runs the authentication with them.
 */
public interface AuthService {
    MobileAuthParams getAuthMessage();

    AuthListener getCallback();

    void handleError(ServerResponse response);

    void onStatusMessage(String message);

    void onCleanup();

    void setHost(String host);

    void processAuthMessage(byte[] message, MobileAuthParams.Encoding encoding);

    /**
     * The login fields arrive as a name to value map. Service and connectionId are reference
     * types, so a caller can pass null for them.
     */
    void loginWithMap(String command, Map<String, String> params, String service, Integer connectionId);

    /**
     * authVersion is a boxed Integer like connectionId, so a caller can pass it as null.
     */
    void sendAuthData(String object, byte[] data, Integer authVersion, String delimiter);

    void cancelAuth();

    void sendMessage(byte[] data);

    void onServerResponse(ServerResponse response);

    void onSecretBytes(byte[] bytes, MobileAuthParams.Encoding encoding);

    void processMessage(MessageProxy message);

    void onLoginReply();

    void onTwoFactorToken(String token);

    void onMobileSecret(String mobileSecret, Map<String, String> tokens, String salt, Integer otpLifetime);

    void onSecret(String salt, byte[] secret, Integer otpLifetime, String otpTimeToken);

    void onFilteredLogin();

    void setWebName(String webName);

    void setMacmlSecret(String macmlSecret);
}
