package atws.activity.homepage;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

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
import standin.Fix;
import standin.Session;

/**
 * A user whom the server allows the home page sees it first after the login, with the page that the server's web app list
 * names; when the server withdraws it, the portfolio replaces it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class HomepageJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void homePageShowsFirstUntilWithdrawn() throws Exception {
        run.server.getState().features.add("HOMEPAGE_ALLOWED");
        run.login(AppRun.USER, AppRun.PASSWORD);
        HomepageActivity home = run.waitForScreen(HomepageActivity.class, 20);
        WebView web = (WebView) home.findViewById(R.id.tws_web_view);
        String url = run.waitFor(() -> Shadows.shadowOf(web).getLastLoadedUrl(), 20);
        assertEquals("https://localhost/home", url);

        // the server withdraws the home page: the app leaves it for the portfolio
        run.server.getState().features.remove("HOMEPAGE_ALLOWED");
        Session session = run.server.getSessions().get(run.server.getSessions().size() - 1);
        session.send(new Fix("AF").add(6075, String.join(",", run.server.getState().features)));
        run.waitForScreen(PortfolioActivity.class, 20);
    }
}
