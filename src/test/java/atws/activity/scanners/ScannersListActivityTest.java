package atws.activity.scanners;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.connection.Providers;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.persistent.UserPersistentStorage;

@RunWith(RobolectricTestRunner.class)
public class ScannersListActivityTest {

    @Before
    public void startApp() {
        Providers.setAppType(BaseTwsPlatform.ApplicationType.TwsApp); // the platform, as the launcher makes it
        UserPersistentStorage.init("user1", RuntimeEnvironment.getApplication());
    }

    @Test
    public void manageScannersOpensTheEditor() {
        ScannersListActivity activity = Robolectric.buildActivity(ScannersListActivity.class, new Intent().putExtra("from_nav_menu", true)).setup().get();
        for (PageConfigItem<?> item : activity.configItemsList()) {
            if ("ManageScanner".equals(item.getKey())) {
                item.getAction().run();
            }
        }
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ScannerListEditActivity.class.getName(), next.getComponent().getClassName());
    }
}
