package atws.activity.mta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import atws.activity.image.StartupActivity;
import atws.activity.launcher.LauncherActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.news.NewsAndVideoActivity;

@RunWith(RobolectricTestRunner.class)
public class MtaActivityTest {

    @Test
    public void backWithoutAnAlertGoesOnToTheNews() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Robolectric.buildActivity(StartupActivity.class).setup();
        MtaActivity activity = Robolectric.buildActivity(MtaActivity.class,
                new Intent().putExtra("atws.intent.counter", 1)).setup().get();
        assertFalse(activity.isFinishing());

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());

        NavMenuBlankActivity blank = Robolectric.buildActivity(NavMenuBlankActivity.class).setup().get();
        Intent next = Shadows.shadowOf(blank).getNextStartedActivity();
        assertEquals(NewsAndVideoActivity.class.getName(), next.getComponent().getClassName());
    }
}
