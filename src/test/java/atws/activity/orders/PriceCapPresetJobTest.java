package atws.activity.orders;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Spinner;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.booktrader.BookTraderJobTest;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.shared.ui.editor.TwsSpinnerEditor;
import standin.State;

/**
 * A mid-price order's learn more on the ticket shows the mid-price help with the user's price cap preset as the server
 * keeps it; the user picks another cap and saves it, and the next ticket's help reads the saved one back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class PriceCapPresetJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void helpShowsTheUsersPriceCapAndTheSavedOneIsReadBack() {
        State state = run.server.getState();
        state.features.addAll(List.of("PRICING", "MID_PRICE"));
        state.presets(AppRun.USER).get("STK").put("order_type", "MIDPRICE");
        state.priceCaps.put(AppRun.USER + "/B", "{\"value\":\"MIDPOINT\",\"extra_value\":\"0.05\",\"modifier\":\"AMT\"}");
        run.login(AppRun.USER, AppRun.PASSWORD);
        Activity details = BookTraderJobTest.openDetails(run, "apple");
        MidPriceHelpBottomSheet help = help(details);
        Spinner caps = (Spinner) help.getView().findViewById(R.id.priceCapSpinner);
        assertEquals("Midpoint 0.05", caps.getSelectedItem() + " " + ((TwsSpinnerEditor) help.getView().findViewById(R.id.priceCapOffsetEditor)).getSelection());
        caps.setSelection(2);
        help.getView().findViewById(R.id.applySaveButton).performClick();
        run.waitFor(() -> state.priceCaps.get(AppRun.USER + "/B").contains("\"LAST\""), 20);
        run.current().finish();
        assertEquals("Last price", ((Spinner) help(details).getView().findViewById(R.id.priceCapSpinner)).getSelectedItem());
    }

    /** From the contract's details: a new buy ticket, whose mid-price type's learn more opens the help; returns the help once it shows a price cap. */
    private MidPriceHelpBottomSheet help(Activity details) {
        run.waitFor(() -> run.current() == details && details.findViewById(R.id.btn_buy).getVisibility() == View.VISIBLE, 15);
        details.findViewById(R.id.btn_buy).performClick();
        OrderEditActivity ticket = run.waitForScreen(OrderEditActivity.class, 20);
        View learnMore = ticket.findViewById(R.id.learn_more_btn);
        run.waitFor(learnMore::isShown, 20);
        learnMore.performClick();
        return run.waitFor(() -> {
            Fragment sheet = ticket.getSupportFragmentManager().findFragmentByTag("midPriceHelp");
            return sheet != null && sheet.getView() != null
                    && ((Spinner) sheet.getView().findViewById(R.id.priceCapSpinner)).getAdapter() != null ? (MidPriceHelpBottomSheet) sheet : null;
        }, 20);
    }
}
