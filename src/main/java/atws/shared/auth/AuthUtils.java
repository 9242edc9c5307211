package atws.shared.auth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import app.core.AppLog;

import atws.shared.persistent.ApplicationSettings;
import atws.shared.util.UiUtils;

import com.connection.auth2.AuthStartHandler;
import com.connection.auth2.TokenAuthMechanism;
import com.ib.ibkey.model.IbKeyModel;

import java.nio.charset.StandardCharsets;

/**
 * Helpers of the second factor authentication: the state of the soft DSA (the authenticator that
 * answers the challenge), the exchange with an external authenticator, the authentication config
 * of the running login, and the disconnect check after the application comes back to the
 * foreground.
 */
public class AuthUtils {

    /** The outside authenticator's request URI (sendToAuthenticator). */
    private static final String AUTHENTICATOR_URI = "sdsa://auth/";

    /**
     * Where the challenge is answered: by an authenticator outside this application, by the one
     * merged into it, or by the merged one that is not activated yet.
     */
    public enum SdsaState {
        STANDALONE(true, false),
        MERGED(true, true),
        MERGED_NOT_ACTIVATED(false, false);

        private final boolean m_available;
        private final boolean m_activated;

        SdsaState(boolean available, boolean activated) {
            m_available = available;
            m_activated = activated;
        }

        public boolean isAvailable() {
            return m_available;
        }

        public boolean isActivated() {
            return m_activated;
        }
    }

    /**
     * The screen that takes the answer of the authenticator.
     */
    public interface AuthCallbacks {
        void onAuthCodeSubmit(String code);

        void onChangeDevice();
    }

    private static final BackgroundDisconnectChecker s_disconnectChecker = new BackgroundDisconnectChecker();
    private static volatile AuthStartHandler.AuthConfig s_authConfig;
    private static volatile String s_pendingError;

    /**
     * A DSA token carries the verifier of its authenticator.
     */
    public static boolean isDsaSubType(TokenAuthMechanism mechanism) {
        return mechanism != null && AppLog.isNotEmpty(mechanism.getSubType());
    }

    public static boolean isSdsaAvailable(TokenAuthMechanism mechanism) {
        return isDsaSubType(mechanism) && computeSdsaState(mechanism.getValue(), mechanism.getSubType()).isAvailable();
    }

    public static boolean isSdsaCompatible(TokenAuthMechanism mechanism) {
        return isDsaSubType(mechanism);
    }

    /**
     * MERGED when the authenticator of this application is activated on this device (IbKeyModel.isSupported;
     * its isActive is the debug flag), STANDALONE when an outside authenticator is there to answer
     * (sendToAuthenticator's request), else MERGED_NOT_ACTIVATED.
     */
    public static SdsaState computeSdsaState(String value, String verifier) {
        SdsaState state;
        if (IbKeyModel.isSupported()) {
            state = SdsaState.MERGED;
        } else if (UiUtils.canResolveIntent(UiUtils.createUrlIntent(AUTHENTICATOR_URI))) {
            state = SdsaState.STANDALONE;
        } else {
            state = SdsaState.MERGED_NOT_ACTIVATED;
        }
        AppLog.logWithFlag("AuthUtils.computeSdsaState(value=" + value + ", verifier=" + verifier + ")=" + state, true);
        return state;
    }

    public static String encodeBase64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /**
     * Hands the encoded challenge to the outside authenticator, which answers through the
     * callback URI (see handleAuthUri).
     */
    public static void sendToAuthenticator(Activity activity, String encodedRequest) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AUTHENTICATOR_URI).buildUpon().appendQueryParameter("request", encodedRequest).build());
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.logError("AuthUtils.sendToAuthenticator: no authenticator found", e);
        }
    }

    /**
     * The answer of the outside authenticator: its response code goes to the screen; an error is
     * kept as the pending error of the login.
     */
    public static void handleAuthUri(Uri data, AuthCallbacks callbacks) {
        String error = data.getQueryParameter("error");
        String response = data.getQueryParameter("response");
        AppLog.logWithFlag("AuthUtils.handleAuthUri() error=" + error + "; hasResponse=" + AppLog.isNotEmpty(response), true);
        if (AppLog.isNotEmpty(error)) {
            s_pendingError = error;
        } else if (AppLog.isNotEmpty(response)) {
            callbacks.onAuthCodeSubmit(response);
        }
    }

    /**
     * A device change goes to the change device flow, a passcode is submitted as the answer, and
     * neither ends the authentication.
     */
    public static void finishAuthWithCallbacks(boolean changeDevice, String passcode, AuthCallbacks callbacks) {
        if (changeDevice) {
            callbacks.onChangeDevice();
        } else if (passcode != null) {
            callbacks.onAuthCodeSubmit(passcode);
        } else {
            AuthLogic.finishAuth(false);
        }
    }

    public static String getPendingError() {
        return s_pendingError;
    }

    public static void applyAuthConfig(AuthStartHandler.AuthConfig config) {
        s_authConfig = config;
    }

    public static void resetAuth() {
        s_authConfig = null;
        s_pendingError = null;
    }

    public static void clearAuthState() {
        resetAuth();
    }

    /**
     * The soft DSA was reset: an error kept from its last answer no longer applies.
     */
    public static void resetSdsa() {
        s_pendingError = null;
    }

    public static boolean shouldShowDsaAds() {
        return ApplicationSettings.instance.isDsaAdsShowAllowed();
    }

    public static void hideDsaAds() {
        ApplicationSettings.instance.setDsaAdsShowAllowed(false);
    }

    /**
     * Starts watching the network after the application came back to the foreground.
     */
    public static void startDisconnectCheck(Context context) {
        s_disconnectChecker.start(context);
    }

    public static void stopDisconnectCheck() {
        s_disconnectChecker.stop();
    }

    public static boolean isDisconnectedInBackground() {
        return s_disconnectChecker.isDisconnected();
    }
}
