package atws.activity.combo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.booktrader.BookTraderJobTest;
import atws.activity.combo.chainsettings.ChainSettingsActivity;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.orders.OrderEditActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import combo.SelectedLeg;
import standin.State;

/**
 * The option chain of a stock, opened from its details: the stand-in's strikes around its price, each with the call's and
 * the put's prices; a tapped price picks that option as a leg; the chain settings' strike count changes the strikes shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class OptionChainJobTest {

    @Rule
    public final AppRun run = new AppRun();

    /** AAPL's details (through the quotes search) open its option chain, where the user picks the 185 call's bid as a leg. */
    public static OptionChainActivity pickLeg(AppRun run) {
        Activity details = BookTraderJobTest.openDetails(run, "apple");
        run.waitFor(() -> details.findViewById(R.id.options_button).getVisibility() == View.VISIBLE, 15);
        details.findViewById(R.id.options_button).performClick();
        OptionChainActivity chain = run.waitForScreen(OptionChainActivity.class, 20);
        pick(run, chain, "7.10", "1 legs"); // the 185 call's bid
        return chain;
    }

    /** Taps the price shown as the text on the chain and waits for the legs count given. */
    static void pick(AppRun run, OptionChainActivity chain, String price, String legs) {
        View cell = run.waitFor(() -> AppRun.find(chain.getWindow().getDecorView(), price), 20);
        while (!(cell.getParent().getParent() instanceof ListView)) { // the price's cell in its row
            cell = (View) cell.getParent();
        }
        long now = SystemClock.uptimeMillis();
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        run.waitFor(() -> AppRun.texts(chain.getWindow().getDecorView()).contains(legs), 10);
    }

    /**
     * AAPL at 190.25: strikes 165, 170, ... with the next expiry's calls at their value in the money plus 1.90 time value
     * (165: 27.15, 185: 7.15) and the puts (195: 6.65); the 185 call's bid becomes a leg of that option, whose
     * details and order ticket show that option; with "4 strikes" set the chain shows 180 to 195 with their prices.
     */
    @Test
    public void chainShowsStrikesPicksALegAndFollowsItsSettings() {
        run.server.getState().features.add("COMPANY_NAME"); // the server allows the chain settings
        run.login(AppRun.USER, AppRun.PASSWORD);
        OptionChainActivity chain = pickLeg(run);
        List<String> texts = run.waitFor(() -> {
            List<String> shown = AppRun.texts(chain.getWindow().getDecorView());
            return shown.containsAll(Arrays.asList("27.15", "7.15", "6.65")) ? shown : null;
        }, 20);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("165", "185", "27.10", "27.20")));
        SelectedLeg leg = chain.getSubscription().getComboModel().getLegs().get(0);
        String option = "AAPL " + leg.getExpiry() + " 185 C";
        assertEquals(option, run.server.getState().contract(leg.getContract().getSymbol()).symbol);
        chain.findViewById(R.id.quote_details_button).performClick(); // the leg's details show that option and its price
        Activity legDetails = run.waitForScreen(ContractDetailsActivity2.class, 20);
        TextView description = legDetails.findViewById(R.id.descriptionS); // its terms, then its company, once the option's record has them
        run.waitFor(() -> AppRun.texts(legDetails.getWindow().getDecorView()).contains("7.15")
                && (option + " APPLE INC").equals(String.valueOf(description.getText())), 20);
        legDetails.onBackPressed();
        run.waitFor(() -> run.current() == chain, 10);
        chain.findViewById(R.id.order_strategy_button).performClick(); // the leg's order ticket is for that option
        Activity ticket = run.waitForScreen(OrderEditActivity.class, 20);
        run.waitFor(() -> AppRun.texts(ticket.getWindow().getDecorView()).contains("7.15"), 20); // the option's price, not AAPL's
        ticket.onBackPressed();
        run.waitFor(() -> run.current() == chain, 10);

        run.pageItem(chain::configItemsList, "ChainSettings");
        ChainSettingsActivity settings = run.waitForScreen(ChainSettingsActivity.class, 20);
        View row = AppRun.find(settings.getWindow().getDecorView(), "4 strikes");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        settings.getTwsToolbar().getNavigationView().performClick();
        run.waitFor(() -> run.current() == chain && !AppRun.texts(chain.getWindow().getDecorView()).contains("165")
                && AppRun.texts(chain.getWindow().getDecorView()).containsAll(Arrays.asList("12.15", "6.65")), 20); // 180 call, 195 put
        texts = AppRun.texts(chain.getWindow().getDecorView());
        assertEquals(List.of("180", "185", "190", "195"), texts.subList(texts.indexOf("180"), texts.indexOf("180") + 4));
        assertTrue(texts.toString(), !texts.contains("175") && !texts.contains("200"));
    }
}
