package atws.activity.orders;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.booktrader.BookTraderJobTest;
import atws.activity.liveorders.OrdersTradesActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.State;

/**
 * The server refuses an order that breaks its rules (one of size 0 the ticket itself refuses), the cancel of an order that filled meanwhile, and the order rules of a
 * contract whose trading is halted: the screens show the server's reason.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class OrderRefusedTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void refusedOrderAndRefusedCancelShowTheServersReason() {
        OrderEditActivity ticket = OrderEditActivityTest.enter(run, 10000, 191.5);
        ShadowDialog.getLatestDialog().dismiss();
        OrderEditActivityTest.slide(ticket);
        run.waitFor(() -> AppRun.describe(ticket).contains("The order value exceeds 1000000.00 USD"), 20);
        assertTrue(run.server.getState().orders.isEmpty());

        // a size of 0: the ticket's own check tells why, and nothing goes to the server
        ShadowDialog.getLatestDialog().dismiss();
        ticket.dataHolder().applyTargetValue(0);
        OrderEditActivityTest.slide(ticket);
        run.waitFor(() -> AppRun.describe(ticket).contains("Order size cannot be zero"), 20);
        assertTrue(run.server.getState().orders.isEmpty());

        // an order that fills while the user cancels it from the orders list
        ShadowDialog.getLatestDialog().dismiss();
        ticket.dataHolder().applyTargetValue(10);
        ticket.dataHolder().setLimitPrice(150);
        OrderEditActivityTest.slide(ticket);
        State.Order order = run.waitFor(() -> run.server.getState().orders.isEmpty() ? null : run.server.getState().orders.values().iterator().next(), 20);
        ticket.finish();
        OrdersTradesActivity orders = run.openFromMenu(2, OrdersTradesActivity.class);
        ListView list = run.waitFor(() -> {
            ListView shown = (ListView) orders.findViewById(R.id.live_orders_list);
            return shown != null && shown.getChildCount() == 1 ? shown : null;
        }, 20);
        list.getChildAt(0).performLongClick();
        order.status = "Filled";
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(0), 0, 0);
        run.waitFor(() -> AppRun.describe(orders).contains("Order " + order.id + " is Filled and can't be cancelled"), 20);

        // a new order's ticket for a contract whose trading is halted: the server refuses its order rules
        run.server.getState().contract("76792991").halted = true; // TSLA
        Activity details = BookTraderJobTest.openDetails(run, "tesla", "Stock", "TSLA SMART", "250.50");
        run.waitFor(() -> details.findViewById(R.id.btn_buy).getVisibility() == View.VISIBLE, 15);
        details.findViewById(R.id.btn_buy).performClick();
        OrderEditActivity halted = run.waitForScreen(OrderEditActivity.class, 20);
        run.waitFor(() -> AppRun.describe(halted).contains("Trading in TSLA is halted"), 20);
    }
}
