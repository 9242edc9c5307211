package atws.activity.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import app.control.Control;
import atws.activity.image.StartupActivity;
import atws.activity.launcher.LauncherActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.webdrv.RestWebAppDescriptor;
import atws.activity.webdrv.WebAppType;
import atws.activity.webdrv.restapiwebapp.WebAppUrlParams;

@RunWith(RobolectricTestRunner.class)
public class HomepageActivityTest {

    @Test
    public void homepageLeavesForPortfolioWhenItsWebAppIsWithdrawn() throws Exception {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Robolectric.buildActivity(StartupActivity.class).setup();
        RestWebAppDescriptor.createDescriptors("{\"webapps\":[{\"type\":\"home\",\"url\":\"https://localhost/home\"},"
                + "{\"type\":\"nosuch\",\"url\":\"https://localhost/x\"},{\"type\":\"news-reader\"}]}");
        WebAppUrlParams home = RestWebAppDescriptor.byType(WebAppType.HOMEPAGE).getRestConfig();
        assertEquals("https://localhost/home", home.getBaseUrl());
        assertTrue(home.isSkipSsoAuthentication());
        assertNull(RestWebAppDescriptor.byType(WebAppType.NEWS_READER));
        assertFalse(HomepageActivity.isHomePageAllowed());
        Control.getInstance().allowedFeatures().update(Collections.singletonList("HOMEPAGE_ALLOWED"));
        assertTrue(HomepageActivity.isHomePageAllowed());

        HomepageActivity activity = Robolectric.buildActivity(HomepageActivity.class,
                new Intent().putExtra("atws.intent.counter", 1).putExtra("from_nav_menu", true)).setup().get();
        assertFalse(activity.isFinishing());
        RestWebAppDescriptor.createDescriptors("{\"webapps\":[]}");
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(PortfolioActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("from_nav_menu", false));
    }
}
