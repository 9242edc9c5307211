package atws.activity.orders;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.liveorders.OrdersTradesActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.State;

/**
 * The server keeps a working sell of AAPL with a buy attached to it (a bracket's). The user opens the buy from the orders list
 * and modifies its size on its ticket: the modify names the order's parent, so the buy stays attached to the sell.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class AttachedOrderModifyTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void modifiedAttachedOrderStaysAttached() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        State state = run.server.getState();
        State.Order sell = order(state, 'S', 200.0, null);
        State.Order buy = order(state, 'B', 180.0, sell.id);
        OrdersTradesActivity orders = run.openFromMenu(2, OrdersTradesActivity.class);
        ListView list = LiveOrdersJobTest.ordersList(run, orders, 2);
        int row = AppRun.texts(list.getAdapter().getView(0, null, list)).contains("B") ? 0 : 1;
        run.waitFor(() -> list.getChildCount() > row, 20);
        list.performItemClick(list.getChildAt(row), row, row);
        OrderEditActivity modify = run.waitForScreen(OrderEditActivity.class, 20);
        run.waitFor(() -> modify.dataHolder().hasOrderRules(), 20);
        OrderEditActivityTest.wheel(run, modify, R.id.QtyDropDown, "50");
        OrderEditActivityTest.slide(modify);
        modify.finish();
        run.waitFor(() -> AppRun.texts(list.getAdapter().getView(row, null, list)).contains("50"), 20);
        assertEquals(Long.valueOf(sell.id), buy.parent);
    }

    /** A working 100 share limit order of AAPL that the server keeps, attached to the parent given. */
    private static State.Order order(State state, char side, double limit, Long parent) {
        State.Order order = new State.Order();
        order.id = ++state.lastOrderId;
        order.account = "U1234567";
        order.conid = 265598;
        order.side = side;
        order.quantity = 100;
        order.type = "LIMIT";
        order.limit = limit;
        order.tif = "DAY";
        order.parent = parent;
        state.orders.put(order.id, order);
        return order;
    }
}
