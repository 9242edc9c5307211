package atws.activity.funds;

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

/**
 * The server allows bond and fund data: a mutual fund found by the quotes search (its Fund section) opens its details,
 * whose fund description section loads the fund web app; its handshake names the fund and the server's data of it
 * (name, net asset value, the account's 12 shares) is handed to the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class FundJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void fundDescriptionGetsTheFundsData() throws Exception {
        run.server.getState().features.add("BOND_FUND_DATA_ALLOWED");
        run.server.getState().addPosition("U1234567", 36285627, 12, 440.00);
        run.login(AppRun.USER, AppRun.PASSWORD);
        Activity details = BookTraderJobTest.openDetails(run, "vanguard", "Fund", "VFIAX FUNDSERV", "452.10");
        run.waitFor(() -> AppRun.find(details.getWindow().getDecorView(), "Fund description"), 20);
        ShadowWebView page = run.loadWebApp(details, "mfunds");
        String script = run.script(page, "fund_data");
        assertTrue(script, script.contains("{\"symbol\":\"VFIAX\",\"name\":\"VANGUARD 500 INDEX ADMIRAL\",\"currency\":\"USD\",\"nav\":\"452.10\",\"position\":\"12\"}"));
    }
}
