package atws.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.control.Control;
import atws.app.AppRun;
import atws.app.ShadowDialogs;

/** The user logs in on the login screen against the server stand-in that the settings name. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class LoginActivityTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    @Test
    public void loginOpensTheScreenAfterIt() {
        Activity next = run.login(AppRun.USER, AppRun.PASSWORD);
        assertFalse(next instanceof LoginActivity);
        assertTrue(Control.getInstance().isLoggedIn());
        assertEquals(AppRun.USER, run.server.getSessions().get(run.server.getSessions().size() - 1).getUser().name);
    }
}
