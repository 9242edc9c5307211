package atws.activity.orders;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.liveorders.OrdersTradesActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.State;

/**
 * The user places a limit order below the market, opens Orders from the nav menu and sees it working, opens it from its
 * row and modifies its size, then cancels it from the row's menu and sees the server's new status.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class LiveOrdersJobTest {

    @Rule
    public final AppRun run = new AppRun();

    /** The orders screen's list once it shows the given number of orders. */
    public static ListView ordersList(AppRun run, OrdersTradesActivity orders, int count) {
        return run.waitFor(() -> {
            ListView shown = (ListView) orders.findViewById(R.id.live_orders_list);
            return shown != null && shown.getAdapter() != null && shown.getAdapter().getCount() == count ? shown : null;
        }, 20);
    }

    @Test
    public void placedOrderIsModifiedAndCancelledFromTheOrdersList() {
        OrderEditActivity ticket = OrderEditActivityTest.enter(run, 10, 150);
        OrderEditActivityTest.slide(ticket);
        run.waitFor(() -> !run.server.getState().orders.isEmpty(), 20);
        ticket.finish();
        OrdersTradesActivity orders = run.openFromMenu(2, OrdersTradesActivity.class);
        ListView list = ordersList(run, orders, 1);
        assertEquals("[AAPL, B, 10, 150.00, Submitted]", AppRun.texts(list.getAdapter().getView(0, null, list)).toString());
        run.waitFor(() -> list.getChildCount() > 0, 20);
        list.performItemClick(list.getChildAt(0), 0, 0);
        OrderEditActivity modify = run.waitForScreen(OrderEditActivity.class, 20);
        run.waitFor(() -> modify.dataHolder().hasOrderRules(), 20);
        // the order has no stop price: its row shows none (not the no-price marker)
        assertEquals("", ((TextView) modify.findViewById(R.id.TextViewStopValue)).getText().toString());
        OrderEditActivityTest.wheel(run, modify, R.id.QtyDropDown, "20");
        OrderEditActivityTest.slide(modify);
        State.Order order = run.server.getState().orders.values().iterator().next();
        run.waitFor(() -> order.quantity == 20, 20);
        // the modify sends the order's type and no stop price (nor did the placing: a limit order's stop price row is hidden)
        assertEquals("LIMIT 150.0 Submitted null", order.type + " " + order.limit + " " + order.status + " " + order.fields.get(6522));
        modify.finish();
        run.waitFor(() -> AppRun.texts(list.getAdapter().getView(0, null, list)).contains("20"), 20);
        list.getChildAt(0).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(0), 0, 0);
        run.waitFor(() -> AppRun.texts(list.getAdapter().getView(0, null, list)).contains("Cancelled"), 20);
        assertEquals("Cancelled", run.server.getState().orders.values().iterator().next().status);
    }
}
