/*
 * Reuses OptionChainJobTest.pickLeg for a chain with the 185 call already picked, opens the
 * strategy builder and picks the 180 call's ask as the second leg. The builder's Order leg button
 * then opens one order ticket for the pair. The test reads the ticket's price and description,
 * sets a limit order, previews and transmits it, then checks the orders screen's row and the
 * server's kept order and contract.
 */
package atws.activity.combo;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.order.OrderType2;
import atws.activity.liveorders.OrdersTradesActivity;
import atws.activity.orders.OrderEditActivity;
import atws.activity.orders.OrderEditActivityTest;
import atws.activity.orders.LiveOrdersJobTest;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.shared.activity.orderparam.OrderEntryDataHolder;
import standin.State;

/**
 * A combo built in the option chain's strategy builder (the 185 call picked at its bid: sold; the 180 call at its ask: bought)
 * is ordered from the builder's Order leg button: the ticket is the combo's, titled by its legs and priced from them, and its
 * order shows in the orders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class ComboOrderJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void comboFromTheChainIsOrdered() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        OptionChainActivity chain = OptionChainJobTest.pickLeg(run);
        chain.findViewById(R.id.strategy_builder_header).performClick();
        run.idle();
        OptionChainJobTest.pick(run, chain, "12.20", "2 legs"); // the 180 call's ask
        chain.findViewById(R.id.order_leg_button).performClick();
        OrderEditActivity ticket = run.waitForScreen(OrderEditActivity.class, 20);
        OrderEntryDataHolder order = ticket.dataHolder();
        // Waiting for the order rules as well as the price keeps the order type and price changes
        // below from running before the ticket has its rules.
        run.waitFor(() -> order.hasOrderRules() && AppRun.texts(ticket.getWindow().getDecorView()).contains("5.00"), 20); // -7.15 + 12.15
        // The expiry is read from the first leg, and the expected description uses it for both
        // legs.
        String expiry = chain.getSubscription().getComboModel().getLegs().get(0).getExpiry();
        assertEquals("Sell 1 AAPL " + expiry + " 185 C, Buy 1 AAPL " + expiry + " 180 C ",
                ((TextView) ticket.findViewById(R.id.descriptionS)).getText().toString());
        // A limit of 4 sits below the 5.00 shown; the orders row later shows it as 4.00 and the
        // server keeps it as 4.0.
        order.applyOrderType(OrderType2.LIMIT, false);
        order.applyTargetValue(1);
        order.setLimitPrice(4);
        ticket.findViewById(R.id.ButtonPreview).performClick();
        // Either a preview price or any dialog ends the wait, so the test goes on whichever way
        // the preview is answered.
        run.waitFor(() -> order.getPreviewPrice() != null || ShadowDialog.getLatestDialog() != null, 20);
        OrderEditActivityTest.slide(ticket);
        // An order in the server's state is the sign that the slide transmitted it.
        run.waitFor(() -> !run.server.getState().orders.isEmpty(), 20);
        ticket.finish();
        ListView list = LiveOrdersJobTest.ordersList(run, run.openFromMenu(2, OrdersTradesActivity.class), 1);
        // The first row names the combo as its two legs joined by "-", then side B, quantity 1,
        // limit 4.00 and status Submitted.
        assertEquals("[AAPL " + expiry + " 185 C-AAPL " + expiry + " 180 C, B, 1, 4.00, Submitted]", AppRun.texts(list.getAdapter().getView(0, null, list)).toString());
        // Only this one order is placed in the test, so the first value in the server's map is the
        // combo's order.
        State.Order placed = run.server.getState().orders.values().iterator().next();
        // The order's conid leads to the server's contract record, whose security type is BAG for
        // the combo.
        assertEquals("BAG LIMIT 4.0", run.server.getState().contracts.get(placed.conid).secType + " " + placed.type + " " + placed.limit);
    }
}
