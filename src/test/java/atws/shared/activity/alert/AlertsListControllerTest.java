package atws.shared.activity.alert;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import atws.activity.alerts.AlertEditActivity;
import atws.activity.alerts.AlertsListActivity;
import atws.activity.launcher.LauncherActivity;
import atws.app.R;

@RunWith(RobolectricTestRunner.class)
public class AlertsListControllerTest {

    @Test
    public void addButtonOpensTheAlertEditor() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        AlertsListActivity activity = Robolectric.buildActivity(AlertsListActivity.class,
                new Intent().putExtra("atws.intent.counter", 1)).setup().get();
        activity.findViewById(R.id.addFAB).performClick();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(AlertEditActivity.class.getName(), next.getComponent().getClassName());
    }
}
