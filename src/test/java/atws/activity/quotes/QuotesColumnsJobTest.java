package atws.activity.quotes;

import static org.junit.Assert.assertFalse;

import android.view.View;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

    @Rule
    public final AppRun run = new AppRun();

    /** MSFT's row shows last, bid and ask; "Last" and "Change %" chosen, it shows its last and change in percent only. */
    @Test
    public void chosenColumnsShowInTheRows() throws Exception {
        QuotesActivity quotes = QuotesEditJobTest.openServerPage(run, new WatchlistHandlers.Page("1", "Tech", "272093@SMART"), "410.10", "410.05");

        quotes.findViewById(R.id.vertical_ellipsis_icon_id).performClick(); // the page menu
        View item = run.waitFor(() -> AppRun.find(AppRun.dialog(), "Manage columns"), 10);
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        ShadowWebView page = run.loadWebApp(run.waitForScreen(WebAppColumnsChooserActivity.class, 20), "column chooser");
        // the page's script sends the columns that the user picked
        ((WebDrivenWebAppProcessor) page.getJavascriptInterface("native"))
                .sendToNativeApp("{\"action\":\"selection\",\"data\":{\"selected_columns\":[\"1\",\"4\"]}}");
        run.waitFor(() -> run.current() == quotes, 20);
        run.waitFor(() -> AppRun.texts(quotes.getWindow().getDecorView()).containsAll(List.of("CHANGE %", "410.10", "1.01%")), 20);
        assertFalse(AppRun.texts(quotes.getWindow().getDecorView()).contains("410.05")); // no bid
    }
}
