package atws.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import atws.activity.news.NewsAndVideoActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.quotes.QuotesActivity;
import atws.activity.webdrv.WebDrivenWebAppProcessor;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.Session;
import standin.WebServer;

/** The news and video screen's video web app shows the page that the stand-in hands over and fetches through the app; leaving it ends the subscription. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class VideoWebAppJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void videoPageLoadsThenItsSubscriptionEnds() throws Exception {
        run.login(AppRun.USER, AppRun.PASSWORD);
        NavigationView nav = (NavigationView) run.waitForScreen(PortfolioActivity.class, 20).findViewById(R.id.nav_menu_nav_view);
        nav.getMenu().performIdentifierAction(4, 0);
        NewsAndVideoActivity screen = run.waitForScreen(NewsAndVideoActivity.class, 20);
        WebView web = (WebView) screen.findViewById(R.id.tws_web_view);
        run.loadWebApp(screen, "video");

        // the page's script fetches a URL through the app (native.nativeHttpRequest); the answer goes back to the page
        WebDrivenWebAppProcessor bridge = (WebDrivenWebAppProcessor) Shadows.shadowOf(web).getJavascriptInterface("native");
        String site = WebServer.start(run.server.getState());
        bridge.nativeHttpRequest("{\"url\":\"" + site + "/video.html\",\"method\":\"GET\",\"timeout\":5000,\"requestID\":\"r1\"}");
        String answer = run.waitFor(() -> answer(web, "r1"), 20);
        assertTrue(answer, answer.startsWith("javascript:nativeHttpResponse({\"status\":200,") && answer.contains("video web app of the stand-in"));
        // a page the server does not have: the fetch fails and the page hears status -1
        bridge.nativeHttpRequest("{\"url\":\"" + site + "/none.html\",\"method\":\"GET\",\"timeout\":5000,\"requestID\":\"r2\"}");
        assertEquals("javascript:nativeHttpResponse({\"status\":-1,\"requestID\":\"r2\"})", run.waitFor(() -> answer(web, "r2"), 20));

        Session session = run.server.getSessions().get(run.server.getSessions().size() - 1);
        String subscription = ((String) session.getValue("webapp.VIDEO")).substring("open ".length());
        ((NavigationView) screen.findViewById(R.id.nav_menu_nav_view)).getMenu().performIdentifierAction(1, 0);
        run.waitForScreen(QuotesActivity.class, 20);
        run.waitFor(() -> ("cancelled " + subscription).equals(session.getValue("webapp.VIDEO")), 20);
    }

    /** The script that the app last ran in the page, if it answers the request. */
    private static String answer(WebView web, String requestId) {
        String script = Shadows.shadowOf(web).getLastEvaluatedJavascript();
        return script != null && script.contains("\"requestID\":\"" + requestId + "\"") ? script : null;
    }
}
