/*
 * Runs the key recovery flow end to end. A key is first activated under PIN 2468 on the challenge
 * screen, and the recovery screen is opened from that screen. The user signs in there with the
 * login, through a password field that must mask its input, and sets PIN 1357. The success alert
 * must be confirmed before control returns to the challenge screen. The key service then has to
 * accept the key's response made under the new PIN.
 */
package atws.activity.ibkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.ibkey.challenge.IbKeyChallengeActivity;
import atws.activity.ibkey.enableuser.IbKeyRecoveryActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/** The user who forgot the key's PIN recovers the key under a new PIN with the login, then answers a challenge with it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class IbKeyRecoveryTest extends KeyServiceBase {

    @Test
    public void recoveryPutsTheKeyUnderANewPin() throws Exception {
        IbKeyChallengeActivity challenge = IbKeyActivationTest.activated(run, keys, "2468");
        IbKeyRecoveryActivity.startIbKeyRecoveryActivity(challenge, false);
        Activity recovery = run.waitForScreen(IbKeyRecoveryActivity.class, 10);
        recovery.findViewById(R.id.recoverButton).performClick();
        run.waitFor(() -> recovery.findViewById(R.id.password_holder), 10);
        EditText password = ((TextInputLayout) recovery.findViewById(R.id.password_holder)).getEditText();
        // Masking with TYPE_MASK_VARIATION strips the class bits such as TYPE_CLASS_TEXT, so only
        // the password variation is compared.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
        IbKeyActivationTest.type(recovery, R.id.username_holder, AppRun.USER);
        password.setText(AppRun.PASSWORD);
        recovery.findViewById(R.id.actionButton).performClick();
        // The PIN field only appears after the login step finishes, so waitFor polls until the
        // view exists and then types the new PIN into it.
        run.waitFor(() -> recovery.<EditText>findViewById(R.id.pin_input), 30).setText("1357");
        recovery.findViewById(R.id.disable_btn).performClick();
        run.waitFor(() -> recovery.findViewById(R.id.alert_positive_button), 30);
        assertTrue(IbKeyActivationTest.texts(recovery).toString(), IbKeyActivationTest.texts(recovery).contains("Recovery"));
        recovery.findViewById(R.id.alert_positive_button).performClick();
        // Waiting until the challenge screen is current again makes the response below come from
        // the screen that started the recovery.
        run.waitFor(() -> run.current() == challenge, 20);

        // The response is computed under 1357 for challenge 482913, so it verifies only if the key
        // now sits under the new PIN.
        assertTrue(keys.verify(AppRun.USER, "482913", IbKeyActivationTest.respond(run, challenge, "482913", "1357")));
    }
}
