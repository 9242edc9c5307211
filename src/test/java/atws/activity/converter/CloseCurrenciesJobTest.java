package atws.activity.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.control.Control;
import app.currency.cache.CashPositionsManager;
import app.currency.cache.CashPositionsSubscription;
import atws.activity.portfolio.PortfolioActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/** "Close cash positions" on the portfolio: the stand-in previews converting the euros into dollars, Transmit converts them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class CloseCurrenciesJobTest {

    @Rule
    public final AppRun run = new AppRun();

    /** The view of the dialog on top that shows the text. */
    private static View sheet(String text) {
        return AppRun.find(AppRun.dialog(), text);
    }

    @Test
    public void convertsTheEurosIntoDollars() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        PortfolioActivity portfolio = run.waitForScreen(PortfolioActivity.class, 20);
        run.idle();
        run.pageItem(portfolio::configItemsList, "CloseCashPositions");
        CloseCurrenciesActivity screen = run.waitForScreen(CloseCurrenciesActivity.class, 20);
        View root = screen.getWindow().getDecorView();
        run.waitFor(() -> sheet("OK"), 20).performClick(); // the paper account's warning
        // U1234567 holds 1200 EUR besides its 25000 USD
        ((View) run.waitFor(() -> AppRun.find(root, "EUR"), 20).getParent()).performClick();
        run.idle();
        root.findViewById(R.id.converter_btn).performClick();
        // the sheet warns, then shows the stand-in's preview: 1200 EUR at 1.0850 is 1302.00 USD, less 2.00 commission
        run.waitFor(() -> sheet("Continue"), 20).performClick();
        run.waitFor(() -> sheet("1300.00 USD") != null, 20);
        assertEquals(List.of("EUR", "1200.00", "USD", "1302.00", "MKT", "IDEALPRO", "2.00 USD", "1300.00 USD"),
                AppRun.texts(AppRun.dialog()).subList(0, 8));
        AppRun.dialog().findViewById(R.id.submit_button).performClick();
        run.waitFor(() -> sheet("Convert EUR of U1234567 into USD for 1300.00"), 20);
        sheet("Transmit").performClick();
        // the sheet closes; the summary counts the converted dollars, less the commission
        run.waitFor(() -> run.current() == portfolio, 20);
        run.waitFor(() -> AppRun.texts(portfolio.findViewById(R.id.account_data)).equals(
                List.of("51022.00 USD  26300.00 USD  29732.00 USD  4722.00 USD")), 20);
        // the screen that it left dropped its cash positions subscription
        run.waitFor(() -> !CashPositionsManager.INSTANCE.isSubscribed(), 20);
        assertNull(Control.getInstance().getDispatcherOrNull().findProcessor(CashPositionsSubscription.class));
    }
}
