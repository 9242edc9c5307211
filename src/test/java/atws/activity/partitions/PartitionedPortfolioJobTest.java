package atws.activity.partitions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import android.support.design.widget.NavigationView;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.portfolio.PortfolioScrollJobTest;
import atws.activity.quotes.QuotesActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/**
 * A user whom the server gives the partitioned portfolio (and allows it) starts on it, with the account's partition
 * and its subsection headers showing their daily P&L and market value, the positions under the subsection that holds
 * them; expanding another subsection moves the positions there, and the menu's Portfolio entry opens the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class PartitionedPortfolioJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void menuOpensThePartitionedPortfolio() {
        run.server.getState().features.add("PARTITIONED_PORTFOLIO");
        run.server.getState().features.add("ALLOWS_PARTITIONED_PORTFOLIO");
        run.server.getState().addPosition("U1234567", 36285627, 10, 400.00); // VFIAX, last 452.10
        run.login(AppRun.USER, AppRun.PASSWORD);
        PartitionedPortfolioActivity screen = run.waitForScreen(PartitionedPortfolioActivity.class, 20);
        // the account's partition and its subsections a security type, each with its daily P&L from the closes 1%
        // under the lasts and its market value: FUND 10 x 4.52 and 4521.00; STK 100 x 1.90 + 20 x 4.10 - 10 x 2.50 and
        // 19025.00 + 8202.00 - 2505.00; the first subsection holds the positions
        run.waitFor(() -> rows(screen).contains("VFIAX"), 20);
        List<String> rows = rows(screen);
        int partition = rows.indexOf("U1234567");
        assertEquals(List.of("U1234567", "292.20", "29243.00", "U1234567", "Daily P&L"), rows.subList(partition, partition + 5));
        int fund = rows.indexOf("FUND");
        assertEquals(List.of("FUND", "45.20", "4521.00", "VFIAX", "10", "452.10", "4521.00", "400.00", "521.00"), rows.subList(fund, fund + 9));
        assertEquals(List.of("STK", "247.00", "24722.00"), rows.subList(rows.indexOf("STK"), rows.indexOf("STK") + 3));
        assertTrue(partition < fund && fund < rows.indexOf("STK"));

        // the STK subsection, which starts expanded, collapses on a tap and expands on the next, becoming the positions holder
        tap(screen, "STK");
        run.idle();
        tap(screen, "STK");
        // the fund goes; the list, three headers high now, is dragged down to the stocks
        run.waitFor(() -> !rows(screen).contains("VFIAX"), 20);
        PortfolioScrollJobTest.drag(screen.findViewById(R.id.portfolio_list));
        run.waitFor(() -> rows(screen).contains("MSFT"), 20);
        rows = rows(screen);
        assertEquals(List.of("MSFT", "20", "410.10", "8202.00", "380.00", "602.00", "TSLA"), rows.subList(rows.indexOf("MSFT"), rows.indexOf("MSFT") + 7));

        menu(1);
        run.waitForScreen(QuotesActivity.class, 20);
        menu(2);
        assertFalse(run.waitForScreen(PartitionedPortfolioActivity.class, 20).isFinishing());
    }

    private static List<String> rows(PartitionedPortfolioActivity screen) {
        return AppRun.texts(screen.findViewById(R.id.portfolio_list));
    }

    private static void tap(PartitionedPortfolioActivity screen, String text) {
        View row = AppRun.find(screen.findViewById(R.id.portfolio_list), text);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    private void menu(int item) {
        ((NavigationView) run.current().findViewById(R.id.nav_menu_nav_view)).getMenu().performIdentifierAction(item, 0);
    }
}
