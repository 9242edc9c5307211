package atws.activity.swiftorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.booktrader.BookTraderJobTest;
import atws.activity.liveorders.CancelAllOrdersJobTest;
import atws.activity.liveorders.OrdersTradesActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.State;

/**
 * The user opens AAPL's details through the quotes search, then its order wheel button: the swift order screen
 * loads the server's web app, its orders button counts the account's working AAPL orders that the server reports, and opens
 * AAPL's orders, whose menu cancels them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class SwiftOrderJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void swiftOrderCountsAndCancelsTheContractsWorkingOrders() throws Exception {
        State state = run.server.getState();
        CancelAllOrdersJobTest.workingOrders(state);
        run.login(AppRun.USER, AppRun.PASSWORD);
        Activity details = BookTraderJobTest.openDetails(run, "apple");
        View wheel = details.findViewById(R.id.btn_wheel);
        run.waitFor(() -> wheel.getVisibility() == View.VISIBLE, 20);
        wheel.performClick();
        SwiftOrderActivity swift = run.waitForScreen(SwiftOrderActivity.class, 20);
        run.loadWebApp(swift, "swift order");
        TextView orders = (TextView) swift.findViewById(R.id.orders_btn_text);
        run.waitFor(() -> orders.getText().toString().contains("("), 20);
        assertEquals("Open orders (1)", orders.getText().toString());
        // the button opens AAPL's orders, which show the working order; their menu cancels them (the MSFT order stays)
        swift.findViewById(R.id.orders_btn).performClick();
        OrdersTradesActivity list = run.waitForScreen(OrdersTradesActivity.class, 20);
        run.waitFor(() -> AppRun.texts(list.getWindow().getDecorView()).containsAll(List.of("AAPL", "B", "10", "Submitted")), 20);
        assertFalse(AppRun.texts(list.getWindow().getDecorView()).contains("MSFT"));
        run.pageItem(list::configItemsList, "CancelOrder");
        run.waitFor(() -> AppRun.find(AppRun.dialog(), "Yes"), 20).performClick();
        run.waitFor(() -> run.current() == swift, 20); // the cancel done, the list closes
        assertEquals("Cancelled Submitted", state.orders.get(1001L).status + " " + state.orders.get(1002L).status);
    }
}
