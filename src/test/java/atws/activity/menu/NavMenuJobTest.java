package atws.activity.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.support.design.widget.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.alerts.AlertsListActivity;
import atws.activity.liveorders.OrdersTradesActivity;
import atws.activity.news.NewsAndVideoActivity;
import atws.activity.account.AccountActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.quotes.QuotesActivity;
import atws.activity.scanners.ScannersListActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/** The user opens each entry of the navigation menu in turn, and its screen shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class NavMenuJobTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    @Test
    public void eachEntryOpensItsScreen() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        run.waitForScreen(PortfolioActivity.class, 20);
        Class<?>[] screens = {QuotesActivity.class, PortfolioActivity.class, OrdersTradesActivity.class, NewsAndVideoActivity.class,
                ScannersListActivity.class, QueryContractActivity.class, AccountActivity.class, AlertsListActivity.class};
        for (int i = 0; i < screens.length; i++) {
            Activity from = run.current();
            NavigationView nav = (NavigationView) from.findViewById(R.id.nav_menu_nav_view);
            assertEquals(screens.length + 1, nav.getMenu().size());
            nav.getMenu().performIdentifierAction(nav.getMenu().getItem(i).getItemId(), 0);
            assertFalse(run.waitForScreen(screens[i].asSubclass(Activity.class), 20).isFinishing());
        }
    }
}
