package atws.activity.config;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import atws.activity.links.WebViewActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/**
 * The settings' Account management signs the user on to the account management service (single sign-on, answered with the
 * session token of his login) and opens the page that the service names in the web view: for a-jones, who picked his second
 * account, that account's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class AccountManagementJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void accountManagementOpensThePickedAccountsPage() throws Exception {
        // the service is the key service's authenticator manager, which the key library's setting points at (the run's)
        run.login("a-jones", "pass123");
        PortfolioActivity portfolio = run.waitForScreen(PortfolioActivity.class, 20);
        portfolio.findViewById(R.id.acc_spinner).performClick();
        ((View) run.waitFor(() -> AppRun.find(AppRun.dialog(), "U7654322"), 20).getParent()).performClick();
        SettingsJobTest.pressSetting(run, "LAUNCH_ACCOUNT_MANAGEMENT");
        WebView page = (WebView) run.waitForScreen(WebViewActivity.class, 30).findViewById(R.id.tws_web_view);
        assertEquals(run.keys.getUrl().replace("/AuthenticatorMgr", "/Page") + "?user=a-jones&acct=U7654322&action=ACCT_MGMT_MAIN",
                run.waitFor(() -> Shadows.shadowOf(page).getLastLoadedUrl(), 20));
    }
}
