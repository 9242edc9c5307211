package atws.activity.quotes;

import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.login.LoginActivity;
import atws.activity.navmenu.LogoutTest;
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

    /**
     * MSFT's row shows last, bid and ask; "Last" and "Change %" chosen, it shows its last and change in percent only, also
     * after the user logs out and in again; the next user on the device, a-jones, sees his own server page.
     */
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

        // logged out and in again, the page keeps the columns chosen
        QuotesActivity again = logoutAndLogin(AppRun.USER, AppRun.PASSWORD);
        run.waitFor(() -> AppRun.texts(again.getWindow().getDecorView()).containsAll(List.of("CHANGE %", "410.10", "1.01%")), 20);
        assertFalse(AppRun.texts(again.getWindow().getDecorView()).contains("410.05"));

        // the next user on the device sees his own server page "Mine" (IBM), not the last user's "Tech"
        WatchlistHandlers.store(run.server.getState(), "a-jones", new WatchlistHandlers.Page("1", "Mine", "8314@SMART"));
        QuotesActivity next = logoutAndLogin("a-jones", "pass123");
        run.waitFor(() -> AppRun.texts(next.getWindow().getDecorView()).containsAll(List.of("Mine", "165.40")), 20);
        assertFalse(AppRun.texts(next.getWindow().getDecorView()).contains("Tech"));
    }

    private QuotesActivity logoutAndLogin(String user, String password) throws Exception {
        LoginActivity login = LogoutTest.logout(run);
        Thread.sleep(1000); // the user's moment: the app ignores a login within a second of the last one's start
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        run.waitFor(() -> run.current() != login, 40);
        return run.openFromMenu(0, QuotesActivity.class);
    }
}
