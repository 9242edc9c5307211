package atws.activity.fyi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.portfolio.PortfolioActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.FyiHandlers;

/**
 * The server holds two unread FYIs for the user: after the login the toolbar's FYI button shows, and it opens the latest with its
 * type's disclaimer; the older one tapped opens with its own, and Accept shows its text;
 * its settings (the FYI screen's configure button) turn its type off, which the server keeps: the settings opened again show it off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class FyiJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void unreadFyiShows() {
        run.server.getState().fyis.add(0, new FyiHandlers.Fyi("F0", "TR", 1764900000L, "Trade confirmation available", "Your MSFT trade is confirmed."));
        run.login(AppRun.USER, AppRun.PASSWORD);
        Activity portfolio = run.waitForScreen(PortfolioActivity.class, 20);
        View button = run.waitFor(() -> {
            View view = portfolio.findViewById(R.id.fyi_icon);
            return view != null && view.isShown() ? view : null;
        }, 20);
        button.performClick();
        Activity fyis = run.waitForScreen(NotificationActivity.class, 20);
        run.waitFor(() -> AppRun.texts(fyis.getWindow().getDecorView()).contains("Statements are for information only."), 20);
        assertTrue(AppRun.texts(fyis.getWindow().getDecorView()).contains(" FYIs (2)"));
        ListView list = (ListView) fyis.findViewById(R.id.fyi_list_view);
        int older = list.getPositionForView(run.waitFor(() -> AppRun.find(list, "Trade confirmation available"), 20));
        list.performItemClick(list.getChildAt(older - list.getFirstVisiblePosition()), older, list.getItemIdAtPosition(older));
        run.waitFor(() -> AppRun.texts(list).contains("Confirmations are subject to the final trade report."), 20);
        AppRun.find(list, "Accept").performClick();
        run.waitFor(() -> AppRun.texts(list).contains("Your MSFT trade is confirmed."), 20);
        fyis.findViewById(R.id.configure).performClick();
        FyiSettingsActivity settings = run.waitForScreen(FyiSettingsActivity.class, 20);
        CheckBox statements = (CheckBox) run.waitFor(() -> AppRun.find(settings.getWindow().getDecorView(), "PM"), 20);
        assertTrue(statements.isChecked());
        statements.setChecked(false);
        settings.getTwsToolbar().getNavigationView().performClick();
        run.waitFor(() -> run.current() == fyis && run.server.getState().fyiTypesOff.contains("PM"), 20);
        fyis.findViewById(R.id.configure).performClick();
        Activity again = run.waitFor(() -> run.current() instanceof FyiSettingsActivity && run.current() != settings ? run.current() : null, 20);
        CheckBox shown = (CheckBox) run.waitFor(() -> AppRun.find(again.getWindow().getDecorView(), "PM"), 20);
        assertFalse(shown.isChecked());
    }
}
