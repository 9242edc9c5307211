package atws.activity.ibkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import atws.activity.ibkey.challenge.IbKeyChallengeActivity;
import atws.activity.ibkey.enableuser.IbKeyEnableUserActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.ibkey2.IbKeyManager;
import atws.shared.persistent.ApplicationSettings;
import standin.KeyService;

/**
 * The user activates the second-factor key on this device from the key's challenge screen, against the key-service stand-in,
 * and answers a challenge with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class IbKeyActivationTest extends KeyServiceBase {

    /** The run's key-service stand-in, which the key library's backup URL setting points at. */
    static KeyService startKeyService(AppRun run) throws Exception {
        // the host's part: a device has its id
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        return run.keys;
    }

    static void type(Activity screen, int holder, String text) {
        ((TextInputLayout) screen.findViewById(holder)).getEditText().setText(text);
    }

    static List<String> texts(Activity screen) {
        return AppRun.texts(screen.getWindow().getDecorView());
    }

    /** Opens the key's challenge screen as the app does for a challenge. */
    static IbKeyChallengeActivity challengeScreen(AppRun run) {
        IbKeyManager.startIbKeyChallenge(run.start());
        return run.waitForScreen(IbKeyChallengeActivity.class, 10);
    }

    /**
     * Presses the challenge screen's enable-user button and goes through the enable-user screens: login, phone,
     * the SMS code and the PIN; returns the enable-user screen with its result (or where it stopped).
     */
    static Activity enableUser(AppRun run, KeyService keys, IbKeyChallengeActivity challenge, String user, String password, String pin) {
        challenge.findViewById(R.id.enableUserButton).performClick();
        Activity enable = run.waitForScreen(IbKeyEnableUserActivity.class, 10);
        enable.findViewById(R.id.continue_btn).performClick();
        run.waitFor(() -> enable.findViewById(R.id.username_holder), 10);
        type(enable, R.id.username_holder, user);
        type(enable, R.id.password_holder, password);
        enable.findViewById(R.id.actionButton).performClick();
        run.waitFor(() -> enable.findViewById(R.id.sms_btn) != null || enable.findViewById(R.id.alert_title) != null, 30);
        if (enable.findViewById(R.id.sms_btn) == null) {
            return enable;
        }
        String phone = keys.phones.get(user).get(0).number;
        enable.findViewById(R.id.sms_btn).performClick();
        run.waitFor(() -> enable.findViewById(R.id.activation_code_holder), 30);
        type(enable, R.id.activation_code_holder, keys.sms.get(phone));
        type(enable, R.id.pin_holder, pin);
        type(enable, R.id.pin_confirm_holder, pin);
        enable.findViewById(R.id.actionButton).performClick();
        run.waitFor(() -> enable.findViewById(R.id.alert_title), 30);
        return enable;
    }

    /** Activates the key for the run's user under the PIN, presses Done, and returns the challenge screen. */
    static IbKeyChallengeActivity activated(AppRun run, KeyService keys, String pin) {
        IbKeyChallengeActivity challenge = challengeScreen(run);
        Activity enable = enableUser(run, keys, challenge, AppRun.USER, AppRun.PASSWORD, pin);
        enable.findViewById(R.id.alert_positive_button).performClick();
        run.waitFor(enable::isFinishing, 10);
        return challenge;
    }

    /** Types the challenge and the PIN on the key's screen and returns the response that the key shows. */
    static String respond(AppRun run, IbKeyChallengeActivity challenge, String text, String pin) {
        type(challenge, R.id.challengeInputLayout, text);
        type(challenge, R.id.pinInputLayout, pin);
        challenge.findViewById(R.id.generatePasscodeLoginButton).performClick();
        TextView passcode = challenge.findViewById(R.id.passcodeTextView);
        run.waitFor(() -> passcode.isShown() && passcode.length() > 0, 30);
        return passcode.getText().toString();
    }

    /**
     * The user opens the key's screen from the navigation menu, activates the key there, types a challenge (as shown, in
     * groups) and the PIN on its screen, gets the key's response and copies it with a tap on its copy icon.
     */
    @Test
    public void activatedKeyAnswersTheChallengeUnderThePin() throws Exception {
        // an install updated from an earlier version keeps the key's screen in the menu (a new install has it elsewhere)
        ApplicationSettings.instance.setIbKeyInNavmenu(true);
        run.login(AppRun.USER, AppRun.PASSWORD);
        IbKeyChallengeActivity challenge = run.openFromMenu(8, IbKeyChallengeActivity.class);
        Activity enable = enableUser(run, keys, challenge, AppRun.USER, AppRun.PASSWORD, "2468");
        assertTrue(texts(enable).toString(), texts(enable).contains("Activation complete"));
        assertEquals(AppRun.USER, keys.devices.values().iterator().next().user);
        assertTrue(com.ib.ibkey.model.IbKeyModel.isSupported());
        enable.findViewById(R.id.alert_positive_button).performClick();
        run.waitFor(enable::isFinishing, 10);

        String response = respond(run, challenge, "482 913", "2468");
        assertTrue(response, keys.verify(AppRun.USER, "482913", response));

        AppRun.tap(challenge.getWindow().getDecorView(), challenge.findViewById(R.id.passcodeCopyImageView));
        run.idle();
        ClipboardManager clipboard = (ClipboardManager) challenge.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.hasPrimaryClip());
        assertEquals(response, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
