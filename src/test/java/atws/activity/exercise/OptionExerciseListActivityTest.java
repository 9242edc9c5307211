package atws.activity.exercise;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import atws.app.R;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.connection.Providers;
import atws.shared.persistent.UserPersistentStorage;

@RunWith(RobolectricTestRunner.class)
public class OptionExerciseListActivityTest {

    @Before
    public void startApp() {
        Providers.setAppType(BaseTwsPlatform.ApplicationType.TwsApp); // the platform, as the launcher makes it
        UserPersistentStorage.init("user1", RuntimeEnvironment.getApplication());
    }

    @Test
    public void chosenExerciseFilterIsSaved() {
        OptionExerciseListActivity activity = Robolectric.buildActivity(OptionExerciseListActivity.class, new Intent().putExtra("from_nav_menu", true)).setup().get();
        Spinner filter = (Spinner) activity.findViewById(R.id.filter_spinner);
        filter.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, UserPersistentStorage.getStore().getOptionExerciseSelectedFilterIndex());
    }
}
