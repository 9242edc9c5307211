package atws.activity.ibkey;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.ibkey.challenge.IbKeyChallengeActivity;
import atws.activity.ibkey.changepin.IbKeyChangePinActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/**
 * With the key activated, the user changes its PIN from the key's screen (a new PIN equal to the current one is refused);
 * the key service takes responses made under the new PIN.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class IbKeyChangePinTest extends KeyServiceBase {

    private void enterPin(Activity screen, String pin) {
        EditText input = run.waitFor(() -> {
            EditText edit = screen.findViewById(R.id.pin_input);
            return edit != null && edit.isShown() && edit.length() == 0 ? edit : null;
        }, 10);
        input.setText(pin);
        screen.findViewById(R.id.disable_btn).performClick();
        run.idle();
    }

    @Test
    public void changedPinReplacesTheOldOne() throws Exception {
        IbKeyChallengeActivity challenge = IbKeyActivationTest.activated(run, keys, "2468");
        // a new PIN equal to the current one is refused, and the change ends
        challenge.findViewById(R.id.changePinButton).performClick();
        Activity refused = run.waitForScreen(IbKeyChangePinActivity.class, 10);
        enterPin(refused, "2468");
        enterPin(refused, "2468");
        run.waitFor(() -> IbKeyActivationTest.texts(refused).contains("The new PIN must differ from the current one."), 20);
        refused.findViewById(R.id.alert_positive_button).performClick();
        run.waitFor(() -> run.current() == challenge, 20);

        challenge.findViewById(R.id.changePinButton).performClick();
        Activity change = run.waitFor(() -> run.current() instanceof IbKeyChangePinActivity && run.current() != refused ? run.current() : null, 10);
        enterPin(change, "2468");
        enterPin(change, "1357");
        enterPin(change, "1357");
        run.waitFor(() -> IbKeyActivationTest.texts(change).contains("PIN changed"), 20);
        change.findViewById(R.id.alert_positive_button).performClick();
        run.waitFor(() -> run.current() == challenge, 20);

        assertTrue(keys.verify(AppRun.USER, "482913", IbKeyActivationTest.respond(run, challenge, "482913", "1357")));

        // the user changes it again and turns the device on the new PIN's screen: the typed current PIN is gone, so the
        // change asks for it again, and then ends
        challenge.findViewById(R.id.changePinButton).performClick();
        Activity again = run.waitFor(() -> run.current() instanceof IbKeyChangePinActivity && run.current() != change ? run.current() : null, 10);
        enterPin(again, "1357");
        again.recreate();
        Activity turned = run.waitFor(() -> run.current() != again ? run.current() : null, 10);
        enterPin(turned, "2468");
        enterPin(turned, "1357");
        enterPin(turned, "2468");
        enterPin(turned, "2468");
        run.waitFor(() -> IbKeyActivationTest.texts(turned).contains("PIN changed"), 20);
    }
}
