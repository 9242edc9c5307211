package atws.activity.exercise;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import atws.activity.booktrader.BookTraderJobTest;
import atws.activity.combo.OptionChainActivity;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.State;

/**
 * The user holds 2 AAPL 185 calls of the next expiry; from AAPL's option chain the call's details show the position
 * ("Long 2") and the exercise button, which loads the server's exercise web app for that option; its handshake names
 * the option and the server's data of it (symbol, position) is handed to the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class OptionExerciseJobTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    @Test
    public void exercisePageGetsTheOptionPosition() throws Exception {
        State state = run.server.getState();
        state.features.add("OPTION_EXERCISE_ALLOWED");
        String expiry = LocalDate.now().plusMonths(1).withDayOfMonth(1).with(TemporalAdjusters.dayOfWeekInMonth(3, DayOfWeek.FRIDAY))
                .format(DateTimeFormatter.BASIC_ISO_DATE);
        state.addContract(new State.Contract(412345678, "AAPL " + expiry + " 185 C", "OPT", "SMART", "USD", "AAPL " + expiry + " 185 C", 7.15));
        state.addPosition("U1234567", 412345678, 2, 6.50);
        run.login(AppRun.USER, AppRun.PASSWORD);
        Activity details = BookTraderJobTest.openDetails(run, "apple");
        run.waitFor(() -> details.findViewById(R.id.options_button).getVisibility() == View.VISIBLE, 15);
        details.findViewById(R.id.options_button).performClick();
        OptionChainActivity chain = run.waitForScreen(OptionChainActivity.class, 20);
        View cell = run.waitFor(() -> AppRun.find(chain.getWindow().getDecorView(), "7.10"), 20); // the 185 call's bid
        while (!(cell.getParent() instanceof ListView)) {
            cell = (View) cell.getParent();
        }
        long now = SystemClock.uptimeMillis();
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        run.waitFor(() -> AppRun.texts(chain.getWindow().getDecorView()).contains("1 legs"), 10);
        chain.findViewById(R.id.quote_details_button).performClick();
        Activity option = run.waitForScreen(ContractDetailsActivity2.class, 20);
        run.waitFor(() -> option != details && AppRun.texts(option.getWindow().getDecorView()).contains("Long 2"), 20);
        View button = option.findViewById(R.id.btn_exercise_option);
        run.waitFor(() -> button.isShown() && button.hasOnClickListeners(), 20);
        button.performClick();
        OptionExerciseActivity exercise = run.waitForScreen(OptionExerciseActivity.class, 20);
        WebView web = (WebView) exercise.findViewById(R.id.tws_web_view);
        String url = run.waitFor(() -> Shadows.shadowOf(web).getLastLoadedUrl(), 60);
        String page = new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()), "UTF-8");
        assertTrue(page, page.contains("option exercise web app of the stand-in"));
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, url);
        Shadows.shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        Shadows.shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        String script = run.waitFor(() -> {
            String s = Shadows.shadowOf(web).getLastEvaluatedJavascript();
            return s != null && s.contains("exercise_data") ? s : null;
        }, 20); // the server's data of that option, handed to the page
        assertTrue(script, script.contains("{\"symbol\":\"AAPL " + expiry + " 185 C\",\"position\":\"2\"}"));
    }
}
