package atws.activity.ibkey;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import AlvoVik.StandaloneKeyApp;
import atws.activity.login.AuthActivity;
import atws.activity.login.LoginActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.State;

/**
 * A wrong response to the login's challenge is refused: the user is back on the login screen, not logged in, and
 * told why; a new login with the key's response then reaches the portfolio.
 */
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
    public void aWrongResponseIsRefusedThenTheRightOneLogsIn() throws Exception {
        State.User user = run.server.getState().user("k-brown");
        Activity auth = run.login(user.name, user.password);
        IbKeyLoginTest.challenge(run, auth);
        IbKeyLoginTest.answer(run.waitForScreen(AuthActivity.class, 1), "12345678");
        LoginActivity login = run.waitForScreen(LoginActivity.class, 20);
        Dialog message = run.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog() : null, 20);
        assertTrue(AppRun.texts(message.getWindow().getDecorView()).contains("Incorrect security code"));
        assertTrue(run.server.getSessions().stream().allMatch(session -> session.getUser() == null));
        ((AlertDialog) message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ((EditText) login.findViewById(R.id.username)).setText(user.name);
        ((EditText) login.findViewById(R.id.password)).setText(user.password);
        login.findViewById(R.id.login_button).performClick();
        Activity again = run.waitForScreen(AuthActivity.class, 40);
        IbKeyLoginTest.answer(again, StandaloneKeyApp.respond(user.keySecret, 1, IbKeyLoginTest.challenge(run, again), user.keyPin));
        Activity portfolio = run.waitForScreen(PortfolioActivity.class, 30);
        assertTrue(AppRun.texts(portfolio.getWindow().getDecorView()).contains("U2468024"));
    }
}
