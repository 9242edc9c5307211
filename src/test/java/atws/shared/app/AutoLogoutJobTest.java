package atws.shared.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import atws.activity.login.LoginActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/** The user leaves the app past its auto logout time: the app logs him out, and on his return it shows the login screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class AutoLogoutJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void theUserBackAfterTheTimeSeesTheLoginScreen() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        run.waitForScreen(PortfolioActivity.class, 20);
        assertTrue(BaseTwsPlatform.isCurrentActive()); // the platform is active while a screen shows
        run.leave();
        assertFalse(BaseTwsPlatform.isCurrentActive());
        // the time away, a minute past the auto logout's
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(AutoLogoutManager.getTimeoutMinutes() + 1));
        run.waitFor(() -> AutoLogoutManager.getLogoutReason() == AutoLogoutManager.LogoutReason.TIMEOUT_LOGOUT, 20);
        run.comeBack();
        assertTrue(AppRun.texts(run.waitForScreen(LoginActivity.class, 20).findViewById(R.id.login_button)).contains("Login"));
    }
}
