package atws.activity.ibkey;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.ibkey.landing.IbKeyLandingActivity;
import atws.activity.login.AuthActivity;
import atws.activity.login.LoginActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.State;

/**
 * The user's key is on another device, not in this app: the login's landing offers the second factor, and the user's
 * choice of it holds for the next login, which asks for the second factor at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class IbKeyLandingTest extends KeyServiceBase {

    @Test
    public void twoFactorChosenOnTheLandingHoldsForTheNextLogin() throws Exception {
        State.User user = run.server.getState().user("k-brown");
        keys.addDevice(user.name, "another-device", "5f1e2d3c4b5a69788796a5b4c3d2e1f0a1b2c3d4", "2468", 4);

        Activity landing = run.login(user.name, user.password);
        assertTrue(String.valueOf(landing), landing instanceof IbKeyLandingActivity);
        landing.findViewById(R.id.twoFactorPanel).performClick();
        Activity auth = run.waitForScreen(AuthActivity.class, 20);
        IbKeyLoginTest.challenge(run, auth);
        IbKeyLoginTest.answer(auth, "12345678"); // refused: back on the login screen

        LoginActivity login = run.waitForScreen(LoginActivity.class, 20);
        run.waitFor(() -> AppRun.dialog() != null && AppRun.texts(AppRun.dialog()).contains("Incorrect security code"), 20);
        ShadowDialog.getLatestDialog().dismiss();
        Thread.sleep(1000); // the user's moment: the app ignores a login within a second of the last one's start
        ((EditText) login.findViewById(R.id.username)).setText(user.name);
        ((EditText) login.findViewById(R.id.password)).setText(user.password);
        login.findViewById(R.id.login_button).performClick();
        Activity next = run.waitFor(() -> run.current() != login ? run.current() : null, 40);
        assertTrue(String.valueOf(next), next instanceof AuthActivity);
    }
}
