/*
 * Logs in, reaches the news and video screen through the portfolio screen's menu, loads its video
 * web app, has the page ask for the extended size, then recreates the activity and checks its new
 * instance.
 */
package atws.activity.video;

import android.support.design.widget.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.news.NewsAndVideoActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.webdrv.WebDrivenWebAppProcessor;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/** The news and video screen's video web app, gone full screen under its title, stays so when the user turns the device (the screen is recreated). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class VideoFullScreenJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void fullScreenVideoStaysSoWhenTheScreenIsRecreated() throws Exception {
        run.login(AppRun.USER, AppRun.PASSWORD);
        NavigationView nav = (NavigationView) run.waitForScreen(PortfolioActivity.class, 20).findViewById(R.id.nav_menu_nav_view);
        // The 4 is passed as the menu item's identifier, not as a position in the menu as
        // AppRun.openFromMenu does.
        nav.getMenu().performIdentifierAction(4, 0);
        NewsAndVideoActivity screen = run.waitForScreen(NewsAndVideoActivity.class, 20);
        WebDrivenWebAppProcessor bridge = (WebDrivenWebAppProcessor) run.loadWebApp(screen, "video").getJavascriptInterface("native");
        bridge.sendToNativeApp("{\"action\":\"toggle_webapp_size\",\"data\":{\"size\":\"extended\",\"title\":\"Clip\"}}");
        run.waitFor(() -> AppRun.texts(screen.getWindow().getDecorView()).contains("Clip"), 20);
        // AppRun.idle takes the top controller's instance as the current screen, so the wait below
        // ends once the recreated activity has replaced the old one.
        screen.recreate();
        NewsAndVideoActivity turned = run.waitFor(() -> run.current() != screen ? (NewsAndVideoActivity) run.current() : null, 20);
        // The title still showing and the tabs hidden together show that the extended size
        // outlived the recreation.
        run.waitFor(() -> AppRun.texts(turned.getWindow().getDecorView()).contains("Clip") && !turned.findViewById(R.id.tabs).isShown(), 20);
    }
}
