package atws.shared.activity.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import atws.activity.image.StartupActivity;

@RunWith(RobolectricTestRunner.class)
public class DemoAutoLoginHelperTest {

    private static Intent loginIntentFor(Intent startup) {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class, startup).setup().get();
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void demoAutoLoginRequestIsHandedOnToLogin() {
        Intent demo = new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class).putExtra("atws.demo.auto.login", true);
        assertTrue(loginIntentFor(demo).getBooleanExtra("atws.demo.auto.login", false));

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("demo.broker.example/login"));
        assertTrue(DemoAutoLoginHelper.isDemoAutoLoginIntent(link));
        assertTrue(loginIntentFor(link).getBooleanExtra("atws.demo.auto.login", false));

        Intent plain = new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class);
        assertFalse(loginIntentFor(plain).hasExtra("atws.demo.auto.login"));
        assertFalse(DemoAutoLoginHelper.isDemoAutoLoginIntent(null));
    }
}
