package atws.activity.ccpcloud;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import atws.activity.launcher.LauncherActivity;
import atws.app.R;

@RunWith(RobolectricTestRunner.class)
public class WatchlistLibraryWebAppActivityTest {

    @Test
    public void libraryScreenShowsTheWebAppWithItsTabs() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        WatchlistLibraryWebAppActivity<?> activity = Robolectric.buildActivity(WatchlistLibraryWebAppActivity.class,
                WatchlistLibraryWebAppActivity.createIntent(RuntimeEnvironment.getApplication(), null, null)).setup().get();
        assertFalse(activity.isFinishing());
        assertNotNull(activity.findViewById(R.id.tws_web_view));
        assertNotNull(activity.findViewById(R.id.tabs));
    }
}
