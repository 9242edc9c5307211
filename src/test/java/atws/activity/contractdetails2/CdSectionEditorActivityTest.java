package atws.activity.contractdetails2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.connection.Providers;
import atws.app.R;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.persistent.UserPersistentStorage;

@RunWith(RobolectricTestRunner.class)
public class CdSectionEditorActivityTest {

    @Before
    public void startApp() throws Exception {
        Providers.setAppType(BaseTwsPlatform.ApplicationType.TwsApp); // the platform, as the launcher makes it
        UserPersistentStorage.init("user1", RuntimeEnvironment.getApplication());
        CdSectionWrapperId.initializeSections("{}", true); // as when the column data arrives
    }

    @Test
    public void checkedSectionIsSavedOnBack() {
        CdSectionEditorActivity activity = Robolectric.buildActivity(CdSectionEditorActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_editor);
        list.performItemClick(null, 0, 0);
        activity.getTwsToolbar().getNavigationView().performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        Map<CdSectionWrapperId, Boolean> saved = UserPersistentStorage.getStore().getCdSectionsChecked();
        assertEquals(Boolean.FALSE, new ArrayList<>(saved.values()).get(0)); // the shown section tapped is left out
        assertEquals(Boolean.TRUE, new ArrayList<>(saved.values()).get(1)); // the others stay shown
    }
}
