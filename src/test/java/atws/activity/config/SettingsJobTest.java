package atws.activity.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import atws.activity.portfolio.PortfolioActivity;
import atws.activity.portfolio.PortfolioScrollJobTest;
import atws.activity.quotes.QuotesActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.shared.persistent.ApplicationSettings;

/**
 * The portfolio's P&L intro leads to the settings, which name the server of the session as the last farm; privacy mode
 * turned on there is read back from the stored preferences as the app starts again (ApplicationSettings.init), and the
 * next screens open in privacy mode, the portfolio with the account's and the positions' values hidden.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class SettingsJobTest {

    @Rule
    public final AppRun run = new AppRun();

    /** Opens the settings from the portfolio's P&L intro (below the rows) and presses the setting of the key; returns the settings screen. */
    public static ConfigurationActivity pressSetting(AppRun run, String key) {
        PortfolioActivity portfolio = run.waitForScreen(PortfolioActivity.class, 20);
        RecyclerView rows = portfolio.findViewById(R.id.portfolio_list);
        // the intro follows the positions and the cash rows: the user scrolls down to it
        run.waitFor(() -> {
            PortfolioScrollJobTest.drag(rows);
            return portfolio.<View>findViewById(R.id.intro_action);
        }, 20).performClick();
        run.waitFor(() -> sheetButton(portfolio), 20).performClick();
        return press(run, run.waitForScreen(ConfigurationActivity.class, 20), key);
    }

    /** Presses the setting of the key on the settings screen; returns the screen. */
    public static ConfigurationActivity press(AppRun run, ConfigurationActivity settings, String key) {
        row(run, settings, key).performClick();
        return settings;
    }

    /** Scrolls the settings to the setting of the key; returns its row. */
    public static View row(AppRun run, ConfigurationActivity settings, String key) {
        RecyclerView list = (RecyclerView) settings.findViewById(android.R.id.list);
        PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) list.getAdapter();
        int position = 0;
        while (!key.equals(adapter.getItem(position).getKey())) {
            position++;
        }
        list.scrollToPosition(position);
        run.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void aSettingChangedIsReadBackAfterARestart() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        assertFalse(run.waitForScreen(PortfolioActivity.class, 20).privacyMode());
        ConfigurationActivity settings = pressSetting(run, "PRIVACY_MODE");
        // the last farm (read only: the press does nothing) shows the server that the session logged on to
        List<String> shown = AppRun.texts(press(run, settings, "LAST_FARM").findViewById(android.R.id.list));
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.startsWith(run.server.getState().serverName)));

        ApplicationSettings.instance = null;
        ApplicationSettings.init(RuntimeEnvironment.getApplication());
        assertTrue(ApplicationSettings.instance.isPrivacyMode());
        settings.onBackPressed();
        NavigationView nav = (NavigationView) run.waitForScreen(PortfolioActivity.class, 20).findViewById(R.id.nav_menu_nav_view);
        nav.getMenu().performIdentifierAction(1, 0);
        assertTrue(run.waitForScreen(QuotesActivity.class, 20).privacyMode());
        // the account's values above the positions are hidden
        PortfolioActivity portfolio = run.openFromMenu(1, PortfolioActivity.class);
        run.waitFor(() -> "***".contentEquals(portfolio.<TextView>findViewById(R.id.account_data).getText()), 20);
        // and so are the position and the amounts of a position's row, the last price not
        run.waitFor(() -> AppRun.texts(portfolio.findViewById(R.id.portfolio_list)).toString().startsWith("[***, 190.25, ***, ***, ***, AAPL"), 20);
    }

    private static View sheetButton(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            View button = f.getView() != null ? f.getView().findViewById(R.id.change_configuration) : null;
            if (button != null) {
                return button;
            }
        }
        return null;
    }
}
