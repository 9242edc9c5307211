package atws.activity.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.quotes.edit.QuoteTabEditActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.connection.Providers;
import atws.shared.persistent.UserPersistentStorage;

@RunWith(RobolectricTestRunner.class)
public class QuotesActivityTest {

    @Before
    public void startApp() {
        Providers.setAppType(BaseTwsPlatform.ApplicationType.TwsApp); // the platform, as the launcher makes it
        UserPersistentStorage.init("user1", RuntimeEnvironment.getApplication());
    }

    private static void run(QuotesActivity activity, String key) {
        for (Object item : activity.configItemsList()) {
            if (key.equals(((PageConfigItem<?>) item).getKey())) {
                ((PageConfigItem<?>) item).getAction().run();
            }
        }
    }

    @Test
    public void watchlistMenuOpensInstrumentSearchAndTabEditor() {
        QuotesActivity activity = Robolectric.buildActivity(QuotesActivity.class, new Intent().putExtra("from_nav_menu", true)).setup().get();
        ShadowLooper.idleMainLooper();

        run(activity, "AddInstrument");
        Intent search = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(QueryContractActivity.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getBooleanExtra("atws.form.selectcontract.returnToParent", false));

        run(activity, "ManageTabs");
        Intent tabs = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(QuoteTabEditActivity.class.getName(), tabs.getComponent().getClassName());
        assertEquals(1, tabs.getStringArrayExtra("atws.form.quotes.quotesPageContent").length);
    }
}
