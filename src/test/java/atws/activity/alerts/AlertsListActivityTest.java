package atws.activity.alerts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import atws.activity.image.StartupActivity;
import atws.activity.launcher.LauncherActivity;
import atws.app.R;

@RunWith(RobolectricTestRunner.class)
public class AlertsListActivityTest {

    @Test
    public void alertsScreenBindsItsListToTheSubscription() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Robolectric.buildActivity(StartupActivity.class).setup();
        AlertsListActivity activity = Robolectric.buildActivity(AlertsListActivity.class,
                new Intent().putExtra("atws.intent.counter", 1)).setup().get();
        assertFalse(activity.isFinishing());
        ListView list = (ListView) activity.findViewById(R.id.live_orders_list);
        assertNotNull(list.getAdapter());
        assertNotNull(activity.getModel());
    }
}
