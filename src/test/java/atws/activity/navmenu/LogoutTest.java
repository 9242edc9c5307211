package atws.activity.navmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.EditText;

import java.util.Map;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.control.Control;
import atws.activity.login.LoginActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/**
 * The user logs out from the navigation menu's footer and confirms: the session ends and the login screen shows; the
 * next user who logs in there sees only his own accounts, and his logout shows the login screen again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class LogoutTest {

    @Rule
    public final AppRun run = new AppRun();

    /** Logs out from the menu's footer, confirms, and returns the login screen. */
    public static LoginActivity logout(AppRun run) {
        run.openMenu();
        Menu menu = ((NavigationView) run.current().findViewById(R.id.nav_menu_nav_view)).getMenu();
        menu.getItem(menu.size() - 1).getActionView().findViewById(R.id.logout_btn).performClick();
        Dialog confirm = run.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog() : null, 20);
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginActivity login = run.waitForScreen(LoginActivity.class, 30);
        assertTrue(AppRun.texts(login.findViewById(R.id.login_button)).contains("Login"));
        return login;
    }

    @Test
    public void logoutShowsTheLoginScreenAndTheNextUserSeesOnlyHisAccounts() throws Exception {
        run.login(AppRun.USER, AppRun.PASSWORD);
        PortfolioActivity first = run.waitForScreen(PortfolioActivity.class, 20);
        LoginActivity login = logout(run);

        Thread.sleep(1000); // the user's moment: the app ignores a login within a second of the last one's start
        ((EditText) login.findViewById(R.id.username)).setText("a-jones");
        ((EditText) login.findViewById(R.id.password)).setText("pass123");
        login.findViewById(R.id.login_button).performClick();
        PortfolioActivity portfolio = (PortfolioActivity) run.waitFor(() -> run.current() instanceof PortfolioActivity && run.current() != first
                ? run.current() : null, 40);
        run.waitFor(() -> AppRun.texts(portfolio.getWindow().getDecorView()).contains("U7654321"), 20);
        assertEquals("U7654321", Control.getInstance().getSelectedAccount().getCode());
        assertEquals(TimeZone.getDefault().getID() + "|r", ((Map<?, ?>) run.server.getSessions().get(run.server.getSessions().size() - 1).getValue("settings")).get("timezone"));
        assertFalse(AppRun.describe(portfolio), AppRun.texts(portfolio.getWindow().getDecorView()).contains("U1234567"));
        // the second logout shows the login screen too
        logout(run);
    }
}
