package atws.activity.ibkey;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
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
 * A user with a second factor logs in: the server asks for the key's response to its challenge. A wrong response is
 * refused: the user is back on the login screen, not logged in, and told why (a second time as the first); a new login
 * with the key's response then reaches the portfolio.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class IbKeyLoginTest {

    @Rule
    public final AppRun run = new AppRun();

    /** Types the answer to the challenge on the second-factor screen and presses Submit. */
    static void answer(Activity auth, String response) {
        ((EditText) auth.findViewById(R.id.edit_auth_code)).setText(response);
        auth.findViewById(R.id.button_submit).performClick();
    }

    /** The challenge that the second-factor screen shows. */
    static String challenge(AppRun run, Activity auth) {
        TextView challenge = auth.findViewById(R.id.text_challenge);
        return run.waitFor(() -> challenge.getText().toString().replaceAll("\\D", ""), 10);
    }

    @Test
    public void aWrongResponseIsRefusedThenTheKeysResponseLogsIn() throws Exception {
        State.User user = run.server.getState().user("k-brown");
        Activity auth = run.login(user.name, user.password);
        assertTrue(String.valueOf(auth), auth instanceof AuthActivity);
        // a second wrong response in the run is refused as the first
        for (int refused = 0; refused < 2; refused++) {
            challenge(run, auth);
            answer(auth, "12345678");
            LoginActivity login = run.waitForScreen(LoginActivity.class, 20);
            // the refusal's message (not a dialog that the login showed before it)
            run.waitFor(() -> AppRun.dialog() != null && AppRun.texts(AppRun.dialog()).contains("Incorrect security code"), 20);
            Dialog message = ShadowDialog.getLatestDialog();
            assertTrue(run.server.getSessions().stream().allMatch(session -> session.getUser() == null));
            ((AlertDialog) message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            Thread.sleep(1000); // the user's moment: the app ignores a login within a second of the last one's start
            ((EditText) login.findViewById(R.id.username)).setText(user.name);
            ((EditText) login.findViewById(R.id.password)).setText(user.password);
            login.findViewById(R.id.login_button).performClick();
            auth = run.waitForScreen(AuthActivity.class, 40);
        }
        answer(auth, StandaloneKeyApp.respond(user.keySecret, 1, challenge(run, auth), user.keyPin));
        Activity portfolio = run.waitForScreen(PortfolioActivity.class, 30);
        assertTrue(AppRun.texts(portfolio.getWindow().getDecorView()).contains("U2468024"));
    }
}
