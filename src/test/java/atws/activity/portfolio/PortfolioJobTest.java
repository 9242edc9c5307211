package atws.activity.portfolio;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/** The portfolio screen that the login opens shows the account's positions and summary as the server stand-in values them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class PortfolioJobTest {

    @Rule
    public final AppRun run = new AppRun();

    /** The texts of the portfolio list's rows. */
    private static List<String> rows(PortfolioActivity screen) {
        return AppRun.texts(screen.findViewById(R.id.portfolio_list));
    }

    @Test
    public void showsThePositionsAndSortsThemOnTheServer() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        PortfolioActivity screen = run.waitForScreen(PortfolioActivity.class, 20);
        run.waitFor(() -> rows(screen).contains("AAPL"), 20);
        List<String> rows = rows(screen);
        // AAPL 100 at 150.00, last 190.25; MSFT 20 at 380.00, last 410.10; TSLA -10 at 260.00, last 250.50
        assertEquals(List.of("100", "190.25", "19025.00", "150.00", "4025.00", "AAPL"), rows.subList(0, 6));
        assertEquals(List.of("20", "410.10", "8202.00", "380.00", "602.00", "MSFT"), rows.subList(6, 12));
        assertEquals(List.of("-10", "250.50", "-2505.00", "260.00", "95.00", "TSLA"), rows.subList(12, 18));
        // the account summary over the list: net liquidation, cash, gross position value, unrealized P&L
        run.waitFor(() -> AppRun.texts(screen.findViewById(R.id.account_data)).equals(
                List.of("51024.00 USD  26302.00 USD  29732.00 USD  4722.00 USD")), 20);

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
