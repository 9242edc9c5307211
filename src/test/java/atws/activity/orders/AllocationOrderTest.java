package atws.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import account.AllocationMethod;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.State;

/**
 * An advisor (whose login names his allocation group besides his accounts) opens a ticket: its account values show the group, its
 * accounts' buying power and position, a tap on the position puts it in the quantity, and "Account data" hides and shows them. He
 * picks one of his accounts: no allocation method row; the other: the values show that account's; he picks the group on the account
 * row, then the allocation method row shows; he picks net liquidation on it and places the order, which the stand-in keeps for the
 * group with that method.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class AllocationOrderTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void groupOrderIsPlacedWithTheAllocationMethodPicked() {
        run.server.getState().features.add("ALLOCATIONS_BY_ID");
        run.server.getState().addPosition("U5550001", 265598, 30, 180.00);
        run.server.getState().addPosition("U5550002", 265598, 5, 185.00);
        run.login("f-lee", "advise1");
        OrderEditActivity ticket = OrderEditActivityTest.enter(run, 10, 191.5);
        View values = ticket.findViewById(R.id.account_values_container);
        run.waitFor(() -> AppRun.texts(values).equals(List.of("Account", "GRP1", "Buying power", "19976.25", "Position", "35", "Copy")), 20);
        ticket.findViewById(R.id.position_value_container).performClick();
        assertEquals("35", ((TextView) ticket.findViewById(R.id.QtyEditor)).getText().toString());
        run.pageItem(ticket::configItemsList, "ShowAccountData");
        assertFalse(values.isShown());
        run.pageItem(ticket::configItemsList, "ShowAccountData");
        assertTrue(values.isShown());
        OrderEditActivityTest.pick(run, ticket, R.id.SpinnerAccount, "U5550001");
        assertFalse(ticket.findViewById(R.id.LinearLayoutAllocationMethodHolder).isShown()); // one account: no allocation
        OrderEditActivityTest.pick(run, ticket, R.id.SpinnerAccount, "U5550002"); // the values are the account's, not the session's
        run.waitFor(() -> AppRun.texts(values).equals(List.of("Account", "U5550002", "Buying power", "2853.75", "Position", "5", "Copy")), 20);
        OrderEditActivityTest.pick(run, ticket, R.id.SpinnerAccount, "GRP1");
        assertTrue(ticket.findViewById(R.id.LinearLayoutAllocationMethodHolder).isShown());
        assertEquals("[]", AppRun.texts(ticket.findViewById(R.id.LinearLayoutAllocationMethodHolder)).toString()); // no method yet, not "Invalid"
        OrderEditActivityTest.pick(run, ticket, R.id.SpinnerAllocationMethod, AllocationMethod.NetLiq.getLabel());
        assertTrue(AppRun.texts(ticket.findViewById(R.id.LinearLayoutAllocationMethodHolder)).contains(AllocationMethod.NetLiq.getLabel()));
        OrderEditActivityTest.slide(ticket);
        State state = run.server.getState();
        State.Order placed = run.waitFor(() -> state.orders.isEmpty() ? null : state.orders.values().iterator().next(), 20);
        assertEquals("GRP1 35.0 N", placed.account + " " + placed.quantity + " " + placed.fields.get(6031));
        run.waitFor(() -> AppRun.texts(ticket.getWindow().getDecorView()).contains("Order status"), 20);
        assertFalse(ticket.findViewById(R.id.SliderTransmit).isShown());
    }
}
