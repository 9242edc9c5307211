package atws.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.order.OrderType2;
import atws.activity.liveorders.OrdersTradesActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.State;

/**
 * a-jones, who has two accounts, opens a ticket (on the account selected in the app), picks his other account, changes
 * the order type, places a limit order and finds it with its price among that account's orders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class AccountOrderJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void orderGoesToThePickedAccountAndIsListedWithItsPrice() {
        run.login("a-jones", "pass123");
        OrderEditActivity ticket = OrderEditActivityTest.enter(run, 5, 150);
        assertEquals("U7654321", ticket.dataHolder().getOrderPresetHolder().getCode());
        OrderEditActivityTest.pick(run, ticket, R.id.SpinnerAccount, "U7654322");
        OrderEditActivityTest.pick(run, ticket, R.id.SpinnerOType, OrderType2.MARKET.getName());
        OrderEditActivityTest.pick(run, ticket, R.id.SpinnerOType, OrderType2.LIMIT.getName());
        OrderEditActivityTest.slide(ticket);
        State.Order order = run.waitFor(() -> run.server.getState().orders.get(1001L), 20);
        assertEquals("U7654322 LIMIT 150.0", order.account + " " + order.type + " " + order.limit);
        ticket.finish();
        OrdersTradesActivity orders = run.openFromMenu(2, OrdersTradesActivity.class);
        orders.findViewById(R.id.acc_spinner).performClick();
        ((View) run.waitFor(() -> AppRun.find(AppRun.dialog(), "U7654322"), 20).getParent()).performClick();
        ListView list = LiveOrdersJobTest.ordersList(run, orders, 1);
        assertEquals("[AAPL, B, 5, 150.00, Submitted]", AppRun.texts(list.getAdapter().getView(0, null, list)).toString());
        // no dialog on the way shows just an account code: the account record's updates are no message of the ticket
        assertTrue(ShadowDialog.getShownDialogs().stream().map(d -> AppRun.texts(d.getWindow().getDecorView()).toString())
                .noneMatch(t -> t.equals("[U7654321, OK]") || t.equals("[U7654322, OK]")));
    }
}
