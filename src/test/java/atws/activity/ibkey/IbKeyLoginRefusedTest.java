package atws.activity.ibkey;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.login.AuthActivity;
import atws.activity.login.LoginActivity;
import atws.app.AppRun;
import atws.app.ShadowDialogs;
import standin.State;

/** A wrong response to the login's challenge is refused: the user is back on the login screen, not logged in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class IbKeyLoginRefusedTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = IbKeyLoginTest.startWithKeyStore();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    @Test
    public void aWrongResponseIsRefused() {
        State.User user = run.server.getState().user("k-brown");
        Activity auth = run.login(user.name, user.password);
        IbKeyLoginTest.challenge(run, auth);
        IbKeyLoginTest.answer(run.waitForScreen(AuthActivity.class, 1), "12345678");
        run.waitForScreen(LoginActivity.class, 20);
        assertTrue(run.server.getSessions().stream().allMatch(session -> session.getUser() == null));
    }
}
