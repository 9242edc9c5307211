package atws.activity.ibkey;

import static org.junit.Assert.assertTrue;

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

/** With the key activated, the user types a challenge and the PIN on the key's screen and gets the response. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class IbKeyChallengeTest {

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
    public void theResponseToTheChallengeIsTheKeys() throws Exception {
        IbKeyChallengeActivity challenge = IbKeyActivationTest.activated(run, keys, "2468");
        IbKeyActivationTest.type(challenge, R.id.challengeInputLayout, "482 913");
        IbKeyActivationTest.type(challenge, R.id.pinInputLayout, "2468");
        challenge.findViewById(R.id.generatePasscodeLoginButton).performClick();
        TextView passcode = challenge.findViewById(R.id.passcodeTextView);
        run.waitFor(() -> passcode.isShown() && passcode.length() > 0, 30);
        assertTrue(passcode.getText().toString(), keys.verify(AppRun.USER, "482913", passcode.getText().toString()));
    }
}
