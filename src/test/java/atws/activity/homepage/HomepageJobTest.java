package atws.activity.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import atws.activity.news.RestWebAppNewsDetailsActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.webdrv.WebDrivenWebAppProcessor;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.Fix;
import standin.Session;
import standin.WebServer;

/**
 * A user whom the server allows the home page sees it first after the login, with the page that the server's web app list
 * names, whose top positions section gets the account's positions from the server and its news sections the general and
 * the portfolio headlines, and a general headline opens its article in the news reader; when the server withdraws it, the
 * portfolio replaces it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class HomepageJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void homePageShowsFirstUntilWithdrawn() throws Exception {
        run.server.getState().features.addAll(List.of("HOMEPAGE_ALLOWED", "CAN_OPEN_NEWS"));
        run.login(AppRun.USER, AppRun.PASSWORD);
        HomepageActivity home = run.waitForScreen(HomepageActivity.class, 20);
        WebView web = (WebView) home.findViewById(R.id.tws_web_view);
        String url = run.waitFor(() -> Shadows.shadowOf(web).getLastLoadedUrl(), 20);
        assertEquals("https://localhost/home", url);
        // the page loaded (the device's part: it finishes and runs the app's two scripts, then the app shakes hands), its
        // top positions section asks for them: the account's positions reach the page, largest market value first
        ShadowWebView page = Shadows.shadowOf(web);
        page.getWebViewClient().onPageFinished(web, url);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        run.idle();
        ((WebDrivenWebAppProcessor) page.getJavascriptInterface("native")).sendToNativeApp("{\"action\":\"get_top_positions\",\"data\":{}}");
        String script = run.script(page, "top_positions");
        assertTrue(script, script.contains("\"data\":[{\"symbol\":\"AAPL\",\"position\":\"100\",\"market_value\":\"19025.00\"},"
                + "{\"symbol\":\"MSFT\",\"position\":\"20\",\"market_value\":\"8202.00\"},{\"symbol\":\"TSLA\""));
        // its news sections ask for their headlines: the general ones, then those of the held contracts
        ((WebDrivenWebAppProcessor) page.getJavascriptInterface("native")).sendToNativeApp("{\"action\":\"get_top_news\",\"data\":{}}");
        script = run.script(page, "\"top_news\"");
        assertTrue(script, script.contains("Stocks close higher as rates hold") && !script.contains("Apple unveils new devices"));
        // the user opens that headline: the news reader's page (the server's web app list names it) loads with its id, and its
        // script fetches the article through the app from the page's server: the article's text reaches the page
        String newsId = script.replaceAll("(?s).*\\{\"id\":\"([^\"]+)\",\"headline\":\"Stocks close.*", "$1");
        ((WebDrivenWebAppProcessor) page.getJavascriptInterface("native")).sendToNativeApp("{\"action\":\"open_news\",\"data\":{\"newsId\":\"" + newsId + "\"}}");
        WebView reader = (WebView) run.waitForScreen(RestWebAppNewsDetailsActivity.class, 20).findViewById(R.id.tws_web_view);
        String site = WebServer.start(run.server.getState());
        String reading = run.waitFor(() -> Shadows.shadowOf(reader).getLastLoadedUrl(), 20);
        assertTrue(reading, reading.startsWith(site + "/news-reader.html?newsId=" + newsId + "&"));
        ((WebDrivenWebAppProcessor) Shadows.shadowOf(reader).getJavascriptInterface("native")).nativeHttpRequest("{\"url\":\"" + site + "/news?id="
                + Uri.parse(reading).getQueryParameter("newsId") + "\",\"method\":\"GET\",\"timeout\":5000,\"requestID\":\"article\"}");
        script = run.script(Shadows.shadowOf(reader), "nativeHttpResponse");
        assertTrue(script, script.contains("\"status\":200") && script.contains("Markets rose across the board."));
        run.current().onBackPressed();
        run.waitForScreen(HomepageActivity.class, 20);
        ((WebDrivenWebAppProcessor) page.getJavascriptInterface("native")).sendToNativeApp("{\"action\":\"get_top_portfolio_news\",\"data\":{}}");
        script = run.script(page, "top_portfolio_news");
        assertTrue(script, script.contains("Apple unveils new devices") && !script.contains("Stocks close higher as rates hold"));

        // the server withdraws the home page: the app leaves it for the portfolio
        run.server.getState().features.remove("HOMEPAGE_ALLOWED");
        Session session = run.server.getSessions().get(run.server.getSessions().size() - 1);
        session.send(new Fix("AF").add(6075, String.join(",", run.server.getState().features)));
        run.waitForScreen(PortfolioActivity.class, 20);
    }
}
