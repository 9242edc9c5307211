package atws.activity.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import atws.activity.config.ConfigurationActivity;
import atws.activity.image.StartupActivity;
import atws.activity.launcher.LauncherActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.news.NewsAndVideoActivity;
import atws.app.R;

@RunWith(RobolectricTestRunner.class)
public class NavMenuTest {

    @Test
    public void newsItemOpensTheNewsListOverTheBlankRoot() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Robolectric.buildActivity(StartupActivity.class).setup();
        ConfigurationActivity config = Robolectric.buildActivity(ConfigurationActivity.class,
                new Intent().putExtra("from_nav_menu", true)).setup().get();
        NavigationView nav = (NavigationView) config.findViewById(R.id.nav_menu_nav_view);
        nav.getMenu().performIdentifierAction(4, 0);
        assertTrue(config.isFinishing());

        NavMenuBlankActivity blank = Robolectric.buildActivity(NavMenuBlankActivity.class).setup().get();
        Intent next = Shadows.shadowOf(blank).getNextStartedActivity();
        assertEquals(NewsAndVideoActivity.class.getName(), next.getComponent().getClassName());

        NewsAndVideoActivity news = Robolectric.buildActivity(NewsAndVideoActivity.class, next).setup().get();
        assertFalse(news.isFinishing());
        ListView headlines = (ListView) news.findViewById(R.id.live_orders_list);
        assertNotNull(headlines.getAdapter());
    }
}
