package atws.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.navmenu.LogoutTest;
import atws.activity.portfolio.PortfolioActivity;
import atws.app.AppRun;
import atws.app.ShadowDialogs;

/**
 * An applicant (the server's features name him APPLICANT) logs in: the portfolio asks him to complete his application,
 * and "Not now" closes that dialog, leaving the portfolio to him.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class ApplicantJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void applicantClosesCompleteApplicationWithNotNow() {
        run.login("c-davis", "apply1");
        PortfolioActivity screen = run.waitForScreen(PortfolioActivity.class, 20);
        View notNow = run.waitFor(() -> AppRun.find(AppRun.dialog(), "Not now"), 20);
        assertEquals(List.of("Complete your application", "Ready to start trading?",
                "You can trade once your account application is complete.", "Complete application", "Not now"), AppRun.texts(AppRun.dialog()));

        notNow.performClick();
        // the app goes on to its next prompt, the feature intro
        run.waitFor(() -> AppRun.find(AppRun.dialog(), "No thanks"), 20).performClick();
        assertEquals(screen, run.current());
        assertTrue(AppRun.texts(run.openMenu()).contains("U3330001"));
        assertNull(AppRun.describe(LogoutTest.logout(run)), AppRun.dialog()); // his logout shows the plain login screen
    }
}
