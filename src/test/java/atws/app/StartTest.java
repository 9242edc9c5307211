package atws.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import atws.activity.quotes.QuotesActivity;


/**
 * The README's start: the app starts from its launcher in TwsApp, the user logs in on the login
 * screen against the server stand-in, and the screen after the login shows the user's account.
 * Each screen that opens is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class StartTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void startLogInAndSeeTheAccount() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TwsApp);
        assertNull(TwsApp.getInstance().getInitError());
        run.login(AppRun.USER, AppRun.PASSWORD);
        DrawerLayout menu = run.openMenu();
        run.waitFor(() -> AppRun.texts(menu).contains(run.server.getState().user(AppRun.USER).accounts.get(0)), 20);
        System.out.println("screen: " + AppRun.describe(run.current()) + " menu " + AppRun.texts(menu));
        assertTrue(AppRun.describe(run.current()).contains("This is a paper trading account"));
        run.agree();
        Activity quotes = run.openFromMenu(0, QuotesActivity.class);
        run.idle();
        assertFalse(AppRun.describe(quotes), AppRun.describe(quotes).contains("This is a paper trading account"));
    }
}
