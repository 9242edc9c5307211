package atws.activity.liveorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.booktrader.BookTraderActivity;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.orders.OrderEditActivity;
import atws.activity.orders.OrderEditActivityTest;
import atws.activity.trades.TradeDetailsActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.State;

/** The user's order fills; the Trades tab of Orders shows the trade, and its row opens the trade's details. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class OrdersTradesActivityTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void filledOrderShowsInTradesAndItsDetails() {
        OrderEditActivity ticket = OrderEditActivityTest.enter(run, 10, 191.5);
        OrderEditActivityTest.slide(ticket);
        // Waits until the server holds the order, so the submit has reached it before the ticket
        // is closed.
        run.waitFor(() -> !run.server.getState().orders.isEmpty(), 20);
        ticket.finish();
        // with a sold MSFT trade at the server too, AAPL's trades (its details' book trader, Orders, Trades) show only AAPL's
        State.Order msft = new State.Order();
        // A sale of 5 filled at 410.10, put in the server's state before any Trades list loads, so
        // the AAPL-scoped list has another contract's trade to leave out.
        msft.id = 999; msft.account = "U1234567"; msft.conid = 272093; msft.side = 'S'; msft.filled = 5; msft.fillPrice = 410.10;
        msft.fields.put(6269, "20261215-15:30:00");
        run.server.getState().orders.put(msft.id, msft);
        run.waitForScreen(ContractDetailsActivity2.class, 20).findViewById(R.id.btn_book_trader).performClick();
        BookTraderActivity ladder = run.waitForScreen(BookTraderActivity.class, 20);
        ladder.findViewById(R.id.button_orders).performClick();
        OrdersTradesActivity aapl = run.waitForScreen(OrdersTradesActivity.class, 20);
        ((TabLayout) aapl.findViewById(R.id.tabs)).getTabAt(1).select();
        ListView one = run.waitFor(() -> (ListView) aapl.findViewById(R.id.trades_list), 20);
        // The adapter is filled after the tab is selected, so this waits for the trade's price
        // rather than reading the list at once.
        run.waitFor(() -> one.getAdapter() != null && AppRun.texts(one).contains("190.25"), 20);
        assertTrue(AppRun.texts(aapl.getWindow().getDecorView()).contains("For AAPL"));
        assertFalse(AppRun.texts(one).toString(), AppRun.texts(one).contains("MSFT"));
        // Removes MSFT so it is not among the trades of the menu's Orders screen opened next.
        run.server.getState().orders.remove(msft.id);
        // Finishing both screens leaves contract details on top, which is where the menu is opened
        // from.
        aapl.finish();
        ladder.finish();
        run.waitForScreen(ContractDetailsActivity2.class, 20);
        OrdersTradesActivity orders = run.openFromMenu(2, OrdersTradesActivity.class);
        ((TabLayout) orders.findViewById(R.id.tabs)).getTabAt(1).select();
        // Returns null until the list exists and has rows, so the wait goes on until there is a
        // row to read.
        ListView list = run.waitFor(() -> {
            ListView shown = (ListView) orders.findViewById(R.id.trades_list);
            return shown != null && shown.getAdapter() != null && shown.getAdapter().getCount() > 0 ? shown : null;
        }, 20);
        assertTrue(orders.findViewById(R.id.tabs).getHeight() > 0); // the pages leave the tabs their room
        // Reads the last row; with one trade the count is 1 and last is 0.
        int last = list.getAdapter().getCount() - 1;
        assertEquals("[AAPL, B, 10, 190.25]", AppRun.texts(list.getAdapter().getView(last, null, list)).toString());
        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
        TradeDetailsActivity details = run.waitForScreen(TradeDetailsActivity.class, 20);
        ListView rows = (ListView) details.findViewById(R.id.trade_list);
        run.waitFor(() -> rows.getAdapter().getCount() > 0, 20);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            shown.addAll(AppRun.texts(rows.getAdapter().getView(i, null, rows)));
        }
        // The net amount agrees with 10 × 190.25 = 1902.50 plus the 1.00 commission, negative for
        // the buy.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Size", "10", "Price", "190.25", "Exchange", "SMART", "Account", "U1234567", "1001",
                "Action", "BOT", "Commission", "1.00", "Net amount", "-1903.50")));
    }
}
