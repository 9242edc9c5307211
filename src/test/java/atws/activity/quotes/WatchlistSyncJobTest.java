package atws.activity.quotes;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import atws.activity.ccpcloud.WatchlistLibraryWebAppActivity;
import atws.activity.webdrv.WebDrivenWebAppProcessor;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.WatchlistHandlers;

/**
 * Watchlist sync: the pages that the user keeps on the server show in the quotes screen, a page saved elsewhere is pushed
 * to the open page, and a list added from the watchlist library becomes a page with the server's rows.
 */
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

    /**
     * The login's sync brings the user's "Tech" page (MSFT, IBM); another device adds TSLA to it, and the open page gets
     * its row; the library's "Top picks" list (AAPL, ES), added on the library's page, shows as a page with their prices.
     */
    @Test
    public void serverPagesShowAndSavesArePushed() throws Exception {
        run.server.getState().features.add("BROWSE_LISTS");
        QuotesActivity quotes = QuotesEditJobTest.openServerPage(run, new WatchlistHandlers.Page("1", "Tech", "272093@SMART", "8314@SMART"), "Tech", "410.10", "165.40");

        RecyclerView list = (RecyclerView) quotes.findViewById(R.id.quotes_list);
        int rows = list.getAdapter().getItemCount();
        WatchlistHandlers.store(run.server.getState(), AppRun.USER, new WatchlistHandlers.Page("1", "Tech", "272093@SMART", "8314@SMART", "76792991@SMART"));
        run.waitFor(() -> list.getAdapter().getItemCount() == rows + 1, 20); // TSLA's row
        run.waitFor(() -> AppRun.texts(list).contains("250.50"), 20); // with its price
        assertTrue(AppRun.texts(list).containsAll(List.of("410.10", "165.40")));

        run.pageItem(quotes::configItemsList, "BrowseLists");
        WatchlistLibraryWebAppActivity<?> library = run.waitForScreen(WatchlistLibraryWebAppActivity.class, 20);
        ShadowWebView page = run.loadWebApp(library, "watchlist");
        // the page's script adds the list that the user picked
        ((WebDrivenWebAppProcessor) page.getJavascriptInterface("native"))
                .sendToNativeApp("{\"action\":\"add_watchlist\",\"data\":{\"watchlist\":{\"id\":\"901\"},\"requestID\":\"1\"}}");
        run.waitFor(() -> page.getLastEvaluatedJavascript().contains("SUCCESS"), 20);
        library.onBackPressed();
        run.waitFor(() -> run.current() == quotes && AppRun.texts(quotes.getWindow().getDecorView()).containsAll(List.of("Top picks", "190.25", "5000.00")), 20);
    }
}
