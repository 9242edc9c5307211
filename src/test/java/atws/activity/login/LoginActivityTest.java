package atws.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.auth.UserCredentials;
import atws.activity.image.StartupActivity;
import atws.activity.launcher.LauncherActivity;
import atws.app.ClientManager;
import atws.app.R;
import atws.shared.app.WorkerThread;
import atws.shared.persistent.ApplicationSettings;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void typedCredentialsAreHandedToTheSession() throws Exception {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent login = Shadows.shadowOf(Robolectric.buildActivity(StartupActivity.class).setup().get()).getNextStartedActivity();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertFalse(activity.isFinishing());
        ApplicationSettings.instance.setFarm("localhost:4001");

        ((EditText) activity.findViewById(R.id.username)).setText("  jdoe@mail.test ");
        ((EditText) activity.findViewById(R.id.password)).setText("secret pw");
        activity.findViewById(R.id.login_button).performClick();

        CountDownLatch done = new CountDownLatch(1);
        WorkerThread.getInstance().submit(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        UserCredentials credentials = ClientManager.getInstance().getDatabase().getCredentials();
        assertEquals("jdoe@mail.test", credentials.getUserName());
        assertEquals("secret pw", credentials.getFullPassword());
        assertEquals("secret p", credentials.getPassword());
    }
}
