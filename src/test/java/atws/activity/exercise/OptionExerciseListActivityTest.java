package atws.activity.exercise;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.DialogFragment;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.portfolio.PortfolioActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.shared.persistent.UserPersistentStorage;
import standin.State;

/**
 * The user holds an AAPL call; the portfolio's trade launchpad offers the options in the money, which open the exercise
 * list with the account's option position (not its stocks); the filter the user picks is kept and the list asks again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class OptionExerciseListActivityTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void exerciseListShowsTheOptionPositionsAndKeepsTheFilter() {
        State state = run.server.getState();
        state.features.add("OPTION_EXERCISE_ALLOWED");
        state.addContract(new State.Contract(412345678, "AAPL", "OPT", "SMART", "USD", "AAPL JAN16'27 180 CALL", 12.40));
        state.addPosition("U1234567", 412345678, 2, 9.50);
        run.login(AppRun.USER, AppRun.PASSWORD);
        PortfolioActivity portfolio = run.waitForScreen(PortfolioActivity.class, 20);
        portfolio.findViewById(R.id.quick_trade_button).performClick();
        DialogFragment launchpad = run.waitFor(() -> (DialogFragment) portfolio.getSupportFragmentManager().findFragmentByTag("trade_launchpad"), 20);
        assertEquals("[Option in the money]", AppRun.texts(launchpad.getDialog().getWindow().getDecorView()).toString());
        launchpad.getDialog().findViewById(R.id.launchpad_row1col3_panel).performClick();
        OptionExerciseListActivity list = run.waitForScreen(OptionExerciseListActivity.class, 20);
        // one row, shown: the call (the account's AAPL, MSFT and TSLA shares are not in it)
        run.waitFor(() -> list.regularPortfolioAdapter().getRows().size() == 1, 20);
        run.waitFor(() -> list.getRecyclerView().findViewById(R.id.description) != null, 20);
        ((Spinner) list.findViewById(R.id.filter_spinner)).setSelection(OptionExerciseListActivity.UPCOMING_INDEX);
        run.waitFor(() -> UserPersistentStorage.getStore().getOptionExerciseSelectedFilterIndex() == OptionExerciseListActivity.UPCOMING_INDEX, 20);
        run.waitFor(() -> list.regularPortfolioAdapter().getRows().size() == 1, 20);
    }
}
