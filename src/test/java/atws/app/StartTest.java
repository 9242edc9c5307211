package atws.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import atws.activity.image.StartupActivity;
import atws.activity.launcher.LauncherActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsAndLauncherHandsOnToStartup() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TwsApp);
        assertNull(TwsApp.getInstance().getInitError());

        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent next = Shadows.shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(StartupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());

        ActivityController<StartupActivity> startup = Robolectric.buildActivity(StartupActivity.class, next).setup();
        assertNotNull(Platform.getInstance());
        Intent login = Shadows.shadowOf(startup.get()).getNextStartedActivity();
        assertNotNull(login);
        assertEquals(LoginSubscription.onRetry().getName(), login.getComponent().getClassName());
        Robolectric.buildActivity(LoginSubscription.onRetry(), login).setup();
    }
}
