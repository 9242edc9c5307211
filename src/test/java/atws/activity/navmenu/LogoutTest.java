package atws.activity.navmenu;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.Menu;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.login.LoginActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/** The user logs out from the navigation menu's footer and confirms: the session ends and the login screen shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class LogoutTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void logoutShowsTheLoginScreen() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        run.waitForScreen(PortfolioActivity.class, 20);
        run.openMenu();
        Menu menu = ((NavigationView) run.current().findViewById(R.id.nav_menu_nav_view)).getMenu();
        menu.getItem(menu.size() - 1).getActionView().findViewById(R.id.logout_btn).performClick();
        Dialog confirm = run.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog() : null, 20);
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.texts(run.waitForScreen(LoginActivity.class, 30).findViewById(R.id.login_button)).contains("Login"));
    }
}
