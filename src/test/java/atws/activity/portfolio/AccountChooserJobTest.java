package atws.activity.portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.account.AccountActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/**
 * A user of two accounts picks the other one in the portfolio's account chooser: the portfolio and the account screen
 * show its positions and values, and the portfolio's summary header its values; the account screen's chooser switches back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class AccountChooserJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void choosingTheOtherAccountShowsItsPositionsAndValues() {
        run.login("a-jones", "pass123");
        PortfolioActivity screen = run.waitForScreen(PortfolioActivity.class, 20);
        // U7654321 holds IBM 50 at 140.00, last 165.40
        run.waitFor(() -> rows(screen).contains("IBM"), 20);
        assertEquals(List.of("50", "165.40", "8270.00", "140.00", "1270.00", "IBM"), rows(screen).subList(0, 6));

        screen.findViewById(R.id.acc_spinner).performClick();
        ((View) run.waitFor(() -> AppRun.find(AppRun.dialog(), "U7654322"), 20).getParent()).performClick();

        // U7654322 holds AAPL 5 at 185.00, last 190.25
        run.waitFor(() -> rows(screen).contains("AAPL"), 20);
        assertEquals(List.of("5", "190.25", "951.25", "185.00", "26.25", "AAPL"), rows(screen).subList(0, 6));
        assertFalse(rows(screen).contains("IBM"));
        // the summary header follows: net liquidation, cash, gross position value, unrealized P&L of U7654322
        run.waitFor(() -> AppRun.texts(screen.findViewById(R.id.account_data)).equals(List.of("3951.25 USD  3000.00 USD  951.25 USD  26.25 USD")), 20);

        // the account screen shows the chosen account's values; its own chooser goes back to U7654321
        ((NavigationView) screen.findViewById(R.id.nav_menu_nav_view)).getMenu().performIdentifierAction(7, 0); // Account
        AccountActivity account = run.waitForScreen(AccountActivity.class, 20);
        run.waitFor(() -> values(account).contains("3951.25"), 20); // 3000.00 cash + 951.25 AAPL
        run.waitFor(() -> "U7654322".equals(header(account)), 20); // the values' account over them
        account.findViewById(R.id.acc_spinner).performClick();
        ((View) run.waitFor(() -> AppRun.find(AppRun.dialog(), "U7654321"), 20).getParent()).performClick();
        run.waitFor(() -> values(account).contains("16270.00"), 20); // 8000.00 cash + 8270.00 IBM
        assertEquals(List.of("Net Liquidation Value", "16270.00", "Total Cash", "8000.00"), values(account).subList(0, 4));
        assertEquals("U7654321", header(account));
    }

    private static String header(AccountActivity screen) {
        return ((TextView) screen.findViewById(R.id.viewSwitcher).findViewById(R.id.column_1)).getText().toString();
    }

    private static List<String> values(AccountActivity screen) {
        return AppRun.texts(screen.findViewById(R.id.viewPager));
    }

    private static List<String> rows(PortfolioActivity screen) {
        return AppRun.texts(screen.findViewById(R.id.portfolio_list));
    }
}
