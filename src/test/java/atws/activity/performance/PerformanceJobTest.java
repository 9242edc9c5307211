package atws.activity.performance;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import atws.activity.booktrader.BookTraderJobTest;
import atws.app.AppRun;
import atws.app.ShadowDialogs;
import standin.State;

/**
 * The user's market data of AAPL is displayed ("d" in its availability) and the server allows performance details: the
 * stock's details load the performance web app, whose handshake names AAPL; the server's performance of it (a share's
 * value, the account's 100 shares bought at 150.00 with their P&L) is handed to the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class PerformanceJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void detailsPerformanceSectionGetsThePosition() throws Exception {
        State state = run.server.getState();
        state.features.add("PERFORMANCE_DETAILS_ALLOWED");
        state.contracts.get(265598).availability = "RPd";
        run.login(AppRun.USER, AppRun.PASSWORD);
        Activity details = BookTraderJobTest.openDetails(run, "apple");
        ShadowWebView page = run.loadWebApp(details, "performance");
        String script = run.script(page, "performance_data");
        assertTrue(script, script.contains("{\"symbol\":\"AAPL\",\"quantity\":\"1\",\"value\":\"190.25\",\"position\":\"100\",\"unrealized_pnl\":\"4025.00\"}"));
    }
}
