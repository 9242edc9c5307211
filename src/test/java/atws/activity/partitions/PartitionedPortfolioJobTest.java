package atws.activity.partitions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import android.support.design.widget.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.quotes.QuotesActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/**
 * A user whom the server gives the partitioned portfolio (and allows it) starts on it, with the positions under the
 * account's partition, and the menu's Portfolio entry opens it.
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
        run.login(AppRun.USER, AppRun.PASSWORD);
        PartitionedPortfolioActivity screen = run.waitForScreen(PartitionedPortfolioActivity.class, 20);
        // the account's partition (market value 19025.00 + 8202.00 - 2505.00) holds the positions: AAPL 100 at 190.25
        run.waitFor(() -> rows(screen).contains("AAPL"), 20);
        List<String> rows = rows(screen);
        int partition = rows.indexOf("U1234567");
        assertEquals("24722.00", rows.get(partition + 1));
        assertEquals(List.of("AAPL", "100", "190.25", "19025.00", "150.00", "4025.00"), rows.subList(rows.indexOf("AAPL"), rows.indexOf("AAPL") + 6));
        assertTrue(partition >= 0 && partition < rows.indexOf("AAPL"));
        menu(1);
        run.waitForScreen(QuotesActivity.class, 20);
        menu(2);
        assertFalse(run.waitForScreen(PartitionedPortfolioActivity.class, 20).isFinishing());
    }

    private static List<String> rows(PartitionedPortfolioActivity screen) {
        return AppRun.texts(screen.findViewById(R.id.portfolio_list));
    }

    private void menu(int item) {
        ((NavigationView) run.current().findViewById(R.id.nav_menu_nav_view)).getMenu().performIdentifierAction(item, 0);
    }
}
