package atws.activity.portfolio;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Spinner;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.currency.cache.CashBalance;
import atws.activity.converter.ConverterActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/** The FX portfolio (on from the start) lists the account's currencies after its positions; the menu's FX Portfolio item turns it off, leaving the positions and the cash rows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w360dp-h740dp")
public class FxPortfolioJobTest {

    @Rule
    public final AppRun run = new AppRun();

    private static List<String> rows(PortfolioActivity screen) {
        return AppRun.texts(screen.findViewById(R.id.portfolio_list));
    }

    @Test
    public void listsTheCurrenciesUntilTurnedOff() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        PortfolioActivity screen = run.waitForScreen(PortfolioActivity.class, 20);
        run.waitFor(() -> rows(screen).contains("AAPL"), 20);
        // after the positions, the account's 1200 EUR at EUR.USD's 1.085: 1302.00 USD
        run.waitFor(() -> rows(screen).contains("EUR"), 20);
        List<String> rows = rows(screen);
        assertEquals(List.of("1200", "1.085", "1302.00", "1.085", "0.00", "EUR", "EUROPEAN MONETARY UNION EURO"), rows.subList(21, 28));

        run.pageItem(screen::configItemsList, "EnableFxPortfolio");
        // the plain portfolio: the positions, then the cash rows (asked by default): the account's 25000 USD
        run.waitFor(() -> !rows(screen).contains("EUR") && rows(screen).contains("USD Cash"), 20);
        rows = rows(screen);
        assertEquals("25000.00", rows.get(rows.indexOf("USD Cash") + 1));
        // each cash row is one line: the 1200 EUR shows too, undragged; its Convert opens the converter with the account's cash, the row's EUR as "from"
        assertEquals("1200.00", rows.get(rows.indexOf("EUR Cash") + 1));
        ((View) AppRun.find(screen.findViewById(R.id.portfolio_list), "EUR Cash").getParent()).findViewById(R.id.convert_button).performClick();
        Spinner from = run.waitForScreen(ConverterActivity.class, 20).findViewById(R.id.from_currency_spinner);
        run.waitFor(() -> from.getCount() == 3 && ((CashBalance) from.getItemAtPosition(2)).getBalance() == 1200.0, 20);
        assertEquals(from.getItemAtPosition(2), from.getSelectedItem());
        // its Close balance opens the close sheet with the euros: 1200 EUR at 1.085 is 1302.00 USD, less 2.00 commission
        run.current().onBackPressed();
        run.waitFor(() -> run.current() == screen, 20);
        View eur = (View) run.waitFor(() -> AppRun.find(screen.findViewById(R.id.portfolio_list), "EUR Cash"), 20).getParent();
        run.waitFor(() -> AppRun.find(eur, "Close balance"), 20).performClick();
        run.waitFor(() -> AppRun.find(AppRun.dialog(), "Continue"), 20).performClick();
        run.waitFor(() -> AppRun.find(AppRun.dialog(), "1300.00 USD"), 20);
        assertEquals(List.of("EUR", "1200.00", "USD", "1302.00", "MKT", "IDEALPRO", "2.00 USD", "1300.00 USD"), AppRun.texts(AppRun.dialog()).subList(0, 8));
    }
}
