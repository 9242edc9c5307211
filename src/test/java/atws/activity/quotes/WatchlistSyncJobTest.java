package atws.activity.quotes;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import java.util.List;

import org.junit.Rule;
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
 * to the open page, and a list (or a scanner) added from the watchlist library becomes a page with the server's rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class WatchlistSyncJobTest {

    @Rule
    public final AppRun run = new AppRun();

    /**
     * The login's sync brings the user's "Tech" page (MSFT, IBM); another device adds TSLA to it, and the open page gets
     * its row; the library's "Top picks" list (AAPL, ES), added on the library's page, shows as a page with their prices,
     * and its scanner of the highest priced US stocks as a page of those stocks in that order.
     */
    @Test
    public void serverPagesShowAndSavesArePushed() throws Exception {
        run.server.getState().features.add("BROWSE_LISTS");
        run.server.getState().features.add("REQUEST_ACCOUNT_SUMMARY"); // the library adds scanners too
        QuotesActivity quotes = QuotesEditJobTest.openServerPage(run, new WatchlistHandlers.Page("1", "Tech", "272093@SMART", "8314@SMART"), "Tech", "410.10", "165.40");

        RecyclerView list = (RecyclerView) quotes.findViewById(R.id.quotes_list);
        int rows = list.getAdapter().getItemCount();
        WatchlistHandlers.store(run.server.getState(), AppRun.USER, new WatchlistHandlers.Page("1", "Tech", "272093@SMART", "8314@SMART", "76792991@SMART"));
        run.waitFor(() -> list.getAdapter().getItemCount() == rows + 1, 20); // TSLA's row
        run.waitFor(() -> AppRun.texts(list).contains("250.50"), 20); // with its price
        assertTrue(AppRun.texts(list).containsAll(List.of("410.10", "165.40")));

        // the library's page: its script adds the list that the user picked
        ShadowWebView page = openLibrary(quotes);
        ((WebDrivenWebAppProcessor) page.getJavascriptInterface("native"))
                .sendToNativeApp("{\"action\":\"add_watchlist\",\"data\":{\"watchlist\":{\"id\":\"901\"},\"requestID\":\"1\"}}");
        run.waitFor(() -> page.getLastEvaluatedJavascript().contains("SUCCESS"), 20);
        run.current().onBackPressed();
        run.waitFor(() -> run.current() == quotes && AppRun.texts(quotes.getWindow().getDecorView()).containsAll(List.of("Top picks", "190.25", "5000.00")), 20);

        ShadowWebView scannerPage = openLibrary(quotes);
        ((WebDrivenWebAppProcessor) scannerPage.getJavascriptInterface("native"))
                .sendToNativeApp("{\"action\":\"add_scanner\",\"data\":{\"scanner\":{\"id\":\"951\"},\"requestID\":\"2\"}}");
        run.waitFor(() -> scannerPage.getLastEvaluatedJavascript().contains("SUCCESS"), 20);
        run.current().onBackPressed();
        List<String> ranked = List.of("410.10", "250.50", "190.25", "165.40"); // the scanner's page: US stocks, highest price first
        run.waitFor(() -> run.current() == quotes && AppRun.texts(quotes.getWindow().getDecorView()).contains("Priciest US stocks")
                && AppRun.texts(quotes.getWindow().getDecorView()).stream().filter(ranked::contains).toList().equals(ranked), 20);
    }

    /** Opens the watchlist library from the quotes screen's page settings; the device's part loads its page. */
    private ShadowWebView openLibrary(QuotesActivity quotes) throws Exception {
        run.pageItem(quotes::configItemsList, "BrowseLists");
        return run.loadWebApp(run.waitForScreen(WatchlistLibraryWebAppActivity.class, 20), "watchlist");
    }
}
