package atws.activity.fyi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.image.StartupActivity;
import atws.activity.launcher.LauncherActivity;
import atws.app.R;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    @Test
    public void notificationsScreenShowsTheFyiList() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Robolectric.buildActivity(StartupActivity.class).setup();
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class,
                new Intent().putExtra("atws.intent.counter", 1).putExtra("atws.fyi.log_id", "L1")).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        ListView list = (ListView) activity.findViewById(R.id.fyi_list_view);
        assertNotNull(list.getAdapter());
    }
}
