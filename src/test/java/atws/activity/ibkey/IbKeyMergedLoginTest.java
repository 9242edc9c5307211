package atws.activity.ibkey;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.ibkey.challenge.IbKeyChallengeActivity;
import atws.activity.login.LoginActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.KeyService;
import standin.State;

/**
 * With the user's key activated on this device, the login's challenge goes to the key, which answers it under the PIN,
 * and the login goes through (a refused answer: IbKeyLoginTest; the key's answer under a wrong PIN: IbKeyRulesTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class IbKeyMergedLoginTest extends KeyServiceBase {

    /**
     * The user enables the key on this device from the key's screen under the PIN, goes back to the login screen and logs in;
     * the key answers the login's challenge under the PIN. Returns the screen after the login.
     */
    static Activity loginWithKey(AppRun run, KeyService keys, State.User user, String pin) {
        IbKeyChallengeActivity key = IbKeyActivationTest.challengeScreen(run);
        IbKeyActivationTest.enableUser(run, keys, key, user.name, user.password, pin).findViewById(R.id.alert_positive_button).performClick();
        run.waitFor(() -> run.current() == key, 10);
        key.onBackPressed();
        return loginAnsweredByKey(run, key, user.name, user.password, pin);
    }

    /** From the screen, back on the login screen the user logs in; the key answers the login's challenge under the PIN. */
    static Activity loginAnsweredByKey(AppRun run, Activity from, String user, String password, String pin) {
        LoginActivity login = run.waitForScreen(LoginActivity.class, 10);
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        IbKeyChallengeActivity challenge = run.waitFor(() -> run.current() != from && run.current() instanceof IbKeyChallengeActivity
                ? (IbKeyChallengeActivity) run.current() : null, 40);
        IbKeyActivationTest.type(challenge, R.id.pinInputLayout, pin);
        challenge.findViewById(R.id.generatePasscodeLoginButton).performClick();
        return run.waitForScreen(PortfolioActivity.class, 30);
    }

    @Test
    public void theKeyAnswersTheLoginChallengeUnderItsPin() {
        Activity portfolio = loginWithKey(run, keys, run.server.getState().user("k-brown"), "2468");
        assertTrue(AppRun.texts(portfolio.getWindow().getDecorView()).contains("U2468024"));
    }
}
