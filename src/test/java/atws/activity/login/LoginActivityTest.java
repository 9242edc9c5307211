package atws.activity.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.control.Control;
import atws.activity.image.StartupActivity;
import atws.activity.launcher.LauncherActivity;
import atws.app.R;
import atws.shared.persistent.ApplicationSettings;

/** The user logs in on the login screen: the app connects to the server that its settings name. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @After
    public void tearDown() {
        Control.getInstance().disconnect("test end", false);
    }

    @Test
    public void loginConnectsToTheServerOfTheSettings() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(20000);
            ApplicationSettings.instance.setFarm("localhost:" + server.getLocalPort());
            Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            Activity startup = Robolectric.buildActivity(StartupActivity.class, Shadows.shadowOf(launcher).getNextStartedActivity()).setup().get();
            LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, Shadows.shadowOf(startup).getNextStartedActivity()).setup().get();

            // a user name with a sign in it: encodeLetters, which logs names of letters and digits, has no key
            ((EditText) screen.findViewById(R.id.username)).setText("j-smith");
            ((EditText) screen.findViewById(R.id.password)).setText("secret");
            screen.findViewById(R.id.login_button).performClick();

            server.accept().close(); // the check of the server's URL support comes first
            try (Socket login = server.accept()) { // then the login connection: plain, as the settings ask no SSL
                assertTrue(Control.getInstance().isLoginInProgress());
                login.setSoTimeout(20000);
                InputStream in = login.getInputStream();
                StringBuilder frame = new StringBuilder();
                while (!frame.toString().matches("(?s).*\u000110=\\d{3}\u0001")) {
                    int c = in.read();
                    assertTrue(frame.toString(), c >= 0);
                    frame.append((char) c);
                }
                assertTrue(frame.toString(), frame.indexOf("35=") >= 0);
            }
            assertFalse(screen.isFinishing());
        }
    }
}
