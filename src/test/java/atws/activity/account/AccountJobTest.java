package atws.activity.account;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.NavigationView;
import android.view.View;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.portfolio.PortfolioActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/**
 * The account screen, opened from the navigation menu, shows its pages and the account's values as the server stand-in
 * works them out; its Margin tab shows the margin values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class AccountJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void showsTheAccountValues() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        PortfolioActivity portfolio = run.waitForScreen(PortfolioActivity.class, 20);
        ((NavigationView) portfolio.findViewById(R.id.nav_menu_nav_view)).getMenu().performIdentifierAction(7, 0); // Account
        AccountActivity account = run.waitForScreen(AccountActivity.class, 20);
        // cash 25000.00 + 1200 EUR at 1.0850; + AAPL 19025.00 + MSFT 8202.00 - TSLA 2505.00; P&L 4025.00 + 602.00 + 95.00
        run.waitFor(() -> AppRun.texts(account.getWindow().getDecorView()).contains("51024.00"), 20);
        List<String> texts = AppRun.texts(account.getWindow().getDecorView());
        assertEquals(List.of("Net Liquidation Value", "51024.00", "Total Cash", "26302.00", "Gross Position Value", "29732.00",
                "Unrealized P&L", "4722.00"), texts.subList(texts.indexOf("Net Liquidation Value"), texts.indexOf("Net Liquidation Value") + 8));
        // the pages' titles
        assertEquals(List.of("Balances", "Margin", "Futures", "Keys"), AppRun.texts(account.findViewById(R.id.tabLayout)));

        // the Margin tab: a quarter of the gross position value, and the net liquidation value less it
        ((View) AppRun.find(account.findViewById(R.id.tabLayout), "Margin").getParent()).performClick();
        run.waitFor(() -> AppRun.texts(account.findViewById(R.id.viewPager)).contains("7433.00"), 20);
        List<String> margin = AppRun.texts(account.findViewById(R.id.viewPager));
        assertEquals(List.of("Initial Margin", "7433.00", "Maintenance Margin", "7433.00", "Excess Liquidity", "43591.00"),
                margin.subList(margin.indexOf("Initial Margin"), margin.indexOf("Initial Margin") + 6));
    }
}
