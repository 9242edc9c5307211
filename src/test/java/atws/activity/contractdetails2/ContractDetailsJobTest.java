package atws.activity.contractdetails2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import atws.activity.booktrader.BookTraderJobTest;
import atws.activity.tipranks.TipRanksActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.RatingsHandlers;

/** A contract's details, opened from its watchlist row: its price panel and snapshot show the stand-in's data for it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class ContractDetailsJobTest {

    @Rule
    public final AppRun run = new AppRun();

    /**
     * AAPL, found by the quotes screen's search and added, opens from its row; its details' price panel shows its last,
     * bid, ask, change and change in percent under its symbol and description; AAPL's market data being primary (snapshots on request), the panel's snapshot opens a snapshot with
     * AAPL's last; a tap in the section editor leaves the market data section out. The analyst ratings section offers
     * both of AAPL's ratings (summary and sentiment), and its analyst ratings open their page for AAPL with the token given.
     */
    @Test
    public void pickedContractShowsItsDetails() throws Exception {
        run.server.getState().features.add("PING_CONFIG"); // the server tells the market data's kind
        run.server.getState().features.add("WEB_APP_SECTIONS_ALLOWED"); // the details offer the analyst ratings section
        String ratingsSite = RatingsHandlers.start(run.server.getState()); // the ratings service that the server's links name
        run.login(AppRun.USER, AppRun.PASSWORD);
        BookTraderJobTest.openDetails(run, "apple");
        ContractDetailsActivity2 details = run.waitForScreen(ContractDetailsActivity2.class, 20);
        run.waitFor(() -> "190.25".equals(String.valueOf(((TextView) details.findViewById(R.id.priceS)).getText())), 15);
        run.waitFor(() -> "190.20 190.30".equals(((TextView) details.findViewById(R.id.bidPriceS)).getText() + " "
                + ((TextView) details.findViewById(R.id.askPriceS)).getText()), 15);
        run.waitFor(() -> "1.90 +1.01%".equals(((TextView) details.findViewById(R.id.changeS)).getText() + " "
                + ((TextView) details.findViewById(R.id.changePercentS)).getText()), 15); // its change from the close 188.35
        assertEquals("AAPL APPLE INC", String.valueOf(((TextView) details.findViewById(R.id.descriptionS)).getText())); // its symbol and description
        View label = details.findViewById(R.id.snapshotLabelS);
        run.waitFor(() -> label.getVisibility() == View.VISIBLE, 15);
        label.performClick(); // the price panel's snapshot
        run.waitFor(() -> AppRun.dialog() != null && AppRun.texts(AppRun.dialog()).contains("190.25"), 15);
        AppRun.find(AppRun.dialog(), "Close").performClick();

        // the page's "Customize page" opens the section editor; a tap on "Market data" leaves that section out
        run.pageItem(details::configItemsList, "Sections");
        CdSectionEditorActivity sections = run.waitForScreen(CdSectionEditorActivity.class, 15);
        ListView list = (ListView) sections.findViewById(R.id.list_editor);
        View market = run.waitFor(() -> AppRun.find(list, "Market data"), 15);
        while (market.getParent() != list) {
            market = (View) market.getParent();
        }
        list.performItemClick(market, list.getPositionForView(market), 0);
        sections.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // back saves
        run.waitFor(() -> run.current() == details, 15);
        run.waitFor(() -> AppRun.find(details.getWindow().getDecorView(), "Market data") == null, 15);
        assertNotNull(AppRun.find(details.getWindow().getDecorView(), "190.25"));

        View title = run.waitFor(() -> AppRun.find(details.getWindow().getDecorView(), "Analyst ratings"), 15);
        ((View) title.getParent()).performClick(); // the section's title bar opens the section
        View ratings = details.findViewById(R.id.tipranks_analyst_ratings);
        run.waitFor(() -> ratings.isShown() && details.findViewById(R.id.tipranks_sentiment_news).isShown(), 15);
        ratings.performClick();
        WebView page = (WebView) run.waitForScreen(TipRanksActivity.class, 15).findViewById(R.id.tws_web_view);
        String url = run.waitFor(() -> Shadows.shadowOf(page).getLastLoadedUrl(), 15);
        assertTrue(url, url.startsWith(ratingsSite + "coverage?ticker=AAPL&token=" + run.server.getState().ratingTokens.get(0)));
    }
}
