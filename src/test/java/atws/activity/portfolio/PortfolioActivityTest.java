package atws.activity.portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import atws.activity.base.BaseActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.State;

/**
 * The portfolio's toolbar search goes to the symbol's row in a long portfolio: the server finds it and the list scrolls
 * there; a symbol that the account doesn't hold is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class PortfolioActivityTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void searchGoesToTheSymbolsRow() {
        State state = run.server.getState();
        for (int i = 0; i < 60; i++) { // S00 to S59, between MSFT and TSLA
            state.addContract(new State.Contract(900000 + i, String.format("S%02d", i), "STK", "SMART", "USD", "STOCK " + i, 10 + i));
            state.addPosition("U1234567", 900000 + i, 1, 10);
        }
        run.login(AppRun.USER, AppRun.PASSWORD);
        PortfolioActivity screen = run.waitForScreen(PortfolioActivity.class, 20);
        run.waitFor(() -> rows(screen).contains("AAPL"), 20);
        assertFalse(rows(screen).contains("TSLA"));

        // IBM is a contract but no position: the server says so
        search(run, screen, "ibm");
        run.waitFor(() -> run.current() == screen && "No position for IBM".equals(ShadowToast.getTextOfLatestToast()), 20);

        search(run, screen, "tsla");
        // TSLA -10 at 260.00, last 250.50, the last of 63 positions
        run.waitFor(() -> run.current() == screen && rows(screen).contains("TSLA"), 20);
        List<String> rows = rows(screen);
        assertEquals(List.of("-10", "250.50", "-2505.00", "260.00", "95.00", "TSLA"), rows.subList(rows.indexOf("TSLA") - 5, rows.indexOf("TSLA") + 1));
        assertFalse(rows.contains("AAPL"));
    }

    /** Types the text in the toolbar's search and picks the card that goes to it on the portfolio ("Go to TSLA on portfolio"). */
    public static void search(AppRun run, BaseActivity screen, String text) {
        screen.getTwsToolbar().getSearchView().performClick();
        QueryContractActivity search = run.waitFor(() -> run.current() instanceof QueryContractActivity ? (QueryContractActivity) run.current() : null, 20);
        EditText editor = (EditText) search.findViewById(R.id.EditTextContractSelect);
        editor.setText(text);
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ArrayList<View> found = new ArrayList<>();
        run.waitFor(() -> {
            search.getWindow().getDecorView().findViewsWithText(found, "Go to " + text.toUpperCase() + " on portfolio", View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        }, 20);
        ((View) found.get(0).getParent()).performClick();
    }

    private static List<String> rows(PortfolioActivity screen) {
        return AppRun.texts(screen.findViewById(R.id.portfolio_list));
    }
}
