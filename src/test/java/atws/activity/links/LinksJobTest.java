package atws.activity.links;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.NavigationView;
import android.webkit.WebView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import atws.activity.portfolio.PortfolioActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/** The links that the server gives show where the user meets them: the tour offered after the login, and the menu's account links. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class LinksJobTest {

    @Rule
    public final AppRun run = new AppRun();

    /** The server's mobile_tour link: the tour offered after the login loads it; its "account" link: the menu's manage list shows it. */
    @Test
    public void tourAndAccountLinksShown() {
        run.server.getState().links.get("mobile_tour").put("Mobile Tour", "https://localhost/tour/j-smith");
        run.server.getState().links.get("account").put("Trade Confirmations", "https://localhost/account/confirms");
        run.login(AppRun.USER, AppRun.PASSWORD);
        PortfolioActivity portfolio = run.waitForScreen(PortfolioActivity.class, 20);
        run.agree();
        run.waitFor(() -> AppRun.find(AppRun.dialog(), "Yes"), 10).performClick(); // the tour's offer
        MobileTourActivity tour = run.waitForScreen(MobileTourActivity.class, 15);
        WebView web = (WebView) tour.findViewById(R.id.tourWebView);
        assertEquals("https://localhost/tour/j-smith", run.waitFor(() -> Shadows.shadowOf(web).getLastLoadedUrl(), 15));
        tour.findViewById(R.id.tourCloseIcon).performClick();
        run.waitFor(() -> run.current() == portfolio, 15);

        run.openMenu();
        NavigationView nav = (NavigationView) portfolio.findViewById(R.id.nav_menu_nav_view);
        nav.getMenu().findItem(Short.MAX_VALUE).getActionView().findViewById(R.id.manage_btn).performClick(); // the menu's footer
        AccountLinksActivity links = run.waitForScreen(AccountLinksActivity.class, 15);
        run.waitFor(() -> AppRun.texts(links.getWindow().getDecorView()).containsAll(List.of("Statements", "Trade Confirmations")), 15);
        assertEquals(List.of("Account management", "Statements", "Trade Confirmations"), AppRun.texts(links.getWindow().getDecorView()));
    }
}
