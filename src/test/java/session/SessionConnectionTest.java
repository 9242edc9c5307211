/*
 * Runs the app against its test server with a one-second heartbeat, logs in, and waits until the
 * newest server session reports its heartbeat answered. After Control disconnects, it waits until
 * that session is gone from the server's list.
 */
package session;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.control.Control;
import atws.app.AppRun;
import atws.app.ShadowDialogs;
import standin.Session;

/** Logged in, the app answers the server's heartbeats on its session, and a disconnect ends the session. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class SessionConnectionTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void heartbeatsAreAnsweredUntilTheDisconnect() {
        run.server.getState().heartbeatSeconds = 1;
        run.login(AppRun.USER, AppRun.PASSWORD);
        // The login's session is taken to be the last one the server lists.
        Session session = run.server.getSessions().get(run.server.getSessions().size() - 1);
        run.waitFor(() -> session.getValue("heartbeat.answered"), 10);

        Control.getInstance().disconnect("user logout", false);
        run.waitFor(() -> !run.server.getSessions().contains(session), 10);
    }
}
