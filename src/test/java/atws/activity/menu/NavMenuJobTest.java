package atws.activity.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.design.widget.NavigationView;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.alerts.AlertsListActivity;
import atws.activity.calendar.CalendarActivity;
import atws.activity.config.ConfigurationActivity;
import atws.activity.ibbot.IBBotActivity;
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

/** The user opens each entry of the navigation menu in turn, and its screen shows as a menu root; the calendar and the bot show the stand-in's web apps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class NavMenuJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void eachEntryOpensItsScreen() throws Exception {
        run.server.getState().features.add("CALENDAR_ALLOWED");
        run.server.getState().features.add("IB_BOT_ALLOWED");
        run.login(AppRun.USER, AppRun.PASSWORD);
        run.waitForScreen(PortfolioActivity.class, 20);
        Class<?>[] screens = {QuotesActivity.class, PortfolioActivity.class, OrdersTradesActivity.class, NewsAndVideoActivity.class,
                ScannersListActivity.class, QueryContractActivity.class, AccountActivity.class, AlertsListActivity.class,
                CalendarActivity.class, IBBotActivity.class, ConfigurationActivity.class};
        for (int i = 0; i < screens.length; i++) {
            Activity from = run.current();
            NavigationView nav = (NavigationView) from.findViewById(R.id.nav_menu_nav_view);
            assertEquals(screens.length + 1, nav.getMenu().size());
            nav.getMenu().performIdentifierAction(nav.getMenu().getItem(i).getItemId(), 0);
            Activity screen = run.waitForScreen(screens[i].asSubclass(Activity.class), 20);
            assertFalse(screen.isFinishing());
            if (screen instanceof AccountActivity) {
                // opened from the menu, a screen is a menu root: the account's title bar holds the notifications button
                assertNotNull(screen.findViewById(R.id.fyi_icon));
            }
            if (screen instanceof CalendarActivity || screen instanceof IBBotActivity) {
                // the calendar's and the bot's web apps: the pages that the stand-in hands over, with no web view fallback shown
                run.loadWebApp(screen, screen instanceof CalendarActivity ? "calendar" : "index");
                assertFalse(AppRun.texts(screen.getWindow().getDecorView()).contains("Install"));
            }
        }
    }
}
