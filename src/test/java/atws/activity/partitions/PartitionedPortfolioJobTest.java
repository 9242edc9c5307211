package atws.activity.partitions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.config.ConfigurationActivity;
import atws.activity.config.SettingsJobTest;
import atws.activity.portfolio.PortfolioActivityTest;
import atws.activity.quotes.QuotesActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.State;

/**
 * A user whom the server gives the partitioned portfolio (and allows it) starts on it, with the account's partition
 * and its subsection headers showing their daily P&L and market value, the positions under the subsection that holds
 * them, with the column header over them only, and the account's Details its values beside their labels; expanding
 * another subsection moves the positions there (the one that held them folds, and a tap on it brings them back), a
 * search goes to the symbol's row (once: the list dragged back to the top stays there when the rows are laid out
 * again), and the menu's Portfolio entry opens the screen. With open positions left out of the daily P&L, the headers
 * show that of the positions closed today.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class PartitionedPortfolioJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void menuOpensThePartitionedPortfolio() {
        State state = run.server.getState();
        state.features.add("PARTITIONED_PORTFOLIO");
        state.features.add("ALLOWS_PARTITIONED_PORTFOLIO");
        state.addPosition("U1234567", 36285627, 10, 400.00); // VFIAX, last 452.10
        state.addPosition("U1234567", 265598, -40, 190.25); // 40 of the 100 AAPL sold today at the last
        for (int i = 0; i < 60; i++) { // 1 each of S00 to S59 at 10.00, last 10.00 to 69.00, between MSFT and TSLA
            state.addContract(new State.Contract(900000 + i, String.format("S%02d", i), "STK", "SMART", "USD", "STOCK " + i, 10 + i));
            state.addPosition("U1234567", 900000 + i, 1, 10);
        }
        run.login(AppRun.USER, AppRun.PASSWORD);
        PartitionedPortfolioActivity screen = run.waitForScreen(PartitionedPortfolioActivity.class, 20);
        // the account's partition and its subsections a security type, each with its daily P&L from the closes 1%
        // under the lasts and its market value: FUND 10 x 4.52 and 4521.00; STK (40 AAPL closed) 40 x 1.90 + 60 x 1.90
        // + 20 x 4.10 - 10 x 2.50 + 23.70 (S00 to S59) and 11415.00 + 8202.00 - 2505.00 + 2370.00; the first subsection
        // holds the positions
        run.waitFor(() -> rows(screen).contains("VFIAX"), 20);
        List<String> rows = rows(screen);
        int partition = rows.indexOf("U1234567");
        assertEquals(List.of("U1234567", "Daily P&L", "315.90", "Market value", "24003.00", "U1234567", "Details"), rows.subList(partition, partition + 7));
        int fund = rows.indexOf("FUND");
        assertEquals(List.of("FUND", "Daily P&L", "45.20", "Market value", "4521.00"), rows.subList(fund, fund + 5));
        int vfiax = rows.indexOf("VFIAX");
        assertEquals(List.of("10", "452.10", "4521.00", "400.00", "521.00", "VFIAX"), rows.subList(vfiax - 5, vfiax + 1));
        assertEquals(List.of("STK", "Daily P&L", "270.70", "Market value", "19482.00"), rows.subList(rows.indexOf("STK"), rows.indexOf("STK") + 5));
        assertTrue(partition < fund && fund < vfiax && vfiax < rows.indexOf("STK"));
        // the column header stands only over the positions: under the fund's line, none on the account's row
        assertTrue(rows.toString(), fund < rows.indexOf("INSTRUMENT") && rows.indexOf("INSTRUMENT") < vfiax);
        // a tap on Details shows the account's values, each beside its label: the net liquidation, the margin (a quarter
        // of the gross position value 24003.00 + 2 x 2505.00) and the excess liquidity above it, the unrealized P&L and
        // the realized P&L of the 40 AAPL sold today; no SMA
        AppRun.tap(screen.getWindow().getDecorView(), AppRun.find(screen.findViewById(R.id.portfolio_list), "Details"));
        run.waitFor(() -> rows(screen).contains("Net liq"), 20);
        rows = rows(screen);
        assertEquals(List.of("Net liq", "50305.00", "Maintenance margin", "7253.25", "Unrealized P&L", "5403.00", "Excess liquidity",
                "43051.75", "SMA", "Realized P&L", "76.00"), rows.subList(rows.indexOf("Net liq"), rows.indexOf("Net liq") + 11));
        // a press on Details that the list takes for a scroll (it cancels the press) is no tap: the values stay shown
        View list = screen.findViewById(R.id.portfolio_list), details = AppRun.find(list, "Details");
        int[] at = new int[2];
        details.getLocationInWindow(at);
        float x = at[0] + details.getWidth() / 2f, y = at[1] + details.getHeight() / 2f;
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, x, y, 0));
        run.waitFor(() -> !list.isLayoutRequested(), 20);
        assertTrue(rows(screen).toString(), rows(screen).contains("Net liq"));

        // the STK subsection, which starts collapsed, expands on a tap, becoming the positions holder
        tap(screen, "STK");
        // the fund goes; the list goes down to the stock searched for
        run.waitFor(() -> !rows(screen).contains("VFIAX"), 20);
        PortfolioActivityTest.search(run, screen, "tsla");
        run.waitFor(() -> run.current() == screen && rows(screen).contains("TSLA"), 20);
        rows = rows(screen);
        assertEquals(List.of("-10", "250.50", "-2505.00", "260.00", "95.00", "TSLA"), rows.subList(rows.indexOf("TSLA") - 5, rows.indexOf("TSLA") + 1));
        assertFalse(rows.contains("AAPL"));
        // the user drags the list back to its top, where it stays when he collapses and expands the account's partition
        run.waitFor(() -> rows(screen).contains("U1234567") || drag(screen), 20);
        tap(screen, "U1234567");
        run.waitFor(() -> !rows(screen).contains("STK"), 20);
        tap(screen, "U1234567");
        run.waitFor(() -> rows(screen).contains("AAPL"), 20);
        assertTrue(rows(screen).toString(), rows(screen).contains("FUND") && !rows(screen).contains("TSLA"));
        // the fund, which held the positions, folded when they moved (no column header over it); one tap opens it with them
        assertEquals(rows(screen).toString(), 1, Collections.frequency(rows(screen), "INSTRUMENT"));
        tap(screen, "FUND");
        run.waitFor(() -> rows(screen).contains("VFIAX") && !rows(screen).contains("AAPL"), 20);

        menu(1);
        run.waitForScreen(QuotesActivity.class, 20);
        menu(2);
        assertFalse(run.waitForScreen(PartitionedPortfolioActivity.class, 20).isFinishing());

        // with open positions left out of the daily P&L (the settings), the headers show that of the positions closed today
        SettingsJobTest.press(run, run.openFromMenu(8, ConfigurationActivity.class), "PNL_INCLUDE_OPEN_POSITION").onBackPressed();
        menu(2);
        PartitionedPortfolioActivity again = run.waitForScreen(PartitionedPortfolioActivity.class, 20);
        run.waitFor(() -> rows(again).contains("76.00"), 20);
        rows = rows(again);
        assertEquals(List.of("U1234567", "Daily P&L", "76.00", "Market value", "24003.00"), rows.subList(rows.indexOf("U1234567"), rows.indexOf("U1234567") + 5));
        assertEquals(List.of("FUND", "Daily P&L", "0.00", "Market value", "4521.00"), rows.subList(rows.indexOf("FUND"), rows.indexOf("FUND") + 5));
    }

    /** A finger drawn down the list, from its top to its bottom. */
    private static boolean drag(PartitionedPortfolioActivity screen) {
        View list = screen.findViewById(R.id.portfolio_list);
        int x = list.getWidth() / 2;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int y = 25; y < list.getHeight(); y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, list.getHeight() + 500, MotionEvent.ACTION_UP, x, list.getHeight() - 5, 0));
        return false;
    }

    private static List<String> rows(PartitionedPortfolioActivity screen) {
        return AppRun.texts(screen.findViewById(R.id.portfolio_list));
    }

    /** Taps the row of the text once the list shows it (a partition's rows are rebuilt after a tap). */
    private void tap(PartitionedPortfolioActivity screen, String text) {
        View row = run.waitFor(() -> AppRun.find(screen.findViewById(R.id.portfolio_list), text), 20);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    private void menu(int item) {
        ((NavigationView) run.current().findViewById(R.id.nav_menu_nav_view)).getMenu().performIdentifierAction(item, 0);
    }
}
