package atws.activity.ibkey.challenge;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.image.StartupActivity;
import atws.activity.launcher.LauncherActivity;
import atws.app.R;
import atws.ibkey.IbKeyValidationResult;

@RunWith(RobolectricTestRunner.class)
public class IbKeyChallengeActivityTest {

    @Test
    public void shortPinAndChallengeAreMarkedOnTheirFields() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Robolectric.buildActivity(StartupActivity.class).setup();
        IbKeyChallengeActivity activity = Robolectric.buildActivity(IbKeyChallengeActivity.class,
                new Intent().putExtra("atws.intent.counter", 1)).setup().get();
        ShadowLooper.idleMainLooper();
        View screen = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder).getView();
        TextInputLayout pin = (TextInputLayout) screen.findViewById(R.id.pinInputLayout);
        TextInputLayout challenge = (TextInputLayout) screen.findViewById(R.id.challengeInputLayout);
        assertEquals(View.VISIBLE, challenge.getVisibility());

        pin.getEditText().setText("1a");
        challenge.getEditText().setText("123");
        screen.findViewById(R.id.generatePasscodeLoginButton).performClick();

        assertEquals(IbKeyValidationResult.ERROR_MIN_LENGTH_4.toText(), String.valueOf(pin.getError()));
        assertEquals(IbKeyValidationResult.ERROR_MIN_LENGTH_4.toText(), String.valueOf(challenge.getError()));
    }
}
