package atws.activity.ibkey.changepin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.debitcard.IbKeySimplePinFragment;
import atws.activity.image.StartupActivity;
import atws.activity.launcher.LauncherActivity;
import atws.app.R;
import atws.ibkey.IbKeyValidationResult;

@RunWith(RobolectricTestRunner.class)
public class IbKeyChangePinActivityTest {

    @Test
    public void newPinEqualToTheCurrentOneIsRefused() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Robolectric.buildActivity(StartupActivity.class).setup();
        IbKeyChangePinActivity activity = Robolectric.buildActivity(IbKeyChangePinActivity.class).setup().get();

        enterPin(activity, "1a2b");
        assertTrue(holder(activity) instanceof IbKeySimplePinFragment);
        enterPin(activity, "1a2b");

        IbKeyAlertFragment alert = (IbKeyAlertFragment) holder(activity);
        assertEquals(IbKeyAlertFragment.ALERT_ERROR, alert.getAlertId());
        assertEquals(IbKeyValidationResult.ERROR_PIN_SHOULD_NOT_MATCH.toText(), alert.getArguments().getString("content"));
    }

    private static Fragment holder(IbKeyChangePinActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    private static void enterPin(IbKeyChangePinActivity activity, String pin) {
        Fragment pinFragment = holder(activity);
        ((EditText) pinFragment.getView().findViewById(R.id.pin_input)).setText(pin);
        pinFragment.getView().findViewById(R.id.disable_btn).performClick();
    }
}
