package atws.activity.ibkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.ibkey.challenge.IbKeyChallengeActivity;
import atws.activity.ibkey.challenge.IbKeyChallengeActivitySingleInstance;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.push.PushMessageHandler;

/**
 * The key's screens refuse what the key service refuses, and say why: a wrong password at the activation, a card
 * payment beyond the account's cash, disabling the card under a wrong PIN or a card unknown to the service, another
 * user's verification code, a login elsewhere whose time ran out, or that was answered under a wrong PIN (the key's response to it, which the service
 * refuses).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class IbKeyRulesTest extends KeyServiceBase {

    /** The key service pushes the login elsewhere to the device; the user taps it and the key's screen opens. */
    private Activity tapPush(String seamless, Activity from) throws Exception {
        PushMessageHandler.dispatch("Login", "Authenticate", new JSONObject().put("seamless.auth_url", seamless));
        return IbKeyDebitCardTest.tap(run, from, IbKeyChallengeActivitySingleInstance.class);
    }

    /**
     * Approves the login on the key's screen under the PIN. The screen ignores a tap while it still waits for the login's
     * challenge, so the user taps again until the key has answered: the screen closes, or says why not.
     */
    private Activity approve(Activity screen, String pin) {
        IbKeyActivationTest.type(screen, R.id.pinInputLayout, pin);
        View login = run.waitFor(() -> screen.<View>findViewById(R.id.generatePasscodeLoginButton), 30);
        run.waitFor(() -> {
            if (screen.isFinishing() || screen.findViewById(R.id.alert_positive_button) != null) {
                return true;
            }
            login.performClick();
            return false;
        }, 30);
        return screen;
    }

    @Test
    public void wrongAnswersAreRefused() throws Exception {
        IbKeyChallengeActivity challenge = IbKeyActivationTest.challengeScreen(run);
        Activity refused = IbKeyActivationTest.enableUser(run, keys, challenge, AppRun.USER, "not-the-password", "2468");
        assertTrue(IbKeyActivationTest.texts(refused).toString(), IbKeyActivationTest.texts(refused).contains("The username or password was not accepted."));
        assertTrue(keys.devices.isEmpty());
        refused.finish(); // the user leaves it
        run.waitFor(() -> run.current() == challenge, 10);

        Activity enable = IbKeyActivationTest.enableUser(run, keys, challenge, AppRun.USER, AppRun.PASSWORD, "2468");
        enable.findViewById(R.id.alert_positive_button).performClick();
        run.waitFor(enable::isFinishing, 10);

        Activity preauth = IbKeyDebitCardTest.pushedPayment(run, keys, AppRun.USER, challenge, "99999", "Car dealer");
        preauth.findViewById(R.id.authorizeButton).performClick();
        IbKeyDirectDebitTest.enterPin(run, preauth, "2468", R.id.authorizeButton);
        run.waitFor(() -> preauth.findViewById(R.id.alert_positive_button), 30);
        assertTrue(IbKeyActivationTest.texts(preauth).toString(), IbKeyActivationTest.texts(preauth).contains("The account has insufficient funds."));
        assertEquals(25000, keys.cash.get("U1234567"), 0.001);
        preauth.finish();

        // disabling the card under a wrong PIN is refused, and so is a card that the key service no longer knows
        Activity wrongPin = IbKeyDebitCardTest.pushedPayment(run, keys, AppRun.USER, challenge, "12.00", "Kiosk");
        IbKeyDebitCardTest.disable(run, wrongPin, "1357");
        assertTrue(IbKeyActivationTest.texts(wrongPin).toString(), IbKeyActivationTest.texts(wrongPin).contains("The data on this device could not be read. Check the PIN and try again."));
        assertEquals(true, keys.debitCards.get(AppRun.USER).values().iterator().next());
        wrongPin.finish();
        Activity unknown = IbKeyDebitCardTest.pushedPayment(run, keys, AppRun.USER, challenge, "12.00", "Kiosk");
        keys.debitCards.get(AppRun.USER).clear();
        IbKeyDebitCardTest.disable(run, unknown, "2468");
        assertTrue(IbKeyActivationTest.texts(unknown).toString(), IbKeyActivationTest.texts(unknown).contains("The request could not be completed."));
        // a code that customer service read out to another user is not confirmed by this user's key
        Activity other = IbKeyCustomerVerificationTest.verify(run, unknown, "a-jones", "731904", "2468");
        assertTrue(IbKeyActivationTest.texts(other).toString(), IbKeyActivationTest.texts(other).contains("The request could not be completed."));

        // a login elsewhere that the key service started three minutes ago has expired when its push is tapped
        String expired = keys.startSeamless(AppRun.USER, System.currentTimeMillis() - 180000);
        Activity seamless = tapPush(expired, other);
        run.waitFor(() -> seamless.findViewById(R.id.alert_positive_button), 30);
        assertTrue(IbKeyActivationTest.texts(seamless).toString(), IbKeyActivationTest.texts(seamless).contains("This login request has expired."));
        assertFalse(keys.seamless.get(expired).passed);
        seamless.findViewById(R.id.alert_positive_button).performClick();
        run.waitFor(seamless::isFinishing, 10);

        // a fresh one answered under a wrong PIN is refused by the key service, and the screen says so
        String refusedLogin = keys.startSeamless(AppRun.USER, System.currentTimeMillis());
        Activity wrong = approve(tapPush(refusedLogin, run.current()), "1357");
        run.waitFor(() -> wrong.findViewById(R.id.alert_positive_button), 30);
        assertTrue(IbKeyActivationTest.texts(wrong).toString(), IbKeyActivationTest.texts(wrong).contains("The request could not be completed."));
        assertFalse(keys.seamless.get(refusedLogin).passed);
        wrong.findViewById(R.id.alert_positive_button).performClick();
        run.waitFor(wrong::isFinishing, 10);

        // a fresh one goes through under the key's PIN, and its screen closes
        String fresh = keys.startSeamless(AppRun.USER, System.currentTimeMillis());
        Activity approve = approve(tapPush(fresh, run.current()), "2468");
        run.waitFor(approve::isFinishing, 30);
        assertTrue(keys.seamless.get(fresh).passed);
    }
}
