package atws.activity.partitions;

import static org.junit.Assert.assertFalse;

import android.support.design.widget.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.quotes.QuotesActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/** A user whom the server gives the partitioned portfolio (and allows it) starts on it, and the menu's Portfolio entry opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class PartitionedPortfolioJobTest {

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
    public void menuOpensThePartitionedPortfolio() {
        run.server.getState().features.add("PARTITIONED_PORTFOLIO");
        run.server.getState().features.add("ALLOWS_PARTITIONED_PORTFOLIO");
        run.login(AppRun.USER, AppRun.PASSWORD);
        run.waitForScreen(PartitionedPortfolioActivity.class, 20);
        menu(1);
        run.waitForScreen(QuotesActivity.class, 20);
        menu(2);
        assertFalse(run.waitForScreen(PartitionedPortfolioActivity.class, 20).isFinishing());
    }

    private void menu(int item) {
        ((NavigationView) run.current().findViewById(R.id.nav_menu_nav_view)).getMenu().performIdentifierAction(item, 0);
    }
}
