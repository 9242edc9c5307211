package atws.activity.exercise;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import atws.activity.combo.OptionChainActivity;
import atws.activity.combo.OptionChainJobTest;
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

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void exercisePageGetsTheOptionPosition() throws Exception {
        State state = run.server.getState();
        state.features.add("OPTION_EXERCISE_ALLOWED");
        String expiry = LocalDate.now().plusMonths(1).withDayOfMonth(1).with(TemporalAdjusters.dayOfWeekInMonth(3, DayOfWeek.FRIDAY))
                .format(DateTimeFormatter.BASIC_ISO_DATE);
        state.addContract(new State.Contract(412345678, "AAPL " + expiry + " 185 C", "OPT", "SMART", "USD", "AAPL " + expiry + " 185 C", 7.15));
        state.addPosition("U1234567", 412345678, 2, 6.50);
        run.login(AppRun.USER, AppRun.PASSWORD);
        OptionChainActivity chain = OptionChainJobTest.pickLeg(run);
        chain.findViewById(R.id.quote_details_button).performClick();
        Activity option = run.waitForScreen(ContractDetailsActivity2.class, 20);
        run.waitFor(() -> AppRun.texts(option.getWindow().getDecorView()).contains("Long 2"), 20);
        View button = option.findViewById(R.id.btn_exercise_option);
        run.waitFor(() -> button.isShown() && button.hasOnClickListeners(), 20);
        button.performClick();
        ShadowWebView page = run.loadWebApp(run.waitForScreen(OptionExerciseActivity.class, 20), "option exercise");
        String script = run.script(page, "exercise_data"); // the server's data of that option, handed to the page
        assertTrue(script, script.contains("{\"symbol\":\"AAPL " + expiry + " 185 C\",\"position\":\"2\"}"));
    }
}
