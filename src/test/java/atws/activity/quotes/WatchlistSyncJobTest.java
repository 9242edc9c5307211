package atws.activity.quotes;

import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.WatchlistHandlers;

/** Watchlist sync: the pages that the user keeps on the server show in the quotes screen, and a page saved elsewhere is pushed to the open page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class WatchlistSyncJobTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /** The login's sync brings the user's "Tech" page (MSFT, IBM); another device adds TSLA to it, and the open page gets its row. */
    @Test
    public void serverPagesShowAndSavesArePushed() throws Exception {
        run.server.getState().features.add("PNL_INCLUDE_OPEN_POSITION"); // the user's watchlists are kept on the server
        WatchlistHandlers.store(run.server.getState(), AppRun.USER, new WatchlistHandlers.Page("1", "Tech", "272093@SMART", "8314@SMART"));
        run.login(AppRun.USER, AppRun.PASSWORD);
        run.waitFor(() -> run.current().findViewById(R.id.nav_menu_nav_view) != null, 20);
        ((NavigationView) run.current().findViewById(R.id.nav_menu_nav_view)).getMenu().performIdentifierAction(1, 0);
        QuotesActivity quotes = run.waitForScreen(QuotesActivity.class, 20);
        run.waitFor(() -> AppRun.texts(quotes.getWindow().getDecorView()).containsAll(List.of("Tech", "410.10", "165.40")), 20);
        run.agree();
        run.waitFor(() -> AppRun.find(AppRun.dialog(), "No"), 10).performClick(); // the pages came from the server: no import

        RecyclerView list = (RecyclerView) quotes.findViewById(R.id.quotes_list);
        int rows = list.getAdapter().getItemCount();
        WatchlistHandlers.store(run.server.getState(), AppRun.USER, new WatchlistHandlers.Page("1", "Tech", "272093@SMART", "8314@SMART", "76792991@SMART"));
        run.waitFor(() -> list.getAdapter().getItemCount() == rows + 1, 20); // TSLA's row
        run.waitFor(() -> AppRun.texts(list).contains("250.50"), 20); // with its price
        assertTrue(AppRun.texts(list).containsAll(List.of("410.10", "165.40")));
    }
}
