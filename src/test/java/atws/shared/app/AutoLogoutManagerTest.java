/*
 * Checks AutoLogoutManager's static logout state and the login screen it opens. Of the three
 * reasons set here, only TIMEOUT_LOGOUT counts as logged out. launchLogin starts the class named
 * by LoginSubscription.onRetry() with CLEAR_TOP and the given intent as an extra. A second call
 * while that launch is pending starts nothing until resetLogoutState clears the state. The state
 * is static, so the test resets it at the start and at the end.
 */
package atws.shared.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import atws.app.LoginSubscription;

@RunWith(RobolectricTestRunner.class)
public class AutoLogoutManagerTest {

    @Test
    public void loggedOutUserIsSentToLoginOnce() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = Shadows.shadowOf(app);
        AutoLogoutManager.resetLogoutState();
        // a dropped connection, or one waiting for the token confirmation, is not a logout
        AutoLogoutManager.setLogoutReason(AutoLogoutManager.LogoutReason.DROP_CONNECTION);
        assertFalse(AutoLogoutManager.isLoggedOut());
        AutoLogoutManager.setLogoutReason(AutoLogoutManager.LogoutReason.WAITING_FOR_TOKEN_CONFIRMATION);
        assertFalse(AutoLogoutManager.isLoggedOut());
        AutoLogoutManager.setLogoutReason(AutoLogoutManager.LogoutReason.TIMEOUT_LOGOUT);
        assertTrue(AutoLogoutManager.isLoggedOut());

        Intent start = new Intent("atws.test.START");
        // The start intent is put under "atws.activity.login.startIntent" and is read back below
        // by its action.
        AutoLogoutManager.launchLogin(app, start);
        Intent login = shadow.getNextStartedActivity();
        assertNotNull(login);
        assertEquals(LoginSubscription.onRetry().getName(), login.getComponent().getClassName());
        assertEquals("atws.test.START", ((Intent) login.getParcelableExtra("atws.activity.login.startIntent")).getAction());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // a second request while the first is pending opens no second login screen
        AutoLogoutManager.launchLogin(app);
        assertNull(shadow.getNextStartedActivity());

        AutoLogoutManager.resetLogoutState();
        assertFalse(AutoLogoutManager.isLoggedOut());
        assertFalse(AutoLogoutManager.isLogoutReasonSet());
        // After the reset a launch without an intent starts the login screen again, with no start
        // intent extra.
        AutoLogoutManager.launchLogin(app);
        assertNull(shadow.getNextStartedActivity().getParcelableExtra("atws.activity.login.startIntent"));
        // Clears the static state so later tests start without a logout reason.
        AutoLogoutManager.resetLogoutState();
    }
}
