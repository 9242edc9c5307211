package atws.activity.combo.chainsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.connection.Providers;
import atws.shared.persistent.UserPersistentStorage;

@RunWith(RobolectricTestRunner.class)
public class ChainSettingsActivityTest {

    @Before
    public void startApp() {
        Providers.setAppType(BaseTwsPlatform.ApplicationType.TwsApp); // the platform, as the launcher makes it
        UserPersistentStorage.init("user1", RuntimeEnvironment.getApplication());
    }

    @Test
    public void backSavesTheChainSettings() {
        Intent start = new Intent().putExtra("conidex", "8314@SMART").putExtra("default_section", (String) null);
        ActivityController<ChainSettingsActivity> controller = Robolectric.buildActivity(ChainSettingsActivity.class, start).setup();
        ChainSettingsActivity activity = controller.get();
        activity.getTwsToolbar().getNavigationView().performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        controller.pause();
        assertTrue(UserPersistentStorage.getStore().getChainData().containsKey("STRIKES"));
    }
}
