/*
 * Tracks the connection lifecycle as a small state machine and, for each event, runs the new
 * state's action against the AppFacade. Progress moves DISCONNECTED to CONNECTED, and a secure
 * connect moves CONNECTED to SECURE_CONNECTED. Login and logout events move between the two
 * connected states, LOGGEDIN and LOGGEDOUT, and a failure from any of these returns to
 * DISCONNECTED. An event that arrives in the wrong state is logged with the previous and current
 * thread names and leaves the state unchanged. State is read and written under one lock, and the
 * AppFacade action runs only after that lock is released.
 */
package atws.shared.app;

import atws.shared.connection.AppFacade;
import com.connection.connect.BaseDispatcher;
import com.connection.connect.Connection;
import com.connection.connect.CommunicationFailure;
import com.connection.connect.ConnectionCallback;
import com.connection.util.ServerResponse;
import app.control.Control;
import app.control.LoginError;
import app.core.AppLog;
import app.core.StringUtils;

public class ConnectionStatusListener implements ConnectionCallback {

    /**
     * Null argument handed to the transitions raised by login, logout and secure-connect events.
     */
    private static final Object NO_ARG = null;

    // Transition states.
    public static final ConnectionState CONNECTED_STATE =
            new ConnectionState() {
                @Override
                public void apply(AppFacade target, Object arg) {
                    // Here the argument is onProgress's switchToSS flag, boxed. When it equals
                    // true, the secure handshake is started and onStart is left to
                    // SECURE_CONNECTED_STATE; otherwise the plain connection starts the app
                    // directly.
                    if (AppLog.areEqual(arg, true)) {
                        Control.getInstance().startSecureConnect();
                    }
                    else {
                        target.onStart();
                    }
                }

                public String getName() {
                    return "CONNECTED";
                }
            };
    public static final ConnectionState SECURE_CONNECTED_STATE =
            new ConnectionState() {
                @Override
                public void apply(AppFacade target, Object ignored) {
                    target.onStart();
                }

                public String getName() {
                    return "SECURE_CONNECTED";
                }
            };
    public static final ConnectionState DISCONNECTED_STATE =
            new ConnectionState() {
                @Override
                public void apply(AppFacade target, Object arg) {
                    // The argument is the CommunicationFailure from onFailure, or null when that
                    // failure was turned into a failed login for a connection dropped in the
                    // background.
                    target.attachConnectionListener((CommunicationFailure) arg);
                }

                public String getName() {
                    return "DISCONNECTED";
                }
            };
    public static final ConnectionState LOGGEDIN_STATE =
            new ConnectionState() {
                @Override
                public void apply(AppFacade target, Object ignored) {
                    // Entering LOGGEDIN calls onPause on the facade, and entering LOGGEDOUT below
                    // calls onResume.
                    target.onPause();
                }

                public String getName() {
                    return "LOGGEDIN";
                }
            };
    public static final ConnectionState LOGGEDOUT_STATE =
            new ConnectionState() {
                @Override
                public void apply(AppFacade target, Object ignored) {
                    target.onResume();
                }

                public String getName() {
                    return "LOGGEDOUT";
                }
            };

    // Connection state tracking.
    private final AppFacade target;
    private final Object stateLock = new Object();
    /**
     * Starts as DISCONNECTED, so the first event accepted is onProgress or onFailure.
     */
    private ConnectionState state = DISCONNECTED_STATE;
    /**
     * Name of the thread that handled the last event, used only in the invalid-state log; it is
     * empty until the first event.
     */
    private String lastThread = "";


    public ConnectionStatusListener(AppFacade target) {
        this.target = target;
    }

    public void onLoggedIn() {
        ConnectionState newState;
        ConnectionState oldState;
        synchronized (stateLock) {
            oldState = state;
            // Accepted from CONNECTED, SECURE_CONNECTED or LOGGEDOUT. From DISCONNECTED, or from
            // LOGGEDIN itself, the event is logged and rejected.
            if (isStableState(oldState) || oldState == LOGGEDOUT_STATE) {
                newState = LOGGEDIN_STATE;
            } else {
                AppLog.logAlert(StringUtils.concat("Invalid state on onLoggedIn: ",
                                                   state.getName(),
                                                   ". last=",
                                                   lastThread,
                                                   " curr=",
                                                   Thread.currentThread().getName())
                                );
                newState = oldState;
            }
            state = newState;
            lastThread = Thread.currentThread().getName();
        }
        // Runs even when the event was rejected, so the current state's action is applied again.
        // For example, a second onLoggedIn while LOGGEDIN calls onPause once more.
        transition(oldState, newState, NO_ARG);
    }

    /**
     * True only for CONNECTED and SECURE_CONNECTED, the states reached before any login or logout
     * event.
     */
    private boolean isStableState(ConnectionState a) {
        return a == CONNECTED_STATE || a == SECURE_CONNECTED_STATE;
    }

    public void onLoggedOut() {
        ConnectionState newState;
        ConnectionState oldState;
        synchronized (stateLock) {
            oldState = state;
            // Accepted from CONNECTED, SECURE_CONNECTED or LOGGEDIN; rejected from DISCONNECTED
            // and from LOGGEDOUT itself.
            if (isStableState(oldState) || oldState == LOGGEDIN_STATE) {
                newState = LOGGEDOUT_STATE;
            } else {
                AppLog.logAlert(StringUtils.concat("Invalid state on onLoggedOut: ",
                                                   state.getName(),
                                                   ". last=",
                                                   lastThread,
                                                   " curr=",
                                                   Thread.currentThread().getName())
                                );
                newState = oldState;
            }
            state = newState;
            lastThread = Thread.currentThread().getName();
        }
        transition(oldState, newState, NO_ARG);
    }

    @Override
    public void onProgress(long l, boolean switchToSS) {
        ConnectionState newState;
        ConnectionState oldState;
        synchronized (stateLock) {
            oldState = state;
            // Only DISCONNECTED accepts progress. Any other state logs the call, and unlike the
            // login and logout handlers no transition runs at all.
            if (oldState == DISCONNECTED_STATE) {
                newState = CONNECTED_STATE;
            } else {
                AppLog.logAlert(StringUtils.concat("Invalid state on onConnected: ",
                                                   state.getName(),
                                                   ". last=",
                                                   lastThread,
                                                   " curr=",
                                                   Thread.currentThread().getName())
                                );
                newState = oldState;
            }
            state = newState;
            lastThread = Thread.currentThread().getName();
        }
        if (newState != oldState) {
            // switchToSS is autoboxed and handed to CONNECTED_STATE, where it chooses between
            // starting the secure connect and starting the app.
            transition(oldState, newState, switchToSS);
        }
    }

    @Override
    public void onSecureConnected() {
        ConnectionState newState;
        ConnectionState oldState;
        synchronized (stateLock) {
            oldState = state;
            // Valid only straight after CONNECTED. A rejected call still re-applies the current
            // state's action below, because the transition is unconditional.
            if (oldState == CONNECTED_STATE) {
                newState = SECURE_CONNECTED_STATE;
            } else {
                AppLog.logAlert(StringUtils.concat("Invalid state on onConnected: ",
                                                   state.getName(),
                                                   ". last=",
                                                   lastThread,
                                                   " curr=",
                                                   Thread.currentThread().getName())
                                );
                newState = oldState;
            }
            state = newState;
            lastThread = Thread.currentThread().getName();
        }
        transition(oldState, newState, NO_ARG);
    }

    @Override
    public void onConnected() {
        target.logout();
    }

    @Override
    public void onStatus(String failedURI) {
        Control.getInstance().redirectLogin(failedURI);
    }

    @Override
    public void onStatusMessage(String url) {
        // Not implemented.
    }

    @Override
    public void handleServerResponse(ServerResponse response) {
        Control.getInstance().handleServerResponse(response);
    }


    @Override
    @SuppressWarnings({"ThrowableResultOfMethodCallIgnored"})
    public void onFailure(CommunicationFailure cfe, Connection conn) {

        ConnectionState oldState;
        ConnectionState newState;
        synchronized (stateLock) {
            oldState = state;
            // Every state defined here is accepted, so a failure always ends in DISCONNECTED. A
            // repeated failure while already disconnected therefore runs attachConnectionListener
            // again.
            if (isStableState(oldState) ||
                oldState == LOGGEDIN_STATE ||
                oldState == LOGGEDOUT_STATE ||
                oldState == DISCONNECTED_STATE) {
                newState = DISCONNECTED_STATE;
            } else {
                AppLog.logAlert(StringUtils.concat("Invalid state on onDisconnected: ",
                                                   state.getName(),
                                                   ". last=",
                                                   lastThread,
                                                   " curr=",
                                                   Thread.currentThread().getName())
                                );
                newState = oldState;
            }
            state = newState;
            lastThread = Thread.currentThread().getName();
        }
        if (oldState == newState && oldState != DISCONNECTED_STATE && cfe != null) {
            cfe.setShow(false);
        }

        AppLog.logWithFlag("ConnectionStatusListener.onDisconnected() oldState=" + oldState.getName() + "; newState=" + newState.getName(), true);

        Object resp = cfe;
        // If the drop happened in the background and the connection has a dispatcher, the pending
        // login is failed with ERROR_500 and DISCONNECTED_STATE receives null instead of the
        // failure. Without a dispatcher, the failure is still passed on.
        boolean wasDisconnected = atws.shared.auth.AuthUtils.isDisconnectedInBackground();
        AppLog.logWithFlag(" wasDisconnected InBackground=" + wasDisconnected, true);
        if (wasDisconnected) {
            BaseDispatcher dispatcher = conn.getDispatcher();
            if (dispatcher != null) {
                AppLog.logWithFlag("  dispatcher failLogin ErrorReason.CONNECTION_LOST", true);
                dispatcher.failLogin(LoginError.ERROR_500);
                resp = null;
            }
        }
        transition(oldState, newState, resp);
    }

    /**
     * Logs "from->to" when logging is enabled, then applies only the destination state's action;
     * leaving a state runs no code.
     */
    private void transition(ConnectionState from, ConnectionState to, Object arg) {
        if (AppLog.isEnabled()) {
            AppLog.info(StringUtils.concat(from.getName(), "->", to.getName()));
        }
        to.apply(target, arg);
    }

    /**
     * States are compared by identity, so every state used must be one of the shared constants
     * above.
     */
    public interface ConnectionState {
        void apply(AppFacade application, Object arg);

        String getName();
    }
}
