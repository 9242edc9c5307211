/*
 * Starts the app on the login screen, sets DEBUG_KEYS in the settings and sends an O key release,
 * which opens the login options screen. There it climbs from the "Public network" text to its
 * clickable row and checks that one click turns the public network setting on.
 */
package atws.activity.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.config.LoginOptionsActivity;
import atws.app.AppRun;
import atws.app.ShadowDialogs;
import atws.shared.persistent.ApplicationSettings;

/** The login screen's hot key O opens the login options, whose changes are saved in the settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class LoginOptionsTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void hotKeyOpensTheOptionsAndAChangeIsSaved() {
        Activity login = run.start();
        // Set before the key is sent to the login screen.
        ApplicationSettings.instance.putBoolean("DEBUG_KEYS", true);
        login.onKeyUp(KeyEvent.KEYCODE_O, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_O));
        Activity options = run.waitForScreen(LoginOptionsActivity.class, 10);
        View row = run.waitFor(() -> AppRun.find(options.getWindow().getDecorView(), "Public network"), 10);
        // The found view is the label; its parents are walked up to the first clickable one, the
        // row that takes the click.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        assertTrue(AppRun.texts(options.getWindow().getDecorView()).containsAll(List.of("Farm", "Trader version")));
        // Checking false first shows that the click, not the starting settings, turned the setting
        // on.
        assertFalse(ApplicationSettings.instance.isPublicNetwork());
        row.performClick();
        assertTrue(ApplicationSettings.instance.isPublicNetwork());
    }
}
