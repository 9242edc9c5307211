/*
 * Enables research and news on the server, logs in and opens Microsoft's stock details through the
 * search. It opens the research section by its title bar and waits for the HTML loaded into its
 * WebView to carry MSFT's heading and last. It then opens News and checks that the headline list
 * holds a Microsoft story and no Apple one.
 */
package atws.activity.contractdetails2;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import atws.activity.booktrader.BookTraderJobTest;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/** A stock's details hold its research and news sections; opened, they show the server's research page and the headlines of that stock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class ResearchJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void stockDetailsShowItsResearch() {
        // Both features are added before login.
        run.server.getState().features.add("RESEARCH_ALLOWED");
        run.server.getState().features.add("NEWS_ALLOWED");
        run.login(AppRun.USER, AppRun.PASSWORD);
        // "micro" is the search text; the other arguments narrow the pick to the stock row for
        // MSFT on SMART with a last of 410.10.
        Activity details = BookTraderJobTest.openDetails(run, "micro", "Stock", "MSFT SMART", "410.10");
        View title = run.waitFor(() -> AppRun.find(details.getWindow().getDecorView(), "Research:"), 15);
        ((View) title.getParent()).performClick(); // the section's title bar opens the section
        WebView page = (WebView) details.findViewById(R.id.research_view);
        // The page is loaded as data rather than by URL, so the check reads the HTML string;
        // isShown comes first, so the content is only read once the section is open.
        run.waitFor(() -> page.isShown() && String.valueOf(Shadows.shadowOf(page).getLastLoadDataWithBaseURL().data)
                .contains("<h3>MICROSOFT CORP (MSFT)</h3><p>Last 410.10 USD on SMART</p>"), 15);
        // its News section: the headlines of MSFT only
        View news = run.waitFor(() -> AppRun.find(details.getWindow().getDecorView(), "News"), 15);
        ((View) news.getParent()).performClick();
        ListView headlines = (ListView) details.findViewById(R.id.news_list);
        // Waiting for the Microsoft headline first means the list has loaded, so the check after
        // it cannot pass on an empty list.
        run.waitFor(() -> AppRun.texts(headlines).toString().contains("Microsoft earnings beat estimates"), 15);
        assertFalse(AppRun.texts(headlines).toString().contains("Apple unveils new devices"));
    }
}
