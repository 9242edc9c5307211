package atws.activity.portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.connection.Providers;
import atws.activity.selectcontract.ContractSearchFilter;
import atws.activity.selectcontract.QueryContractActivity;

@RunWith(RobolectricTestRunner.class)
public class PortfolioActivityTest {

    @Before
    public void startApp() {
        Providers.setAppType(BaseTwsPlatform.ApplicationType.TwsApp); // the platform, as the launcher makes it
    }

    @Test
    public void searchOpensContractSearchInPortfolioMode() {
        PortfolioActivity activity = Robolectric.buildActivity(PortfolioActivity.class).setup().get();
        activity.getTwsToolbar().getSearchView().performClick();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(QueryContractActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ContractSearchFilter.SelectTab.PORTFOLIO, next.getSerializableExtra("atws.selectcontract.local_search_mode"));
    }
}
