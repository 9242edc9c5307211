package atws.activity.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.control.Control;
import atws.activity.portfolio.PortfolioActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/** The user opens the news from the menu, sees the stand-in's headlines of the held contracts, and opens an article. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class NewsJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void headlinesThenAnArticle() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        NavigationView nav = (NavigationView) run.waitForScreen(PortfolioActivity.class, 20).findViewById(R.id.nav_menu_nav_view);
        nav.getMenu().performIdentifierAction(4, 0);
        NewsAndVideoActivity news = run.waitForScreen(NewsAndVideoActivity.class, 20);
        ListView list = (ListView) news.findViewById(R.id.live_orders_list);
        run.waitFor(() -> AppRun.texts(list).toString().contains("Apple unveils new devices"), 20);
        // the portfolio news: AAPL's and MSFT's, which the account holds, not the general one
        assertTrue(AppRun.texts(list).toString().contains("Microsoft earnings beat estimates"));
        assertFalse(AppRun.texts(list).toString().contains("Stocks close higher as rates hold"));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.texts(list.getChildAt(i)).toString().contains("Apple unveils new devices")) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        NewsDetailsActivity article = run.waitForScreen(NewsDetailsActivity.class, 20);
        run.waitFor(() -> AppRun.texts(article.getWindow().getDecorView()).contains("By Wire"), 20);
        assertTrue(AppRun.texts(article.getWindow().getDecorView()).contains("Apple unveils new devices"));
        WebView body = (WebView) article.findViewById(R.id.news_web_view);
        assertTrue(Shadows.shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Apple showed its new devices today."));
        // once the news reader web app is allowed (CLEAR_HALTED), the headline opens there titled with its title, not its source
        article.onBackPressed();
        run.waitForScreen(NewsAndVideoActivity.class, 20);
        Control.getInstance().allowedFeatures().enableFeature("CLEAR_HALTED");
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.texts(list.getChildAt(i)).toString().contains("Apple unveils new devices")) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        RestWebAppNewsDetailsActivity reader = run.waitForScreen(RestWebAppNewsDetailsActivity.class, 20);
        assertEquals("Apple unveils new devices", ((TextView) reader.getTwsToolbar().getTitleView()).getText().toString());
        // the portfolio news screen (the portfolio news link's, where picture in picture is supported) lists in the portfolio news mode
        reader.startActivity(new Intent(reader, PortfolioNewsListActivity.class));
        PortfolioNewsListActivity portfolioNews = run.waitForScreen(PortfolioNewsListActivity.class, 20);
        assertEquals("PORTFOLIO_NEWS", portfolioNews.getSupportFragmentManager().findFragmentById(R.id.fragment_holder).getArguments()
                .getString("atws.activity.newslistactivity.mode"));
    }
}
