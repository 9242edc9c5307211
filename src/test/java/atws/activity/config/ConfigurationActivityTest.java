package atws.activity.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.image.StartupActivity;
import atws.activity.launcher.LauncherActivity;
import atws.shared.persistent.ApplicationSettings;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {

    @Test
    public void tappingACheckboxSavesTheSetting() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Robolectric.buildActivity(StartupActivity.class).setup();
        ConfigurationActivity activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        assertTrue(ApplicationSettings.instance.isBeepForTrade());

        RecyclerView list = (RecyclerView) activity.findViewById(android.R.id.list);
        PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) list.getAdapter();
        int position = 0;
        while (!"BEEP_FORTRADE".equals(adapter.getItem(position).getKey())) {
            position++;
        }
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();

        assertFalse(ApplicationSettings.instance.isBeepForTrade());
    }
}
