package atws.activity.contractdetails2;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.quotes.QuotesActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.WatchlistHandlers;

/** A combo kept on the user's watchlist opens its details from its row: the legs section shows the server's legs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class ComboDetailsJobTest {

    @Rule
    public final AppRun run = new AppRun();

    /** The spread of one AAPL bought and one MSFT sold: its row's last (190.25 - 410.10); its change %; its opened legs section, a row a leg. */
    @Test
    public void comboRowShowsItsLegs() throws Exception {
        run.server.getState().features.add("PNL_INCLUDE_OPEN_POSITION"); // the user's watchlists are kept on the server
        WatchlistHandlers.store(run.server.getState(), AppRun.USER, new WatchlistHandlers.Page("1", "Spreads", "28812380;;;265598/1,272093/-1@SMART"));
        run.login(AppRun.USER, AppRun.PASSWORD);
        run.waitFor(() -> run.current().findViewById(R.id.nav_menu_nav_view) != null, 20);
        ((NavigationView) run.current().findViewById(R.id.nav_menu_nav_view)).getMenu().performIdentifierAction(1, 0);
        QuotesActivity quotes = run.waitForScreen(QuotesActivity.class, 20);
        View row = run.waitFor(() -> AppRun.find(quotes.getWindow().getDecorView(), "-219.85"), 20);
        run.agree();
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        ContractDetailsActivity2 details = run.waitForScreen(ContractDetailsActivity2.class, 20);
        run.waitFor(() -> AppRun.texts(details.getWindow().getDecorView()).contains("-1.01%"), 20); // its change -2.20 of the close's size, 217.65
        View title = run.waitFor(() -> AppRun.find(details.getWindow().getDecorView(), "Legs"), 20); // the legs section's title
        while (!title.hasOnClickListeners()) {
            title = (View) title.getParent();
        }
        title.performClick(); // the section opens
        run.waitFor(() -> Collections.indexOfSubList(AppRun.texts(details.getWindow().getDecorView()), List.of("Buy", "1", "AAPL", "Sell", "1", "MSFT")) >= 0, 20);
        assertEquals("Buy 1 AAPL, Sell 1 MSFT AAPL-MSFT", String.valueOf(((TextView) details.findViewById(R.id.descriptionS)).getText()).trim()); // its title
    }
}
