/*
 * Decides what happens to the session after the app goes to the background: startAutologout either
 * arms a short connection-drop timer or schedules a DropConnectionTimer to log out later. When the
 * drop timer fires, it sets DROP_CONNECTION, clears activities, resets auth and pauses the
 * dispatcher. If the app is not in live mode, it also arms the logout timer for the rest of the
 * timeout. The static logoutReason is the state shared with DropConnectionTimer and
 * TokenAuthCallback. Resuming after a drop marks dropHandled and reconnects through
 * restoreSession. launchLogin opens the settings activity once until resetLogoutState clears the
 * pending flag.
 */
package atws.shared.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import app.control.Control;
import app.core.PrefixedLogger;
import atws.shared.auth.token.StoreTokenManager;
import atws.shared.connection.Providers;
import atws.shared.persistent.PersistentStorage;
import session.SessionConnection;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Autologout Manager.
 */
public class AutoLogoutManager extends BaseLoginManager {

    static final PrefixedLogger LOG = new PrefixedLogger("Autologout: ");
    private static volatile boolean loggedInPaused = false;

    /**
     * Volatile because the timer runnables and UI callbacks read and write it from different
     * threads; NONE means no logout or drop is in progress.
     */
    static volatile LogoutReason logoutReason = LogoutReason.NONE;
    private static boolean dropTimerExtended;

    /**
     * Set when a dropped session is being restored, and read-and-cleared once through
     * consumeDropFlag.
     */
    static final AtomicBoolean dropHandled = new AtomicBoolean( );

    /**
     * Blocks repeated login redirects until resetLogoutState clears it.
     */
    private static volatile boolean loginRedirectPending = false;

    /**
     * When non-null, replaces the token store's minutes in getTimeoutMinutes, which only the
     * first-run logout branch uses.
     */
    public static Integer timeoutOverrideMinutes = null;


    public static LogoutReason getLogoutReason() {
        return logoutReason;
    }

    public static boolean isLogoutReasonSet() {
        return logoutReason != LogoutReason.NONE;
    }

    public static boolean isLoggedOut() {
        // DROP_CONNECTION and WAITING_FOR_TOKEN_CONFIRMATION do not count as logged out, so the
        // session can still be restored from them.
        return logoutReason == LogoutReason.TIMEOUT_LOGOUT || logoutReason == LogoutReason.OTHER_LOGOUT;
    }

    public static void resetLogoutState() {
        logoutReason = LogoutReason.NONE;
        loginRedirectPending = false;
    }

    public static void setLogoutReason(LogoutReason reason) {
        logoutReason = reason;
    }

    private static Control getAccount() {
        return Control.getInstance();
    }

    private static BaseClient getSession() {
        return BaseClient.getInstance();
    }

    private static boolean isAccountConnected() {
        return getAccount() != null && getAccount().isSwitchToRw();
    }

    private static Application getApplication() {
        return Providers.getServiceProvider().getApplication();
    }

    private static PersistentStorage getPersistentStorage() {
        return Providers.getPersistence();
    }

    public synchronized void startAutologout() {
        // Set before the early returns, so checkPausedLogin can retry later if the checks below
        // stop this attempt.
        loggedInPaused = true;
        if (isDisabled()) {
            return;
        }

        final BaseClient client = getSession();
        // Nothing is scheduled for a read-write switched account, a missing client, a seamless
        // session or a debug build.
        if (isAccountConnected() || client == null || client.getSeamless()
                || Control.isDebugBuild()) {
            return;
        }

        // A connection drop comes first only when there is a dispatcher, this is the first run and
        // stopAuth is active; otherwise the full logout timer is scheduled with no time already
        // spent.
        if (getAccount().getDispatcher() != null && client.isFirstRun()
                && getAccount().stopAuth() != null && getAccount().stopAuth().isActive()) {
            scheduleConnectionDrop();
        } else {
            scheduleLogout(client, 0L);
        }
    }

    /**
     * Start auto logout manager if user logged in in a "paused" state.
     */
    public void checkPausedLogin() {
        // Only retries while still paused and with no logout reason, so a session that was already
        // dropped or logged out is not scheduled again.
        if (!loggedInPaused || isDisabled() || logoutReason != LogoutReason.NONE) {
            return;
        }
        LOG.logWithFlag("Logged in in paused state!", true);
        startAutologout();
    }

    private void scheduleLogout(final BaseClient client,
                                final long timeout) {

        final Runnable runnable = new DropConnectionTimer(this, client);

        // Token clients always use the token store's minutes and ignore the override. A non-token
        // client is scheduled only on first run; otherwise no timer is set. With 15 minutes and a
        // 4000 ms drop, the delay is 900000 - 4000 = 896000 ms.
        if (client.hasSoftToken() || client.hasTstToken()) {
            schedule(StoreTokenManager.timeoutMinutes * 60L * 1000 - timeout, runnable);
        } else if (client.isFirstRun()) {
            schedule(((getTimeoutMinutes() * 60L * 1000) - timeout), runnable);
        }
    }

    private void scheduleConnectionDrop() {
        // The extension is 300000 ms instead of 4000 ms and applies to this one timer only,
        // because the flag is cleared at once.
        final long timeoutCopy = dropTimerExtended ? 300 * 1000 : 4000;
        dropTimerExtended = false;

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LOG.logWithFlag("Connection dropped by timer", true);
                logoutReason = LogoutReason.DROP_CONNECTION;
                Providers.getActivityProvider().clearActivities();
                BaseClient client = getSession();
                // Passing the drop delay makes the logout fire at the configured total time
                // measured from the pause, not from the drop.
                if (!client.isLiveMode()) {
                    scheduleLogout(client, timeoutCopy);
                }
                // Goes through BaseClient.getInstance() directly rather than the client captured
                // above.
                BaseClient.getInstance().getSessionTokens().resetAuth();
                // The dispatcher pause is handed to the worker thread instead of running inside
                // the timer callback.
                WorkerThread.getInstance().submit(new Runnable() {
                    @Override
                    public void run() {
                        getAccount().getDispatcher().pause();
                    }
                });
            }
        };
        final long timeout = timeoutCopy;
        LOG.logWithFlag("Connection drop timer set for " + (timeout / 1000) + " sec", true);
        schedule(timeout, runnable);
        // onDropTimeout is also posted on the platform with the same delay, separately from the
        // scheduled runnable.
        BaseTwsPlatform.postDelayed(new Runnable() {
            @Override
            public void run() {
                onDropTimeout();
            }
        }, timeout);
    }

    public static void extendDropTimeout() {
        dropTimerExtended = true;
    }

    static boolean isReadOnlyAllowed(BaseClient client) {
        return client.isFirstRun() && !client.isLiveMode() && getPersistentStorage().isLoaded() && getPersistentStorage().getAlerts().isTokenValid();
    }

    static boolean isTstAllowed(BaseClient client) {
        return client.isFirstRun() && client.getAuthToken().hasValidKey();
    }

    @Override
    public void onAppResumed() {
        loggedInPaused = false;
        super.onAppResumed();
        // Only a dropped session is restored on resume; a timeout or other logout is left for the
        // login flow.
        if (logoutReason == LogoutReason.DROP_CONNECTION) {
            dropHandled.set(true);
            restoreSession();
        }
    }

    final void restoreSession() {
        logoutReason = LogoutReason.NONE;
        // A RESTORE connection is created only if the dispatcher is not already connected; the
        // reason is cleared either way.
        if (!getAccount().getDispatcher().isConnected()) {
            getSession().attachConnectionListener(SessionConnection.createConnection(null, "RESTORE", 0));
        }
    }

    static boolean consumeDropFlag() {
        // Returns true at most once per restore, because the flag is reset in the same atomic
        // step.
        return dropHandled.getAndSet(false);
    }

    private static Intent createLoginIntent() {
        final Intent intent = new Intent(getApplication(), Providers.getNavigation().getSettingsActivityClass());
        // CLEAR_TOP with NEW_TASK lets a non-Activity context start the login screen on top of a
        // cleared stack.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
        flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
        intent.setFlags(flags);
        intent.setAction(android.content.Intent.ACTION_MAIN);
        return intent;
    }

    public static void launchLogin(Context context, Intent startIntent) {
        if (loginRedirectPending)
            return;

        loginRedirectPending = true;

        final Intent intent = createLoginIntent();
        if (startIntent != null)
            intent.putExtra("atws.activity.login.startIntent", startIntent);
        context.startActivity(intent);
    }

    public static void launchLogin(Context context) {
        launchLogin(context, null);
    }

    public static int getTimeoutMinutes() {
        // A null override falls back to the token store's minutes, truncated to int.
        if (timeoutOverrideMinutes != null)
            return timeoutOverrideMinutes;
        else
            return (int) StoreTokenManager.timeoutMinutes;
    }


    /**
     * TIMEOUT_LOGOUT and OTHER_LOGOUT are end states; WAITING_FOR_TOKEN_CONFIRMATION lasts while
     * the user is asked for token auth after a drop.
     */
    public static enum LogoutReason {
        NONE,
        TIMEOUT_LOGOUT,
        OTHER_LOGOUT,
        DROP_CONNECTION,
        WAITING_FOR_TOKEN_CONFIRMATION
    }
}
