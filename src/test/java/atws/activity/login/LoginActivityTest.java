package atws.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.control.Control;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.shared.persistent.ApplicationSettings;

/**
 * The user cancels a login on its progress dialog; a login with a wrong password, and one with an empty user name, are
 * refused by the server, and the login screen shows its text; then the user logs in against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class LoginActivityTest {

    @Rule
    public final AppRun run = new AppRun();

    /** Types the user and the password on the login screen and presses login, a second after the last try (else the app drops it). */
    private void login(String user, String password, long last) {
        LoginActivity login = run.waitForScreen(LoginActivity.class, 20);
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // the user's moment: the app drops a login that comes within a second of the last one (ClientManager.handleMessageFrom)
        run.waitFor(() -> System.currentTimeMillis() - last > 1000, 5);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Waits for the server's refusal of the login, presses its OK and returns when it showed. */
    private long refused() {
        Dialog message = run.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("Invalid username or password")
                ? ShadowDialog.getLatestDialog() : null, 20);
        long refused = System.currentTimeMillis(); // the refusal shows after its login started, which may come well after the tap
        assertFalse(Control.getInstance().isLoggedIn());
        ((AlertDialog) message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return refused;
    }

    private void assertLoggedInAs(String user, String account) {
        DrawerLayout menu = run.openMenu();
        assertTrue(Control.getInstance().isLoggedIn());
        assertEquals(user, run.server.getSessions().get(run.server.getSessions().size() - 1).getUser().name);
        run.waitFor(() -> AppRun.texts(menu).contains(account), 20);
    }

    @Test
    public void loginCancelledThenRefusedThenLoggedIn() throws Exception {
        // the first login goes to a server that takes the connection and does not answer (nor closes it): it is still in
        // progress at Cancel
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        ApplicationSettings.instance.setFarm("localhost:" + silent.getLocalPort());
        run.start();
        login(AppRun.USER, AppRun.PASSWORD, 0);
        Dialog progress = run.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("Connecting")
                ? ShadowDialog.getLatestDialog() : null, 20);
        ((AlertDialog) progress).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        long cancelled = System.currentTimeMillis();
        run.waitFor(() -> !progress.isShowing(), 20);
        ApplicationSettings.instance.setFarm(run.server.getFarm());

        login(AppRun.USER, "wrong", cancelled);
        long refused = refused();
        login("", AppRun.PASSWORD, refused);
        refused = refused();
        login(AppRun.USER, AppRun.PASSWORD, refused);
        assertLoggedInAs(AppRun.USER, "U1234567");
        silent.close();
    }
}
