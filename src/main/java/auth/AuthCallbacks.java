/*
 * Declares what the authentication flow needs from its host, through four kinds of members.
 * Notifications report outcomes such as an error, a failure, a logout, a competition, a success or
 * progress. Queries return a flag or stored data that the flow reads before it decides a step.
 * Handlers take each kind of challenge, and helpers include runOnUiThread and clearSessionData.
 * The implementor holds the state behind the queries, and since the interface has no default
 * methods, it must supply all 36.
 */
package auth;

import app.auth.AuthProgress;
import atws.shared.app.DemoEmailState;
import com.connection.auth2.AuthMechanism;
import com.connection.auth2.AuthStartHandler;
import com.connection.auth2.ByteAuthMechanism;
import com.connection.auth2.FlaggedAuthMechanism;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SessionTokenType;
import com.connection.auth2.SwtkAuthMessage;
import com.connection.auth2.TokenAuthMechanism;
import com.connection.auth2.TokenProvider;
import com.connection.util.ServerResponse;

/**
 * Callbacks of the authentication: the login steps, challenges and results that the login
 * controller (LoginSubscription) answers, and the state it reports back.
 */
public interface AuthCallbacks {
    void onAuthError(String msg, MobileAuthParams authParams);
    void onLoginFailed(ServerResponse pendingError, MobileAuthParams authParams);
    void onLoggedOut();
    void onCompetition(String message);
    void onLoginSuccess(AuthProgress authProgress, MobileAuthParams authParams);
    void onLoginProgress(int maxValue);
    void onSdsaReset();
    void stopFyis();
    void onPasswordExpiry(long days);
    boolean isReadOnlyAccount();
    boolean isFirstLogin();
    boolean isDisclaimerNeeded();
    boolean isFeatureEnabled();
    boolean isWebDrvReady();
    boolean isWebDrvSessionActive();
    SessionTokenType getWebDrvCredentials();
    /**
     * The five challenge handlers each take the mechanism of their own kind; only the SWTK one
     * also gets the info from its message.
     */
    void onSwtkChallenge(AuthMechanism p, SwtkAuthMessage.SwtkInfo message);
    void onTokenChallenge(TokenAuthMechanism p);
    void onChallenge(AuthMechanism p);
    void onByteChallenge(ByteAuthMechanism p);
    void onSecondFactorSelection(FlaggedAuthMechanism p);
    void onPermanentTokenAuth(TokenProvider tokenProvider);
    LoadedTokenDataList getPermanentToken();
    boolean isPasswordChangeAllowed();
    boolean isLocalLoginAllowed();
    void onAuthStart(AuthStartHandler.Request callback);
    boolean isAuthInProgress();
    void onB2fRo();
    boolean isLinkTokenSharing();
    void redirect(String hostPort);
    void onDemoEmailState(DemoEmailState state);
    /**
     * Unlike onDemoEmailState, which is told a state, this is asked for a status by email address
     * and must return one.
     */
    DemoEmailState.Status getDemoEmailStatus(String email);
    void showContactUsPin();
    void runOnUiThread(Runnable runnable);
    void clearSessionData();
    void onSessionStarted();
}
