package atws.activity.selectcontract;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import atws.activity.quotes.QuotesActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.shared.activity.config2.PageConfigItem;

/** The contract search, from the quotes screen's "add instrument", against the server stand-in's contracts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class ContractSearchJobTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /** From the quotes screen's "add instrument" to the search screen, which lists what the stand-in finds. */
    private QueryContractActivity search(String text) {
        run.login(AppRun.USER, AppRun.PASSWORD);
        run.waitFor(() -> run.current().findViewById(R.id.nav_menu_nav_view) != null, 20);
        ((NavigationView) run.current().findViewById(R.id.nav_menu_nav_view)).getMenu().performIdentifierAction(1, 0);
        QuotesActivity quotes = run.waitForScreen(QuotesActivity.class, 20);
        assertTrue(AppRun.texts(quotes.getWindow().getDecorView()).contains("LAST")); // the columns of columns.json
        for (Object item : quotes.configItemsList()) {
            if ("AddInstrument".equals(((PageConfigItem<?>) item).getKey())) {
                ((PageConfigItem<?>) item).getAction().run();
            }
        }
        QueryContractActivity search = run.waitForScreen(QueryContractActivity.class, 20);
        Dialog disclaimer = ShadowDialog.getLatestDialog(); // the paper trading disclaimer of the first screen
        if (disclaimer != null && disclaimer.isShowing()) {
            disclaimer.findViewById(R.id.btn_ok).performClick();
        }
        EditText editor = (EditText) search.findViewById(R.id.EditTextContractSelect);
        editor.setText(text);
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return search;
    }

    @Test
    public void searchSaysNoMatchThenListsTheStandInsContract() {
        QueryContractActivity search = search("ZZZZ");
        run.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("No security definition has been found"), 15);
        EditText editor = (EditText) search.findViewById(R.id.EditTextContractSelect);
        editor.setText("apple");
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        run.waitFor(() -> AppRun.texts(search.getWindow().getDecorView()).contains("APPLE INC"), 15);
        assertTrue(AppRun.texts(search.getWindow().getDecorView()).contains("AAPL"));
    }
}
