package atws.activity.ibkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.ibkey.challenge.IbKeyChallengeActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.KeyService;

/**
 * The key's screens refuse what the key service refuses, and say why: a wrong password at the activation, a card
 * payment beyond the account's cash; a challenge answered under a wrong PIN gets a response that the service refuses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class IbKeyRulesTest {

    private AppRun run;
    private KeyService keys;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        keys = IbKeyActivationTest.startKeyService(run);
    }

    @After
    public void tearDown() throws Exception {
        keys.close();
        run.close();
    }

    @Test
    public void wrongAnswersAreRefused() throws Exception {
        IbKeyChallengeActivity challenge = IbKeyActivationTest.challengeScreen(run);
        Activity refused = IbKeyActivationTest.enableUser(run, keys, challenge, AppRun.USER, "not-the-password", "2468");
        assertTrue(IbKeyActivationTest.texts(refused).toString(), IbKeyActivationTest.texts(refused).contains("Error m1 rejected"));
        assertTrue(keys.devices.isEmpty());
        refused.finish(); // the user leaves it
        run.waitFor(() -> run.current() == challenge, 10);

        Activity enable = IbKeyActivationTest.enableUser(run, keys, challenge, AppRun.USER, AppRun.PASSWORD, "2468");
        enable.findViewById(R.id.alert_positive_button).performClick();
        run.waitFor(enable::isFinishing, 10);
        IbKeyActivationTest.type(challenge, R.id.challengeInputLayout, "482913");
        IbKeyActivationTest.type(challenge, R.id.pinInputLayout, "1357");
        challenge.findViewById(R.id.generatePasscodeLoginButton).performClick();
        TextView passcode = challenge.findViewById(R.id.passcodeTextView);
        run.waitFor(() -> passcode.isShown() && passcode.length() > 0, 30);
        assertFalse(keys.verify(AppRun.USER, "482913", passcode.getText().toString()));

        Activity preauth = IbKeyDebitCardTest.pushedPayment(run, keys, challenge, "99999", "Car dealer");
        preauth.findViewById(R.id.authorizeButton).performClick();
        IbKeyDirectDebitTest.enterPin(run, preauth, "2468", R.id.authorizeButton);
        run.waitFor(() -> preauth.findViewById(R.id.alert_positive_button), 30);
        assertTrue(IbKeyActivationTest.texts(preauth).toString(), IbKeyActivationTest.texts(preauth).contains("Error DC 01 insuffcient funds"));
        assertEquals(25000, keys.cash.get("U1234567"), 0.001);
    }
}
