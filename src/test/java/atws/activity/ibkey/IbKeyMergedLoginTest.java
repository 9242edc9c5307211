package atws.activity.ibkey;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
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
public class IbKeyMergedLoginTest {

    @Rule
    public final AppRun run = new AppRun();
    private KeyService keys;

    @Before
    public void setUp() throws Exception {
        IbKeyLoginTest.addKeyStore();
        keys = IbKeyActivationTest.startKeyService(run);
    }

    @After
    public void tearDown() throws Exception {
        keys.close();
    }

    @Test
    public void theKeyAnswersTheLoginChallengeUnderItsPin() {
        State.User user = run.server.getState().user("k-brown");
        IbKeyChallengeActivity key = IbKeyActivationTest.challengeScreen(run);
        IbKeyActivationTest.enableUser(run, keys, key, user.name, user.password, "2468").findViewById(R.id.alert_positive_button).performClick();
        run.waitFor(() -> run.current() == key, 10);
        key.onBackPressed();
        LoginActivity login = run.waitForScreen(LoginActivity.class, 10);
        ((EditText) login.findViewById(R.id.username)).setText(user.name);
        ((EditText) login.findViewById(R.id.password)).setText(user.password);
        login.findViewById(R.id.login_button).performClick();
        IbKeyChallengeActivity challenge = run.waitFor(() -> run.current() != key && run.current() instanceof IbKeyChallengeActivity
                ? (IbKeyChallengeActivity) run.current() : null, 40);
        IbKeyActivationTest.type(challenge, R.id.pinInputLayout, "2468");
        challenge.findViewById(R.id.generatePasscodeLoginButton).performClick();
        Activity portfolio = run.waitForScreen(PortfolioActivity.class, 30);
        assertTrue(AppRun.texts(portfolio.getWindow().getDecorView()).contains("U2468024"));
    }
}
