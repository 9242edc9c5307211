package atws.activity.ccpcloud;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import atws.activity.launcher.LauncherActivity;
import atws.app.R;

@RunWith(RobolectricTestRunner.class)
public class ScannersWebAppActivityTest {

    @Test
    public void scannersScreenShowsTheWebApp() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        ScannersWebAppActivity activity = Robolectric.buildActivity(ScannersWebAppActivity.class,
                new Intent().putExtra("atws.skip_check.feature.intro", true)).setup().get();
        assertFalse(activity.isFinishing());
        assertNotNull(activity.findViewById(R.id.tws_web_view));
    }
}
