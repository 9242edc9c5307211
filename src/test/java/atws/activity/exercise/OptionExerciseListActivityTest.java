package atws.activity.exercise;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.portfolio.PortfolioActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.shared.persistent.UserPersistentStorage;
import standin.State;

/**
 * The user holds an AAPL call and an MSFT put; the portfolio's trade launchpad offers the options in the money, which open the exercise
 * list with the account's option positions (not its stocks); the filter the user picks is kept and the list asks again; expiring
 * within the days the user sets, the list keeps only the options that expire by then.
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
        state.addPosition("U1234567", state.addDerivative(265598, "OPT", LocalDate.now().plusDays(150).format(DateTimeFormatter.BASIC_ISO_DATE), "C", 180).conid, 2, 9.50);
        state.addPosition("U1234567", state.addDerivative(272093, "OPT", LocalDate.now().plusDays(30).format(DateTimeFormatter.BASIC_ISO_DATE), "P", 420).conid, 1, 12.00);
        run.login(AppRun.USER, AppRun.PASSWORD);
        PortfolioActivity portfolio = run.waitForScreen(PortfolioActivity.class, 20);
        portfolio.findViewById(R.id.quick_trade_button).performClick();
        DialogFragment launchpad = run.waitFor(() -> (DialogFragment) portfolio.getSupportFragmentManager().findFragmentByTag("trade_launchpad"), 20);
        View sheet = launchpad.getDialog().getWindow().getDecorView();
        assertEquals("[Orders, Trades, Option in the money, Buy, Quote, Sell]", AppRun.texts(sheet).toString());
        // the user's finger on the words Option in the money, once the sheet is laid out
        View words = AppRun.find(sheet, "Option in the money");
        run.waitFor(() -> words.getHeight() > 0, 20);
        AppRun.tap(sheet, words);
        OptionExerciseListActivity list = run.waitForScreen(OptionExerciseListActivity.class, 20);
        // two rows, shown: the call and the put (the account's AAPL, MSFT and TSLA shares are not in it)
        run.waitFor(() -> list.regularPortfolioAdapter().getRows().size() == 2, 20);
        run.waitFor(() -> list.getRecyclerView().findViewById(R.id.description) != null, 20);
        // each row names its option (the currency, the symbol with its expiry, strike and right), not its stock
        run.waitFor(() -> AppRun.texts(list.getRecyclerView()).contains("USD@AAPL " + LocalDate.now().plusDays(150).format(DateTimeFormatter.BASIC_ISO_DATE) + " 180 C")
                && AppRun.texts(list.getRecyclerView()).contains("USD@MSFT " + LocalDate.now().plusDays(30).format(DateTimeFormatter.BASIC_ISO_DATE) + " 420 P"), 20);
        Spinner filter = (Spinner) list.findViewById(R.id.filter_spinner);
        filter.setSelection(OptionExerciseListActivity.UPCOMING_INDEX);
        run.waitFor(() -> UserPersistentStorage.getStore().getOptionExerciseSelectedFilterIndex() == OptionExerciseListActivity.UPCOMING_INDEX, 20);
        // the filter's list ticks the picked filter only
        assertEquals(View.VISIBLE, filter.getAdapter().getDropDownView(OptionExerciseListActivity.UPCOMING_INDEX, null, filter).findViewById(R.id.checkbox).getVisibility());
        assertEquals(View.INVISIBLE, filter.getAdapter().getDropDownView(0, null, filter).findViewById(R.id.checkbox).getVisibility());
        run.waitFor(() -> list.regularPortfolioAdapter().getRows().size() == 2, 20);
        // expiring within 60 days: the put stays, the call (150 days away) goes
        ((Spinner) list.findViewById(R.id.filter_spinner)).setSelection(OptionExerciseListActivity.SELECT_EXPIRATION_INDEX);
        ((TextView) run.waitFor(() -> AppRun.find(AppRun.dialog(), "10"), 20)).setText("60");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.waitFor(() -> list.regularPortfolioAdapter().getRows().size() == 1 && AppRun.texts(list.getRecyclerView()).toString().contains("MSFT"), 20);
    }
}
