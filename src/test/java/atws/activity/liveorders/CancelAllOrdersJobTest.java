package atws.activity.liveorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.orders.LiveOrdersJobTest;
import atws.app.AppRun;
import atws.app.ShadowDialogs;
import atws.shared.activity.config2.PageConfigItem;
import standin.State;

/** The user cancels all the account's working orders from the orders list's menu: the server cancels each and the list shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class CancelAllOrdersJobTest {

    @Rule
    public final AppRun run = new AppRun();

    /** The account's working limit orders to buy 10 AAPL and 10 MSFT at 100.00, as the server holds them (ids 1001, 1002). */
    public static void workingOrders(State state) {
        for (int conid : new int[] {265598, 272093}) {
            State.Order order = new State.Order();
            order.id = ++state.lastOrderId;
            order.account = "U1234567";
            order.conid = conid;
            order.side = 'B';
            order.quantity = 10;
            order.type = "LIMIT";
            order.limit = 100.0;
            state.orders.put(order.id, order);
        }
    }

    @Test
    public void cancelAllCancelsEachWorkingOrder() {
        State state = run.server.getState();
        workingOrders(state);
        run.login(AppRun.USER, AppRun.PASSWORD);
        OrdersTradesActivity orders = run.openFromMenu(2, OrdersTradesActivity.class);
        ListView list = LiveOrdersJobTest.ordersList(run, orders, 2);
        // unsorted, the list shows the orders in their tree order: the newer one (MSFT, 1002) first
        assertTrue(AppRun.texts(list.getAdapter().getView(0, null, list)).contains("MSFT"));
        for (PageConfigItem<?> item : orders.configItemsList()) {
            if ("CancelAllOrders".equals(item.getKey())) {
                assertTrue(item.isEnabled()); // the list has working orders
                item.getAction().run();
            }
        }
        run.waitFor(() -> AppRun.find(AppRun.dialog(), "Yes"), 20).performClick();
        run.waitFor(() -> AppRun.texts(list.getAdapter().getView(0, null, list)).contains("Cancelled")
                && AppRun.texts(list.getAdapter().getView(1, null, list)).contains("Cancelled"), 20);
        assertEquals("Cancelled Cancelled", state.orders.get(1001L).status + " " + state.orders.get(1002L).status);
    }
}
