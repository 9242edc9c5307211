package atws.activity.orders;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.booktrader.BookTraderJobTest;
import atws.activity.trades.TradingSettingsActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.shared.activity.orderparam.OrderEntryDataHolder;
import standin.State;

/**
 * The user's order presets for stocks (a limit order of 200, good till cancelled, outside RTH, with the price management algo)
 * fill a new AAPL ticket opened from its quote: the preview is for 200 shares, and the order placed is the presets' order. The
 * server allows presets and the algo attribute.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class OrderPresetsJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void newTicketTakesTheUsersPresets() {
        run.server.getState().features.addAll(List.of("PRICING", "PRESETS_ALLOWED", "PRICE_ALGO_ATTRIBUTE"));
        run.login(AppRun.USER, AppRun.PASSWORD);
        Map<String, String> stocks = run.server.getState().presets(AppRun.USER).get("STK");
        stocks.put("size", "200");
        stocks.put("tif", "GTC");
        stocks.put("outside_rth", "true");
        stocks.put("use_algo", "true");
        Activity details = BookTraderJobTest.openDetails(run, "apple");
        run.waitFor(() -> details.findViewById(R.id.btn_buy).getVisibility() == View.VISIBLE, 15);
        details.findViewById(R.id.btn_buy).performClick();
        OrderEditActivity ticket = run.waitForScreen(OrderEditActivity.class, 20);
        OrderEntryDataHolder order = ticket.dataHolder();
        run.waitFor(order::hasOrderRules, 20);
        assertEquals("200.0 LIMIT GTC", order.getQuantity() + " " + order.getCurrentOrderType().getApiName() + " " + order.buildOrder().timeInForce());
        // the TIF row shows the presets' outside RTH and price management algo as on
        assertEquals(List.of(true, true), List.of(ticket.findViewById(R.id.OrthOn).isShown(), ticket.findViewById(R.id.UseAlgoOn).isShown()));
        order.setLimitPrice(190);
        ticket.findViewById(R.id.ButtonPreview).performClick();
        run.waitFor(() -> "38000.00".equals(((TextView) ticket.findViewById(R.id.amount_value_id)).getText().toString()), 20);
        OrderEditActivityTest.slide(ticket);
        State state = run.server.getState();
        State.Order placed = run.waitFor(() -> state.orders.isEmpty() ? null : state.orders.values().iterator().next(), 20);
        // sent with them, and with the presets' option account (6362)
        assertEquals("200.0 LIMIT 190.0 GTC 1 1 c", placed.quantity + " " + placed.type + " " + placed.limit + " " + placed.tif + " "
                + placed.fields.get(6383) + " " + placed.fields.get(6604) + " " + placed.fields.get(6362));

        // the contract has presets (PNS): the ticket's menu edits them, on the trading settings' screen of AAPL
        run.pageItem(ticket::configItemsList, "EditPreset");
        TradingSettingsActivity settings = run.waitForScreen(TradingSettingsActivity.class, 20);
        assertEquals("265598", settings.getIntent().getStringExtra("atws.activity.conidExchange"));
    }
}
