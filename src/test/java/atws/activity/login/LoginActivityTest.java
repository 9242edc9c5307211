package atws.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;

import java.net.InetAddress;
import java.net.ServerSocket;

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
import atws.shared.persistent.ApplicationSettings;

/** The user cancels a login on its progress dialog, then logs in again against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class LoginActivityTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    private void assertLoggedInAs(String user, String account) {
        DrawerLayout menu = run.openMenu();
        assertTrue(Control.getInstance().isLoggedIn());
        assertEquals(user, run.server.getSessions().get(run.server.getSessions().size() - 1).getUser().name);
        run.waitFor(() -> AppRun.texts(menu).contains(account), 20);
    }

    @Test
    public void loginCancelledThenLoginAgainOpensTheScreenAfterIt() throws Exception {
        // the first login goes to a server that takes the connection and does not answer (nor closes it): it is still in
        // progress at Cancel
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        ApplicationSettings.instance.setFarm("localhost:" + silent.getLocalPort());
        LoginActivity login = (LoginActivity) run.start();
        ((EditText) login.findViewById(R.id.username)).setText(AppRun.USER);
        ((EditText) login.findViewById(R.id.password)).setText(AppRun.PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        Dialog progress = run.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("Connecting to server")
                ? ShadowDialog.getLatestDialog() : null, 20);
        ((AlertDialog) progress).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        long cancelled = System.currentTimeMillis();
        run.waitFor(() -> !progress.isShowing(), 20);
        ApplicationSettings.instance.setFarm(run.server.getFarm());

        LoginActivity again = run.waitForScreen(LoginActivity.class, 20);
        ((EditText) again.findViewById(R.id.username)).setText(AppRun.USER);
        ((EditText) again.findViewById(R.id.password)).setText(AppRun.PASSWORD);
        // the user's moment: the app drops a login that comes within a second of the last one (ClientManager.handleMessageFrom)
        run.waitFor(() -> System.currentTimeMillis() - cancelled > 1000, 5);
        again.findViewById(R.id.login_button).performClick();
        assertLoggedInAs(AppRun.USER, "U1234567");
        silent.close();
    }
}
