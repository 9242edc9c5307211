package atws.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.portfolio.PortfolioActivity;
import atws.shared.bulletin.BulletinHandler;
import atws.shared.connection.Providers;
import standin.NotifyHandlers;
import standin.Session;

/** The server sends the logged-in user a notice, a message, a prompt and a roll prompt: each shows in a dialog, one after the other; then a bulletin, which the app keeps, and a popup bulletin, which opens over the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class NotificationsJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void messagesAndPromptsShow() throws Exception {
        run.login(AppRun.USER, AppRun.PASSWORD);
        run.waitForScreen(PortfolioActivity.class, 20);
        Session session = run.server.getSessions().get(run.server.getSessions().size() - 1);
        NotifyHandlers.notice(session, "MAINTENANCE", "Scheduled maintenance", "The system restarts at 23:45.");
        NotifyHandlers.userMessage(session, "Account review", "Please review your profile.");
        Dialog notice = run.waitFor(() -> shown("Scheduled maintenance"), 20);
        assertTrue(AppRun.texts(notice.getWindow().getDecorView()).contains("The system restarts at 23:45."));
        notice.dismiss();
        Dialog message = run.waitFor(() -> shown("Account review"), 20);
        assertTrue(AppRun.texts(message.getWindow().getDecorView()).contains("Please review your profile."));
        message.dismiss();
        NotifyHandlers.prompt(session, "M", "Market data is delayed.", "OK");
        run.waitFor(() -> shown("Market data is delayed."), 20).dismiss();
        NotifyHandlers.prompt(session, "R", "ES futures roll to the March contract.", "OK");
        run.waitFor(() -> shown("ES futures roll to the March contract."), 20);
        // a bulletin goes to the bulletins that the login registered
        NotifyHandlers.bulletin(session, 7, "TEXT", "NYSE", "Trading halt", "NYSE trading is halted.");
        BulletinHandler bulletins = Providers.getAppFacade().getSettings().getBulletinHandler();
        assertEquals("NYSE trading is halted.", run.waitFor(() -> bulletins.getBulletinById(7), 20).getText());
        // a popup bulletin opens in a dialog of its own
        NotifyHandlers.bulletin(session, 8, "POPUP_TEXT", "", "System notice", "Logins are limited today.");
        DialogFragment popup = run.waitFor(() -> (DialogFragment) ((AppCompatActivity) run.current()).getSupportFragmentManager().findFragmentByTag("PopupBulletin"), 20);
        run.waitFor(() -> AppRun.texts(popup.getDialog().getWindow().getDecorView()).contains("Bulletin 2 of 2"), 20);
    }

    private static Dialog shown(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && AppRun.texts(dialog.getWindow().getDecorView()).contains(title) ? dialog : null;
    }
}
