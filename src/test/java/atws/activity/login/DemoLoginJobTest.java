package atws.activity.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/**
 * The user presses Try demo on the login screen: the demo's e-mail form refuses an empty e-mail, a bad one and a
 * missing answer to its e-mail question, then the user cancels it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class DemoLoginJobTest {

    @Rule
    public final AppRun run = new AppRun();

    /** Presses Try demo on the form and waits for its toast. */
    private void refused(AlertDialog form, String toast) {
        ShadowToast.reset();
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 20);
        assertTrue(form.isShowing());
    }

    @Test
    public void tryDemoRefusalsThenCancel() {
        LoginActivity login = (LoginActivity) run.start();
        login.findViewById(R.id.try_demo).performClick();
        AlertDialog form = run.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null, 20);
        assertTrue(AppRun.texts(form.getWindow().getDecorView()).toString(), AppRun.texts(form.getWindow().getDecorView()).contains("Enter email"));

        refused(form, "Please enter mail");
        ((EditText) form.findViewById(R.id.mail)).setText("jane.doe");
        refused(form, "Please enter valid mail");
        ((EditText) form.findViewById(R.id.mail)).setText("jane.doe@example.com");
        refused(form, "Please select yes or no");

        form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run.idle();
        assertFalse(form.isShowing());
    }
}
