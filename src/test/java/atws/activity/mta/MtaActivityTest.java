package atws.activity.mta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.alerts.AlertsJobTest;
import atws.activity.alerts.AlertsListActivity;
import atws.activity.news.NewsAndVideoActivity;
import atws.activity.orders.OrderEditActivity;
import atws.activity.orders.OrderEditActivityTest;
import atws.app.AppRun;
import atws.app.ShadowDialogs;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.FeatureIntro;

/**
 * An install upgraded from an earlier version, which had shown the mobile tour: after the login (and the paper-trading
 * disclaimer) the first screen offers the trading assistant; "Try it" opens it; a contract added there gets its
 * alerts at the server's defaults, and back saves them and goes on to the news; the alerts list shows the assistant's
 * alert, active. The first trade then offers trade alerts: "Yes" (and OK to the e-mail prompt) saves the account's
 * trading assistant alert, with its trade condition, and the alerts list shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class MtaActivityTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void inviteOpensTheAssistantAndTheFirstTradeSavesItsAlert() {
        ApplicationSettings.instance.setLastUpgradeState(BaseTwsPlatform.StartupMode.UPGRADE.name()); // as the start records an upgrade
        FeatureIntro.MOBILE_TOUR_NEW.markShown();
        run.login(AppRun.USER, AppRun.PASSWORD);
        run.agree();
        run.waitFor(() -> AppRun.dialog() != null ? AppRun.find(AppRun.dialog(), "Try it") : null, 20).performClick();
        Activity assistant = run.waitForScreen(MtaActivity.class, 20);
        assertTrue(AppRun.texts(assistant.getWindow().getDecorView()).contains("Trading assistant"));
        // AAPL added gets its two alerts at the bounds of the server's defaults (-3, 3); back saves the alert, active
        AppRun.find(assistant.getWindow().getDecorView(), "Add instrument").performClick();
        AlertsJobTest.pickApple(run);
        run.waitFor(() -> run.current() == assistant && AppRun.texts(assistant.getWindow().getDecorView())
                .containsAll(Arrays.asList("AAPL Stock <= -3.0", "AAPL Stock >= 3.0")), 20);
        assertTrue(assistant.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        run.waitForScreen(NewsAndVideoActivity.class, 20);
        AlertsListActivity saved = AlertsJobTest.openAlerts(run);
        run.waitFor(() -> AppRun.find(saved.getTheList(), "Trading assistant U1234567"), 20);
        assertEquals(Arrays.asList("!", "Trading assistant U1234567"), AppRun.texts(saved.getTheList()));
        OrderEditActivity ticket = OrderEditActivityTest.enter(run, 10, 191.5);
        OrderEditActivityTest.slide(ticket);
        run.waitFor(() -> AppRun.dialog() != null ? AppRun.find(AppRun.dialog(), "Yes") : null, 20).performClick();
        run.waitFor(() -> AppRun.dialog() != null ? AppRun.find(AppRun.dialog(), "OK") : null, 20).performClick();
        AlertsListActivity list = AlertsJobTest.openAlerts(run);
        run.waitFor(() -> AppRun.find(list.getTheList(), "Trading assistant U1234567"), 20);
        assertEquals(Arrays.asList("Trading assistant U1234567"), AppRun.texts(list.getTheList()));
        // not the very first assistant alert: the trade adds its trade condition, not the defaults' items again
        String conditions = run.server.getState().alerts.get(AppRun.USER).values().iterator().next().conditions;
        assertTrue(conditions.contains("\"category\":5") && conditions.split("\"category\":7").length == 3);
    }
}
