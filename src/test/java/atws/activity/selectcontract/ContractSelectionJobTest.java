package atws.activity.selectcontract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.combo.OptionChainActivity;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.quotes.QuotesActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/**
 * Contracts picked from the search: a stock's options open its chain, an index's future goes through the selection screen
 * into the watchlist (its row opens its details), and a stock found by the menu's search opens its details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class ContractSelectionJobTest {

    @Rule
    public final AppRun run = new AppRun();

    /** The search screen's result row of the sec type (label) for the text opens the next screen. */
    private Activity search(String text, String label) {
        QueryContractActivity search = run.waitFor(() -> run.current() instanceof QueryContractActivity ? (QueryContractActivity) run.current() : null, 20);
        EditText editor = (EditText) search.findViewById(R.id.EditTextContractSelect);
        editor.setText(text);
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ((View) run.waitFor(() -> AppRun.find(search.getWindow().getDecorView(), label), 15).getParent()).performClick();
        return run.waitFor(() -> run.current() != search ? run.current() : null, 15);
    }

    /**
     * AAPL's options open AAPL's chain (strike 185's call at its value in the money plus time value); the ES index's
     * futures open the selection screen, whose June listing goes into the watchlist at its price (the index's 5000
     * plus 0.6%) with its bid and ask, and its row opens its details; IBM picked from the menu's search shows its details with its last and chart.
     */
    @Test
    public void contractsArePickedThroughTheScreens() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        QuotesActivity quotes = run.openFromMenu(0, QuotesActivity.class);
        run.pageItem(quotes::configItemsList, "AddInstrument");
        Activity chain = search("AAPL", "Options");
        assertTrue(chain instanceof OptionChainActivity);
        run.waitFor(() -> AppRun.texts(chain.getWindow().getDecorView()).containsAll(List.of("185", "7.15")), 20);
        chain.finish(); // back to the search

        Activity select = search("ES", "Futures");
        run.waitFor(() -> AppRun.find(select.getWindow().getDecorView(), "ES 202706 CME"), 15).performClick();
        run.waitFor(() -> run.current() == quotes, 15);
        run.waitFor(() -> AppRun.texts(quotes.getWindow().getDecorView()).containsAll(List.of("5030.00", "5029.95", "5030.05")), 15);
        View row = AppRun.find(quotes.getWindow().getDecorView(), "5030.00"); // the future's row opens its details
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        ContractDetailsActivity2 future = run.waitForScreen(ContractDetailsActivity2.class, 20);
        run.waitFor(() -> "5030.00".equals(String.valueOf(((TextView) future.findViewById(R.id.priceS)).getText())), 15);
        assertEquals("ES 202706", String.valueOf(((TextView) future.findViewById(R.id.descriptionS)).getText()).trim()); // its symbol and expiry, once each
        future.onBackPressed();
        run.waitFor(() -> run.current() == quotes, 15);

        // the menu's Search: the stock picked opens its details (a record with no market data yet) at its price and chart
        NavigationView nav = (NavigationView) quotes.findViewById(R.id.nav_menu_nav_view);
        nav.getMenu().performIdentifierAction(nav.getMenu().getItem(5).getItemId(), 0);
        Activity stock = search("IBM", "Stock");
        run.waitFor(() -> AppRun.find(stock.getWindow().getDecorView(), "IBM SMART"), 15).performClick();
        ContractDetailsActivity2 details = run.waitForScreen(ContractDetailsActivity2.class, 20);
        run.waitFor(() -> "165.40".equals(String.valueOf(((TextView) details.findViewById(R.id.priceS)).getText())), 15);
        run.waitFor(() -> AppRun.texts(details.getWindow().getDecorView()).containsAll(List.of("5 Minutes", "1 Day")), 15);
    }
}
