package atws.activity.fyi;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.portfolio.PortfolioActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/** The server holds an unread FYI for the user: after the login the toolbar's FYI button shows, and it opens the FYI, which shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class FyiJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void unreadFyiShows() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        Activity portfolio = run.waitForScreen(PortfolioActivity.class, 20);
        View button = run.waitFor(() -> {
            View view = portfolio.findViewById(R.id.fyi_icon);
            return view != null && view.isShown() ? view : null;
        }, 20);
        button.performClick();
        Activity fyis = run.waitForScreen(NotificationActivity.class, 20);
        run.waitFor(() -> AppRun.texts(fyis.getWindow().getDecorView()).contains("Your statement is ready"), 20);
        assertTrue(AppRun.texts(fyis.getWindow().getDecorView()).contains(" FYIs (1)"));
    }
}
