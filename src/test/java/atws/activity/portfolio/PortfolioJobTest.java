package atws.activity.portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/** The portfolio screen that the login opens shows the account's positions and summary as the server stand-in values them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w360dp-h740dp")
public class PortfolioJobTest {

    @Rule
    public final AppRun run = new AppRun();

    /** The texts of the portfolio list's rows. */
    private static List<String> rows(PortfolioActivity screen) {
        return AppRun.texts(screen.findViewById(R.id.portfolio_list));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn, so the instrument cell's second line fits as on a device
    public void showsThePositionsAndSortsThemOnTheServer() {
        // beside the shares, an IBM call
        run.server.getState().addPosition("U1234567", run.server.getState().addDerivative(8314, "OPT", "20270115", "C", 170).conid, 2, 1.20);
        run.login(AppRun.USER, AppRun.PASSWORD);
        PortfolioActivity screen = run.waitForScreen(PortfolioActivity.class, 20);
        run.waitFor(() -> rows(screen).contains("AAPL"), 20);
        List<String> rows = rows(screen);
        // AAPL 100 at 150.00, last 190.25; the IBM call 2 at 1.20, last 1.65; MSFT 20 at 380.00, last 410.10; TSLA -10 at
        // 260.00, last 250.50; under each symbol its company name, or the option's expiry, strike and right
        assertEquals(List.of("100", "190.25", "19025.00", "150.00", "4025.00", "AAPL", "APPLE INC"), rows.subList(0, 7));
        assertEquals(List.of("2", "1.65", "3.30", "1.20", "0.90", "IBM", "20270115 170 C"), rows.subList(7, 14));
        assertEquals(List.of("20", "410.10", "8202.00", "380.00", "602.00", "MSFT", "MICROSOFT CORP"), rows.subList(14, 21));
        assertEquals(List.of("-10", "250.50", "-2505.00", "260.00", "95.00", "TSLA", "TESLA INC"), rows.subList(21, 28));
        // the option's terms and a long company name read at 10 dp or more in the 71 dp instrument column, once it is laid out
        for (String info : List.of("20270115 170 C", "MICROSOFT CORP")) {
            TextView line = (TextView) AppRun.find(screen.findViewById(R.id.portfolio_list), info);
            run.waitFor(line::isLaidOut, 20);
            assertTrue(info + " at " + line.getTextSize(), line.getTextSize() >= 10 * screen.getResources().getDisplayMetrics().density);
        }
        // the account summary over the list: net liquidation, cash, gross position value, unrealized P&L
        run.waitFor(() -> AppRun.texts(screen.findViewById(R.id.account_data)).equals(
                List.of("51027.30 USD  26302.00 USD  29735.30 USD  4722.90 USD")), 20);

        // the position header sorts by the position: -10, 20, 100; tapped again, the other way
        AppRun.find(screen.findViewById(R.id.portfolio_list), "POSITION").performClick();
        run.waitFor(() -> symbols(screen).equals(List.of("TSLA", "MSFT", "AAPL")), 20);
        AppRun.find(screen.findViewById(R.id.portfolio_list), "POSITION").performClick();
        run.waitFor(() -> symbols(screen).equals(List.of("AAPL", "MSFT", "TSLA")), 20);
        // the header sorts by unrealized P&L on the server: 95.00, 602.00, 4025.00; the instrument header by symbol,
        // tapped again, the other way
        AppRun.find(screen.findViewById(R.id.portfolio_list), "UNREALIZED P&L").performClick();
        run.waitFor(() -> symbols(screen).equals(List.of("TSLA", "MSFT", "AAPL")), 20);
        AppRun.find(screen.findViewById(R.id.portfolio_list), "INSTRUMENT").performClick();
        run.waitFor(() -> symbols(screen).equals(List.of("AAPL", "MSFT", "TSLA")), 20);
        AppRun.find(screen.findViewById(R.id.portfolio_list), "INSTRUMENT").performClick();
        run.waitFor(() -> symbols(screen).equals(List.of("TSLA", "MSFT", "AAPL")), 20);
    }

    private static List<String> symbols(PortfolioActivity screen) {
        List<String> symbols = new ArrayList<>();
        for (String text : rows(screen)) {
            if (List.of("AAPL", "MSFT", "TSLA").contains(text)) {
                symbols.add(text);
            }
        }
        return symbols;
    }
}
