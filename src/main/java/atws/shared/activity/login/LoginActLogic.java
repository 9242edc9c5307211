/*
 * Keeps each user's second-factor token choice as one JSON object in application settings, mapping
 * the user name to the token's id string. readUserTokens parses that object into a fresh map, and
 * saveUserTokens writes a whole map back, so removeUserToken is a read-modify-write of the entire
 * object. The last authentication time is stored as decimal text under its own key. logNetworkInfo
 * only writes the active network to the log.
 */
package atws.shared.activity.login;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

import app.core.AppLog;

import atws.shared.persistent.ApplicationSettings;

import com.ib.auth.AuthToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Login helpers kept across logins: the second-factor token that each user chose last, the time
 * of the last authentication, and checks of what the user types.
 */
public class LoginActLogic {

    private static final String USER_TOKENS = "LOGIN_USER_AUTH_TOKENS";
    private static final String LAST_AUTH_TIME = "LOGIN_LAST_AUTH_TIME";

    private LoginActLogic() {
    }

    /**
     * @return the stored token ids by user; a copy that saveUserTokens stores back
     */
    public static Map<String, AuthToken> readUserTokens() {
        Map<String, AuthToken> tokens = new HashMap<String, AuthToken>();
        String stored = ApplicationSettings.instance.getString(USER_TOKENS);
        if (AppLog.isNotEmptyText(stored)) {
            try {
                JSONObject json = new JSONObject(stored);
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String user = it.next();
                    // Each stored id becomes a token again through AuthToken.parse, with an empty
                    // map of extra values.
                    tokens.put(user, AuthToken.parse(json.getString(user), Collections.<String, String>emptyMap()));
                }
            } catch (JSONException e) {
                // An exception ends the loop, so the map returned holds only the users read before
                // it, or is empty.
                AppLog.logError("LoginActLogic.readUserTokens: stored tokens unreadable", e);
            }
        }
        return tokens;
    }

    public static void saveUserTokens(Map<String, AuthToken> tokens) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, AuthToken> entry : tokens.entrySet()) {
                // Entries with a null user or token are not written, so they are gone after the
                // next read.
                if (entry.getKey() != null && entry.getValue() != null) {
                    json.put(entry.getKey(), entry.getValue().toTokenId());
                }
            }
        } catch (JSONException e) {
            AppLog.logError("LoginActLogic.saveUserTokens failed", e);
            // Returning here keeps the object stored before rather than writing a partial one.
            return;
        }
        ApplicationSettings.instance.putString(USER_TOKENS, json.toString());
    }

    public static void removeUserToken(String user) {
        Map<String, AuthToken> tokens = readUserTokens();
        // Settings are written only when the user had a stored token, so removing an unknown user
        // changes nothing.
        if (tokens.remove(user) != null) {
            saveUserTokens(tokens);
        }
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void setLastAuthTime(long time) {
        // Kept as text, so a time of 1500 is stored as the string "1500".
        ApplicationSettings.instance.putString(LAST_AUTH_TIME, Long.toString(time));
    }

    /**
     * Logs the network that the app connects over.
     */
    public static void logNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated like no active network, and both log "Network:
        // none".
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        AppLog.info(info == null ? "Network: none" : "Network: " + info.getTypeName() + " " + info.getSubtypeName() + " connected=" + info.isConnected());
    }
}
