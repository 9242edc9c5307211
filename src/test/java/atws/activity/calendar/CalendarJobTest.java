package atws.activity.calendar;

import static org.junit.Assert.assertTrue;


import android.app.Activity;
import android.view.View;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import atws.activity.booktrader.BookTraderJobTest;
import atws.activity.webdrv.WebDrivenWebAppProcessor;
import atws.app.AppRun;
import atws.app.ShadowDialogs;

/** A stock's details hold its calendar section, which shows the compact calendar web app; its "All AAPL events" whose events are the stand-in's of AAPL, opens the calendar screen with the stand-in's calendar web app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class CalendarJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void detailsCalendarSectionOpensTheCalendar() throws Exception {
        run.server.getState().features.add("CALENDAR_ALLOWED");
        run.login(AppRun.USER, AppRun.PASSWORD);
        Activity details = BookTraderJobTest.openDetails(run, "apple");
        View title = run.waitFor(() -> AppRun.find(details.getWindow().getDecorView(), "Calendar"), 15);
        ((View) title.getParent()).performClick(); // the section's title bar opens the section
        ShadowWebView page = run.loadWebApp(details, "calendar"); // its compact calendar
        // the page asks for its events: AAPL's, not those of the other contracts
        ((WebDrivenWebAppProcessor) page.getJavascriptInterface("native")).sendToNativeApp("{\"action\":\"getEvents\",\"data\":{}}");
        String script = run.script(page, "getEvents");
        assertTrue(script, script.contains("AAPL Q1 earnings") && !script.contains("MSFT"));
        View events = run.waitFor(() -> AppRun.find(details.getWindow().getDecorView(), "All AAPL events"), 15);
        events.performClick();
        CalendarActivity calendar = run.waitForScreen(CalendarActivity.class, 15);
        run.loadWebApp(calendar, "calendar");
    }
}
