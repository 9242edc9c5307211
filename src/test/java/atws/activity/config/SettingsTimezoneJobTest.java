/*
 * Logs in, opens the time zone setting's dialog and reads every row label through the list's
 * adapter, then clicks the Asia/Tokyo row. It checks that the pick reaches ApplicationSettings at
 * once and that the setting row's summary later starts with JST. It then taps the info icon after
 * the auto reconnect row's title and waits for a dialog holding that setting's help string.
 */
package atws.activity.config;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;

/**
 * The settings from the portfolio's P&L intro: Auto reconnect's info icon opens its own help; Time zone lists Rolling,
 * Auto and the server's time zones, and the zone picked is stored and shown in the row's summary.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class SettingsTimezoneJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void anInfoIconShowsItsHelpAndAPickedTimeZoneIsStored() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        ConfigurationActivity settings = SettingsJobTest.pressSetting(run, "TIMEZONE_SELECT");
        // The lambda yields null until a dialog is up and holds the time zone list, so the wait
        // also covers the dialog opening.
        ListView zones = run.waitFor(() -> AppRun.dialog() != null ? (ListView) AppRun.dialog().findViewById(R.id.timezone_list) : null, 20);
        run.waitFor(() -> zones.getAdapter() != null, 20);
        List<String> names = new ArrayList<>();
        // Each label comes from getView with no recycled view, so rows outside the laid-out part
        // of the list are read as well.
        for (int i = 0; i < zones.getAdapter().getCount(); i++) {
            names.add(((TextView) zones.getAdapter().getView(i, null, zones).findViewById(R.id.timezone_value)).getText().toString());
        }
        assertEquals("[Rolling time zone, Auto time zone, America/New_York, Europe/London, Asia/Tokyo]", names.toString());
        // Index 4 is Asia/Tokyo, the last of the five names, so it is brought into the laid-out
        // rows before find searches for it.
        zones.setSelection(4);
        // find returns the label's TextView; its parent is the row that the item click needs.
        View tokyo = (View) run.waitFor(() -> AppRun.find(zones, "Asia/Tokyo"), 20).getParent();
        zones.performItemClick(tokyo, zones.getPositionForView(tokyo), zones.getPositionForView(tokyo));
        assertEquals("Asia/Tokyo", ApplicationSettings.instance.getTimeZone());
        // The row's second text is its summary, which shows the zone's short name rather than the
        // id stored above.
        run.waitFor(() -> AppRun.texts(SettingsJobTest.row(run, settings, "TIMEZONE_SELECT")).get(1).startsWith("JST"), 20);

        SettingsJobTest.row(run, settings, "AUTO_RECONNECT").findViewById(R.id.after_title).performClick();
        run.waitFor(() -> AppRun.find(AppRun.dialog(), AppResources.getString(R.string.AUTO_RECONNECT_HELP)), 20);
    }
}
