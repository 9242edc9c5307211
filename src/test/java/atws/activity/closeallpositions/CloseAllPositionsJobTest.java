/*
 * Logs in, waits for the portfolio to list AAPL, then finds the portfolio's page menu item keyed
 * "CloseAllPositions" and runs its action. On the close-all screen it confirms, presses Transmit
 * in the prompt that names all three closing orders, and checks that the portfolio, once back on
 * screen, drops the closed positions.
 */
package atws.activity.closeallpositions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.portfolio.PortfolioActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.shared.activity.config2.PageConfigItem;

/** Close all positions from the portfolio screen's menu: the stand-in's prompt names the orders, Transmit closes them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class CloseAllPositionsJobTest {

    @Rule
    public final AppRun run = new AppRun();

    /**
     * Collects the text of every view under the portfolio list, so a contains check matches a
     * symbol shown in any row.
     */
    private static List<String> rows(PortfolioActivity screen) {
        return AppRun.texts(screen.findViewById(R.id.portfolio_list));
    }

    @Test
    public void closesThePositionsAfterThePrompt() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        PortfolioActivity portfolio = run.waitForScreen(PortfolioActivity.class, 20);
        // The enabled check below runs only after the positions have reached the screen.
        run.waitFor(() -> rows(portfolio).contains("AAPL"), 20);
        // The loop keeps the last item with the key; if there is none, item stays null and the
        // next line throws a NullPointerException rather than failing an assertion.
        PageConfigItem<?> item = null;
        for (PageConfigItem<?> each : portfolio.configItemsList()) {
            if ("CloseAllPositions".equals(each.getKey())) {
                item = each;
            }
        }
        assertTrue(item.isEnabled());
        item.getAction().run();
        CloseAllPositionsActivity screen = run.waitForScreen(CloseAllPositionsActivity.class, 20);
        run.idle();
        screen.findViewById(R.id.cap_confirm).performClick();
        // AAPL 100 and MSFT 20 are sold, TSLA -10 bought back
        run.waitFor(() -> AppRun.find(AppRun.dialog(), "Close 3 positions of U1234567: SELL 100 AAPL, SELL 20 MSFT, BUY 10 TSLA"), 20);
        AppRun.find(AppRun.dialog(), "Transmit").performClick();
        run.waitFor(() -> run.current() == portfolio, 20);
        // Only AAPL's disappearance is waited for; MSFT is then checked once, without a wait.
        run.waitFor(() -> !rows(portfolio).contains("AAPL"), 20);
        assertFalse(rows(portfolio).contains("MSFT"));
    }
}
