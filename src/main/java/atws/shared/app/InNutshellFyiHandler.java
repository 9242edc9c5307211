/*
 * Keeps the FYI counter from status updates and decides when the FYI dialog may be shown. A status
 * update stores its priority as the counter and dismisses any open FYI dialog. When the status is
 * active, it also marks a show as pending and tries it on the current activity. sendSessionRequest
 * records whether the session follows a logout or a reconnect. Either flag, or being on one of the
 * navigation's two FYI activities, cancels the pending show. It also sends a session message
 * saying whether the login falls inside the reconnect window.
 */
package atws.shared.app;

import android.app.Activity;

import atws.shared.bulletin.ActivityMarker;
import atws.shared.connection.Providers;
import atws.shared.fyi.FyiDialogController;
import atws.shared.persistent.UserPersistentStorage;
import app.control.Control;
import app.core.AppLog;
import lombok.val;
import messages.Message2;
import messages.fields.MessageFields;
import bulletins.FxStatus;
import bulletins.FxStatusListener;

public class InNutshellFyiHandler implements FxStatusListener {
    /**
     * Holds -1 until the first status update, and again after reset.
     */
    private int fyiCount = -1;

    public InNutshellFyiHandler() {
    }

    public int getCounter() {
        return fyiCount;
    }

    @Override
    public void onStatus(final FxStatus line) {
        fyiCount = line.getPriority();
        notifyFyiShown();
        if (line.isActive()) {
            showFyi(Providers.getCurrentActivity(), true);
        }
    }

    public boolean showFyiIfNeeded(Activity activity) {
        return showFyi(activity, false);
    }

    private boolean showFyi(Activity activity, boolean fromNotification) {
        // Activities implementing ActivityMarker never get the dialog, but the pending show is
        // kept for a later activity.
        boolean inFy = activity instanceof ActivityMarker;
        FyiDialogController fyiController = null;
        if (Providers.isProviderSet()) {
            fyiController = Providers.getFyiController();
        }
        boolean fyiShown = false;
        synchronized (lock) {
            if (fromNotification) {
                pendingShow = true;
            }
            // Cancelling clears the flags as well, so after a logout or reconnect only the next
            // pending show is dropped. While nothing is pending, the flags are left untouched.
            if (pendingShow && (loggedOutFlag || reconnectFlag || isFyiActivity(activity))) {
                pendingShow = false;
                loggedOutFlag = false;
                reconnectFlag = false;
            }
            fyiShown = pendingShow && fyiController != null && activity != null && !inFy;
            if (fyiShown) {
                pendingShow = false;
            }
        }
        // refresh runs outside the lock.
        if (fyiController != null && fyiShown) {
            fyiController.refresh(activity);
            return true;
        } else {
            return false;
        }
    }

    private boolean isFyiActivity(Activity activity) {
        if (activity == null || !Providers.isProviderSet()) {
            return false;
        }
        final boolean[] result = {false};

        // Matched by class name against the navigation's primary and secondary activity classes.
        Class<? extends Activity>[] fyiActivities = new Class[]{Providers.getNavigation().getPrimaryActivityClass(), Providers.getNavigation().getSecondaryActivityClass()};

        for (Class<? extends Activity> c : fyiActivities) {
            if (c.getName().equals(activity.getClass().getName())) {
                result[0] = true;
                break;
            }
        }
        return result[0];
    }

    private static void notifyFyiShown() {
        if (Providers.isProviderSet()) {
            FyiDialogController fyiController = Providers.getFyiController();
            if (fyiController != null) {
                fyiController.dismiss(Providers.getCurrentActivity());
            }
        }
    }

    private boolean pendingShow;
    private boolean loggedOutFlag;
    private boolean reconnectFlag;
    /**
     * Guards pendingShow and the two flags; fyiCount is written without it.
     */
    private final Object lock = new Object();

    public void reset() {
        fyiCount = -1;
        synchronized (lock) {
            pendingShow = false;
            loggedOutFlag = false;
            reconnectFlag = false;
        }
    }

    private boolean shouldReconnect() {
        val loginAttempts = Control.getInstance().getLoginAttempts();
        long lastLoginTime = 0;
        val storage = UserPersistentStorage.getInstance();
        if (storage != null) {
            // Without storage the last time stays 0, so diff is the whole epoch time and the
            // result is false unless the window is non-positive.
            lastLoginTime = storage.getLastFyiResetTime();
        } else {
            AppLog.debug("%% InNutshellFyiCounterHandler no UserPersistentStorage");
        }
        val now = System.currentTimeMillis();
        val diff = now - lastLoginTime;
        // The value from getLoginAttempts serves as the window in seconds, with 0 meaning 3600.
        // Example: a 3600 s window and a last reset 30 minutes ago give diff 1,800,000 ms, not
        // above 3,600,000, so reconnecting is true and the stored time is kept. A non-positive
        // window always counts as a reconnect.
        val fyiSessionTimeout = loginAttempts == 0 ? 3600 : loginAttempts;
        val reconnecting = fyiSessionTimeout <= 0 || diff <= fyiSessionTimeout * 1000L;
        AppLog.info("lastLoginTime=" + lastLoginTime + "; now=" + now + "; diff=" + diff + "; fyiSessionTimeout=" + fyiSessionTimeout + "sec;  reconnecting=" + reconnecting);
        // update last login time only when not reconnecting
        if (!reconnecting && storage != null) {
            storage.setLastFyiResetTime(now);
        }
        return reconnecting;

    }

    public boolean sendSessionRequest(boolean loggedOut) {
        boolean reconnect;
        synchronized (lock) {
            loggedOutFlag = loggedOut;
            // consumeDropFlag is called only when authenticated, because of the short-circuit.
            reconnectFlag = Control.getInstance().isAuthenticated() && !AutoLogoutManager.consumeDropFlag();
        }
        // The returned decision comes from the time window alone and may differ from reconnectFlag
        // set above.
        reconnect = shouldReconnect();
        final SessionStateMessage sessionStateMessage = SessionStateMessage.create(reconnect);
        Control.getInstance().sendMessage(sessionStateMessage, null);
        return reconnect;
    }

    public static class SessionStateMessage extends Message2 {

        @Override
        protected void appendBody(StringBuffer buffer) {
            MessageFields.sessionFlag.appendTo(buffer, "F");
        }

        private SessionStateMessage() {
            super("u");
        }

        static SessionStateMessage create(boolean reconnect) {
            val m = new SessionStateMessage();
            m.addIdentifier();
            // The session value is a single byte: 1 for reconnect, 0 otherwise.
            m.addField(MessageFields.sessionValue.create(new byte[]{(byte) (reconnect ? 1 : 0)}));
            return m;
        }
    }
}
