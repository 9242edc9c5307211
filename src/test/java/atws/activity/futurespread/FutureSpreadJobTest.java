package atws.activity.futurespread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.booktrader.BookTraderJobTest;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.quotes.QuotesActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.shared.activity.watchlist.QuotesPageManager;
import data.quote.Quote;
import standin.State;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class FutureSpreadJobTest {

    @Rule
    public final AppRun run = new AppRun();

    /**
     * ES's future of this month (added to the server's futures with one two months later) shows its details' futures
     * button in its expiry month; the button opens the calendar spreads of ES's futures: a front month row each, with
     * the later futures as its back months; a back month's spread, tapped, opens its quote (the BAG priced from its legs),
     * its price panel headed by its description, its legs section listing its two legs.
     */
    @Test
    public void futureSpreadsShowForAFutureInItsExpiryMonth() {
        LocalDate now = LocalDate.now();
        State.Contract front = run.server.getState().addDerivative(11004968, "FUT", now.format(DateTimeFormatter.ofPattern("yyyyMM")) + "15", null, 0);
        State.Contract later = run.server.getState().addDerivative(11004968, "FUT", now.plusMonths(2).format(DateTimeFormatter.ofPattern("yyyyMM")) + "15", null, 0);
        run.login(AppRun.USER, AppRun.PASSWORD);
        // the quotes page renamed "Energy" (ES's future is added to it on the way to its details)
        QuotesActivity quotes = run.openFromMenu(0, QuotesActivity.class);
        run.agree();
        run.pageItem(quotes::configItemsList, "EditWatchlistName");
        ((EditText) run.waitFor(() -> AppRun.dialog() != null ? (View) AppRun.dialog().findViewById(R.id.entry_edit) : null, 15)).setText("Energy");
        AppRun.find(AppRun.dialog(), "OK").performClick();
        BookTraderJobTest.openDetails(run, "ES", "Futures", "ES " + front.description + " CME", String.format(Locale.US, "%.2f", front.last));
        ContractDetailsActivity2 details = run.waitForScreen(ContractDetailsActivity2.class, 20);
        run.waitFor(() -> details.findViewById(R.id.futures_button).getVisibility() == View.VISIBLE, 15);
        details.findViewById(R.id.futures_button).performClick();
        FutureSpreadActivity spreads = run.waitForScreen(FutureSpreadActivity.class, 20);
        View list = spreads.findViewById(R.id.my_recycler_view);
        List<String> shown = run.waitFor(() -> AppRun.texts(list).size() > 17 ? AppRun.texts(list) : null, 20);
        // this month's front row, the spread to the later future among its back months
        String month = now.getMonth().getDisplayName(TextStyle.SHORT, Locale.getDefault()).toUpperCase();
        int frontRow = Collections.indexOfSubList(shown, List.of(month, "15", String.valueOf(now.getYear())));
        assertTrue(shown.toString(), frontRow >= 0 && shown.subList(frontRow, shown.size()).contains("ES " + front.description + " - " + later.description));
        // the back month lists the spread (its legs left and right); the sheet's details side opens its quote, priced
        // by the server from its legs
        View back = AppRun.find(list, "ES " + front.description + " - " + later.description);
        while (!back.hasOnClickListeners()) {
            back = (View) back.getParent();
        }
        back.performClick();
        View spread = run.waitFor(() -> AppRun.find(list, "USD " + later.description), 15);
        while (!spread.hasOnClickListeners()) {
            spread = (View) spread.getParent();
        }
        spread.performClick();
        View sheet = run.waitFor(AppRun::dialog, 15);
        assertTrue(AppRun.texts(sheet).toString(), AppRun.texts(sheet).get(0).matches(".* USD - .* USD")); // its two dates and currencies
        // its Add to watch list adds the spread to the page ticked, "Energy", which keeps ES's future
        sheet.findViewById(R.id.right_side_container).performClick();
        View energy = run.waitFor(() -> AppRun.find(AppRun.dialog(), "Energy"), 15);
        ((ListView) energy.getParent()).performItemClick(energy, ((ListView) energy.getParent()).getPositionForView(energy), 0);
        AppRun.find(AppRun.dialog(), "Add").performClick();
        List<Quote> rows = run.waitFor(() -> QuotesPageManager.getSettings().getQuotePages().stream().filter(page -> "Energy".equals(page.getSymbol())
                && page.getInstruments().size() > 1).findFirst().map(page -> page.getInstruments()).orElse(null), 20);
        assertEquals(List.of(front.conid + "@CME", front.conid + "/" + later.conid), rows.stream().map(Quote::getKey).collect(Collectors.toList()));
        // the sheet closed with its selection: the spread, selected again, opens its sheet, whose details side opens its quote
        clickable(run.waitFor(() -> AppRun.find(list, "ES " + front.description + " - " + later.description), 15)).performClick();
        clickable(run.waitFor(() -> AppRun.find(list, "USD " + later.description), 15)).performClick();
        run.waitFor(() -> AppRun.dialog() != null ? (View) AppRun.dialog().findViewById(R.id.left_side_container) : null, 15).performClick();
        ContractDetailsActivity2 quote = run.waitFor(() -> run.current() != details && run.current() instanceof ContractDetailsActivity2 ? (ContractDetailsActivity2) run.current() : null, 20);
        String spreadPrice = String.format(Locale.US, "%.2f", front.last - later.last);
        run.waitFor(() -> AppRun.texts(quote.getWindow().getDecorView()).contains(spreadPrice), 20);
        assertEquals("ES " + front.description + " - " + later.description, String.valueOf(((TextView) quote.findViewById(R.id.descriptionS)).getText()).trim()); // its description
        // its legs section, opened, shows the front bought and the later future sold
        View title = AppRun.find(quote.getWindow().getDecorView(), "Legs");
        while (!title.hasOnClickListeners()) {
            title = (View) title.getParent();
        }
        title.performClick();
        run.waitFor(() -> Collections.indexOfSubList(AppRun.texts(quote.getWindow().getDecorView()),
                List.of("Buy", "1", "ES", front.expiry.substring(0, 6), "Sell", "1", "ES", later.expiry.substring(0, 6))) >= 0, 20);
    }

    private static View clickable(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }
}
