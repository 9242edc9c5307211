package atws.activity.login;

import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.control.Control;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/** A wrong password: the server refuses the login and the login screen shows its text. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class LoginRefusedTest {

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
    public void wrongPasswordIsRefusedWithTheServersText() {
        LoginActivity login = (LoginActivity) run.start();
        ((EditText) login.findViewById(R.id.username)).setText(AppRun.USER);
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        login.findViewById(R.id.login_button).performClick();
        run.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing()
                    && AppRun.texts(dialog.getWindow().getDecorView()).toString().contains("Invalid username or password");
        }, 20);
        assertFalse(Control.getInstance().isLoggedIn());
    }
}
