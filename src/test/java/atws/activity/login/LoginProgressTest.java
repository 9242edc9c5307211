package atws.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/** The login screen hides the typed password, and its progress dialog says where it connects to. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class LoginProgressTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    @Test
    public void progressDialogShowsTheServerItConnectsTo() {
        Activity login = run.start();
        EditText password = login.findViewById(R.id.password);
        ((EditText) login.findViewById(R.id.username)).setText(AppRun.USER);
        password.setText(AppRun.PASSWORD);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        login.findViewById(R.id.login_button).performClick();
        String shown = run.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog == null ? null : AppRun.texts(dialog.getWindow().getDecorView()).stream()
                    .filter(text -> text.startsWith("Connecting to")).findFirst().orElse(null);
        }, 20);
        assertEquals("Connecting to server", shown);
    }
}
