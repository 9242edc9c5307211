package atws.activity.quotes;

import static org.junit.Assert.assertFalse;

import android.support.design.widget.NavigationView;
import android.view.View;
import android.webkit.WebView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.webdrv.WebDrivenWebAppProcessor;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.WatchlistHandlers;

/** The quotes screen's page menu opens the column chooser; the columns chosen there are what the rows show. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class QuotesColumnsJobTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /** MSFT's row shows last, bid and ask; "Last" and "Change %" chosen, it shows its last and change in percent only. */
    @Test
    public void chosenColumnsShowInTheRows() throws Exception {
        run.server.getState().features.add("PNL_INCLUDE_OPEN_POSITION"); // the user's watchlists are kept on the server
        WatchlistHandlers.store(run.server.getState(), AppRun.USER, new WatchlistHandlers.Page("1", "Tech", "272093@SMART"));
        run.login(AppRun.USER, AppRun.PASSWORD);
        run.waitFor(() -> run.current().findViewById(R.id.nav_menu_nav_view) != null, 20);
        ((NavigationView) run.current().findViewById(R.id.nav_menu_nav_view)).getMenu().performIdentifierAction(1, 0);
        QuotesActivity quotes = run.waitForScreen(QuotesActivity.class, 20);
        run.waitFor(() -> AppRun.texts(quotes.getWindow().getDecorView()).containsAll(List.of("410.10", "410.05")), 20);
        run.agree();
        run.waitFor(() -> AppRun.find(AppRun.dialog(), "No"), 10).performClick(); // no import

        quotes.findViewById(R.id.vertical_ellipsis_icon_id).performClick(); // the page menu
        View item = run.waitFor(() -> AppRun.find(AppRun.dialog(), "Manage columns"), 10);
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        WebAppColumnsChooserActivity chooser = run.waitForScreen(WebAppColumnsChooserActivity.class, 20);
        WebView web = (WebView) chooser.findViewById(R.id.tws_web_view);
        ShadowWebView page = Shadows.shadowOf(web);
        String url = run.waitFor(page::getLastLoadedUrl, 60); // the stand-in's chooser page
        // the device's part: the page finishes loading and runs the app's two scripts, after which the app shakes hands
        page.getWebViewClient().onPageFinished(web, url);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        run.idle();
        // the page's script sends the columns that the user picked
        ((WebDrivenWebAppProcessor) page.getJavascriptInterface("native"))
                .sendToNativeApp("{\"action\":\"selection\",\"data\":{\"selected_columns\":[\"1\",\"4\"]}}");
        run.waitFor(() -> run.current() == quotes, 20);
        run.waitFor(() -> AppRun.texts(quotes.getWindow().getDecorView()).containsAll(List.of("CHANGE %", "410.10", "1.01%")), 20);
        assertFalse(AppRun.texts(quotes.getWindow().getDecorView()).contains("410.05")); // no bid
    }
}
