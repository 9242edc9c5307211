package atws.activity.booktrader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.quotes.QuotesActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.State;

/**
 * The user opens the book trader of AAPL from its details and sees the server's depth around the last price; a tap on a
 * bid opens the book trader's buy order at that row's price, and the price picked there goes to the server as a limit order.
 * The working order then shows on its row of the ladder; a tap on another row's bid moves it there. In the Complex tab a
 * sell goes with the orders attached to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class BookTraderJobTest {

    @Rule
    public final AppRun run = new AppRun();

    /** From the quotes screen of the menu: the contract that the text finds goes into the watchlist, and its row opens its details. */
    public static Activity openDetails(AppRun run, String text) {
        return openDetails(run, text, "Stock", "AAPL SMART", "190.25");
    }

    /** The same for the contract picked (its listing's text) in the typed text's section, whose row shows the price. */
    public static Activity openDetails(AppRun run, String text, String section, String pick, String price) {
        QuotesActivity quotes = run.openFromMenu(0, QuotesActivity.class);
        run.pageItem(quotes::configItemsList, "AddInstrument");
        QueryContractActivity search = run.waitForScreen(QueryContractActivity.class, 30);
        EditText editor = (EditText) search.findViewById(R.id.EditTextContractSelect);
        editor.setText(text);
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ((View) run.waitFor(() -> AppRun.find(search.getWindow().getDecorView(), section), 30).getParent()).performClick();
        Activity select = run.waitFor(() -> run.current() != search ? run.current() : null, 30);
        run.waitFor(() -> AppRun.find(select.getWindow().getDecorView(), pick), 30).performClick();
        View row = run.waitFor(() -> run.current() == quotes ? AppRun.find(quotes.getWindow().getDecorView(), price) : null, 30);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        return run.waitFor(() -> run.current() != quotes ? run.current() : null, 30);
    }

    @Test
    public void ladderShowsTheDepthAndPlacesAnOrderAtThePickedPrice() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        Activity details = openDetails(run, "apple");
        // the details' book trader button shows for AAPL's real-time data
        run.waitFor(() -> details.findViewById(R.id.btn_book_trader).getVisibility() == View.VISIBLE, 15);
        details.findViewById(R.id.btn_book_trader).performClick();
        BookTraderActivity ladder = run.waitForScreen(BookTraderActivity.class, 20);
        View rows = ladder.findViewById(R.id.row_container);
        run.waitFor(() -> AppRun.texts(rows).contains("190.25") ? rows : null, 20);
        // 21 rows a tick apart around AAPL's last price 190.25: ask sizes above it, bid sizes from it down
        List<String> texts = AppRun.texts(rows);
        assertEquals(42, texts.size());
        assertEquals(List.of("1100", "190.35"), texts.subList(0, 2));
        assertEquals(List.of("200", "190.26", "100", "190.25", "200", "190.24"), texts.subList(18, 24));
        // a tap on the bid side of the 190.20 row opens the book trader's buy order with prices around 190.20
        ((ViewGroup) rows).getChildAt(15).findViewById(R.id.text_bid).performClick();
        BookTraderOrderEntryActivity entry = run.waitForScreen(BookTraderOrderEntryActivity.class, 20);
        List<String> shown = AppRun.texts(entry.getWindow().getDecorView());
        assertEquals(List.of("Buy Order", "190.25", "190.15", "Buy Limit", "Buy Stop"), List.of(shown.get(0), shown.get(shown.indexOf("190.25")),
                shown.get(shown.indexOf("190.25") + 10), shown.get(shown.size() - 2), shown.get(shown.size() - 1)));
        // the user picks 190.19 and buys at that limit (answering the paper account's warning): the order works on the server
        AppRun.find(entry.getWindow().getDecorView(), "190.19").performClick();
        entry.findViewById(R.id.button_trade_limit).performClick();
        run.waitFor(() -> AppRun.dialog() != null ? (View) AppRun.dialog().findViewById(R.id.btn_ok) : null, 10).performClick();
        run.waitFor(() -> run.current() == ladder, 20);
        State.Order order = run.server.getState().orders.values().iterator().next();
        assertEquals("LIMIT 190.19 100.0", order.type + " " + order.limit + " " + order.quantity);
        // the working order sits on the bid side of its 190.19 row (its type label shifts the size): a tap on it opens the contract's orders
        View orderCell = ((ViewGroup) rows).getChildAt(16).findViewById(R.id.text_bid);
        run.waitFor(() -> orderCell.getPaddingLeft() > 0, 20);
        orderCell.performClick();
        Activity orders = run.waitFor(() -> run.current() != ladder ? run.current() : null, 20);
        run.waitFor(() -> AppRun.texts(orders.getWindow().getDecorView()).containsAll(List.of("AAPL", "B", "100", "Submitted")), 20);
        orders.finish();
        // a tap on the bid side of another row offers to move the order there: it then works at 190.22
        run.waitFor(() -> run.current() == ladder, 20);
        ((ViewGroup) rows).getChildAt(13).findViewById(R.id.text_bid).performClick();
        BookTraderModifyOrderActivity modify = run.waitForScreen(BookTraderModifyOrderActivity.class, 20);
        assertEquals("Modify the Buy order price to From 190.19 To 190.22 ?", ((TextView) modify.findViewById(R.id.booktrader_modify_description)).getText().toString());
        modify.findViewById(R.id.modify_order_button).performClick();
        run.waitFor(() -> Double.valueOf(190.22).equals(order.limit), 20);
        run.waitFor(() -> ((ViewGroup) rows).getChildAt(13).findViewById(R.id.text_bid).getPaddingLeft() > 0 && orderCell.getPaddingLeft() == 0, 20);
        // in the Complex tab a sell at 190.32 with a bracket: the server keeps a buy limit the target offset (1) below it and a
        // buy stop the stop offset (1) above it, both attached to it; the sell works on its row
        ((ViewGroup) rows).getChildAt(5).findViewById(R.id.text_ask).performClick();
        BookTraderOrderEntryActivity complex = run.waitForScreen(BookTraderOrderEntryActivity.class, 20);
        ((TabLayout) complex.findViewById(R.id.tabs)).getTabAt(1).select();
        AppRun.find(complex.getWindow().getDecorView(), "190.32").performClick();
        AppRun.find(complex.getWindow().getDecorView(), "Sell With bracket").performClick();
        // the notice that the paper account no longer runs in preview mode, accepted with the first order, shows no more
        assertFalse(String.valueOf(AppRun.dialog() == null ? null : AppRun.texts(AppRun.dialog())).contains("no longer runs in preview mode"));
        run.waitFor(() -> ((ViewGroup) rows).getChildAt(3).findViewById(R.id.text_ask).getPaddingLeft() > 0, 20);
        List<State.Order> kept = new ArrayList<>(run.server.getState().orders.values());
        List<String> placed = new ArrayList<>();
        for (State.Order each : kept.subList(1, 4)) {
            placed.add(each.side + " " + each.type + " " + each.limit + " " + each.stop + " " + each.quantity + " " + Long.valueOf(kept.get(1).id).equals(each.parent));
        }
        assertEquals(List.of("S LIMIT 190.32 null 100.0 false", "B LIMIT 189.32 null 100.0 true", "B STOP null 191.32 100.0 true"), placed);
    }
}
