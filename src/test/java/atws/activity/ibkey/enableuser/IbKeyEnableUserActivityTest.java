package atws.activity.ibkey.enableuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
public class IbKeyEnableUserActivityTest {

    @Test
    public void activationLoginRefusesAShortPassword() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Robolectric.buildActivity(StartupActivity.class).setup();
        IbKeyEnableUserActivity activity = Robolectric.buildActivity(IbKeyEnableUserActivity.class,
                new Intent().putExtra("atws.intent.counter", 1)).setup().get();
        screen(activity).findViewById(R.id.continue_btn).performClick();

        View login = screen(activity);
        TextInputLayout user = (TextInputLayout) login.findViewById(R.id.username_holder);
        TextInputLayout password = (TextInputLayout) login.findViewById(R.id.password_holder);
        user.getEditText().setText("jdoe");
        password.getEditText().setText("short");
        login.findViewById(R.id.actionButton).performClick();

        assertNull(user.getError());
        assertEquals(IbKeyValidationResult.ERROR_MIN_LENGTH_6.toText(), String.valueOf(password.getError()));
    }

    private static View screen(IbKeyEnableUserActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder).getView();
    }
}
