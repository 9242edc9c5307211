package atws.activity.quotes;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import atws.activity.selectcontract.QueryContractActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/** The quotes screen's watchlist: a contract found by the screen's own search is added, and its row shows the stand-in's prices as they move. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class QuotesJobTest {

    @Rule
    public final AppRun run = new AppRun();

    /**
     * A text that matches nothing says so; "apple" lists AAPL, whose stock listing goes into the watchlist with its symbol and prices;
     * the search lists it as recent; its row opens its details, whose market data section shows the stand-in's fields for it;
     * a price that moves at the server moves on the row.
     */
    @Test
    public void searchedContractIsAddedWithItsPrices() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        QuotesActivity quotes = run.openFromMenu(0, QuotesActivity.class);
        run.pageItem(quotes::configItemsList, "AddInstrument");
        QueryContractActivity search = run.waitForScreen(QueryContractActivity.class, 20);
        EditText editor = (EditText) search.findViewById(R.id.EditTextContractSelect);
        editor.setText("ZZZZ"); // no match first
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        run.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("No security definition has been found"), 15);
        editor.setText("apple");
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ((View) run.waitFor(() -> AppRun.find(search.getWindow().getDecorView(), "Stock"), 15).getParent()).performClick(); // AAPL's stock row
        Activity select = run.waitFor(() -> run.current() != search ? run.current() : null, 15);
        run.waitFor(() -> AppRun.find(select.getWindow().getDecorView(), "AAPL SMART"), 15).performClick(); // its listing
        run.waitFor(() -> run.current() == quotes, 15);
        run.waitFor(() -> AppRun.texts(quotes.getWindow().getDecorView()).contains("190.25"), 15);
        List<String> texts = AppRun.texts(quotes.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("AAPL", "190.20", "190.30"))); // AAPL's symbol, last, bid and ask

        // opened again, the search lists the one that found something (not the one that found nothing) as recent
        run.pageItem(quotes::configItemsList, "AddInstrument");
        QueryContractActivity again = run.waitFor(() -> run.current() instanceof QueryContractActivity && run.current() != search
                ? (QueryContractActivity) run.current() : null, 15);
        run.waitFor(() -> AppRun.texts(again.findViewById(R.id.ListContractTypes)).equals(List.of("AAPL")), 15);
        assertTrue(AppRun.texts(again.getWindow().getDecorView()).contains("Recent instruments"));
        again.finish();
        run.waitFor(() -> run.current() == quotes, 15);
        View row = run.waitFor(() -> AppRun.find(quotes.getWindow().getDecorView(), "190.25"), 15);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick(); // AAPL's row opens its details
        Activity details = run.waitFor(() -> run.current() != quotes ? run.current() : null, 15);
        View section = run.waitFor(() -> AppRun.find(details.getWindow().getDecorView(), "Market data"), 15);
        while (!section.hasOnClickListeners()) {
            section = (View) section.getParent();
        }
        section.performClick(); // its market data section opens
        run.waitFor(() -> AppRun.texts(details.getWindow().getDecorView()).contains("188.35"), 15);
        texts = AppRun.texts(details.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("190.20", "190.30", "1.01%"))); // AAPL's bid, ask, change and close

        // back on the watchlist, AAPL's price moves at the server: its row shows the new last, bid and ask
        details.onBackPressed();
        run.waitFor(() -> run.current() == quotes, 15);
        run.server.getState().contract("265598@SMART").last = 191.00;
        run.waitFor(() -> AppRun.texts(quotes.getWindow().getDecorView()).containsAll(Arrays.asList("191.00", "190.95", "191.05")), 15);
    }
}
