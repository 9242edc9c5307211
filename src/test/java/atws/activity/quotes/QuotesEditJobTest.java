package atws.activity.quotes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.quotes.edit.QuotesPageEditActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.shared.activity.config2.PageConfigItem;

/** The quotes screen's own edits: a row removed through the page's editor, the tab renamed and a new one added. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class QuotesEditJobTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    private void config(QuotesActivity quotes, String key) {
        for (Object item : run.waitFor(quotes::configItemsList, 15)) { // null while the pages slide
            if (key.equals(((PageConfigItem<?>) item).getKey())) {
                ((PageConfigItem<?>) item).getAction().run();
            }
        }
    }

    private void enter(String text) {
        View dialog = run.waitFor(() -> AppRun.dialog() != null && AppRun.dialog().findViewById(R.id.entry_edit) != null ? AppRun.dialog() : null, 15);
        ((EditText) dialog.findViewById(R.id.entry_edit)).setText(text);
        AppRun.find(dialog, "OK").performClick();
        run.idle();
    }

    /** AAPL added and removed again (its prices leave the page); the watchlist's tab renamed "Chips", then a tab "Tech" added. */
    @Test
    public void rowRemovedTabRenamedAndAdded() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        run.waitFor(() -> run.current().findViewById(R.id.nav_menu_nav_view) != null, 20);
        ((NavigationView) run.current().findViewById(R.id.nav_menu_nav_view)).getMenu().performIdentifierAction(1, 0);
        QuotesActivity quotes = run.waitForScreen(QuotesActivity.class, 20);
        config(quotes, "AddInstrument");
        QueryContractActivity search = run.waitForScreen(QueryContractActivity.class, 20);
        EditText editor = (EditText) search.findViewById(R.id.EditTextContractSelect);
        editor.setText("apple");
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ((View) run.waitFor(() -> AppRun.find(search.getWindow().getDecorView(), "Stock"), 15).getParent()).performClick();
        Activity select = run.waitFor(() -> run.current() != search ? run.current() : null, 15);
        run.waitFor(() -> AppRun.find(select.getWindow().getDecorView(), "AAPL SMART"), 15).performClick();
        run.waitFor(() -> run.current() == quotes, 15);
        run.waitFor(() -> AppRun.texts(quotes.getWindow().getDecorView()).contains("190.25"), 15);

        config(quotes, "EditSymbols");
        QuotesPageEditActivity edit = run.waitForScreen(QuotesPageEditActivity.class, 15);
        ListView list = (ListView) edit.findViewById(R.id.list_editor);
        run.waitFor(() -> list.getChildCount() > 0, 15);
        list.performItemClick(list.getChildAt(0), 0, 0); // AAPL marked for deletion
        edit.getTwsToolbar().getNavigationView().performClick(); // back: the save prompt
        run.waitFor(() -> AppRun.find(AppRun.dialog(), "Save"), 15).performClick();
        run.waitFor(() -> run.current() == quotes, 15);
        run.waitFor(() -> !AppRun.texts(quotes.getWindow().getDecorView()).contains("190.25"), 15);

        config(quotes, "EditWatchlistName");
        enter("Chips");
        run.waitFor(() -> AppRun.texts(quotes.getWindow().getDecorView()).contains("Chips"), 15);
        config(quotes, "CreateNewWatchlist");
        enter("Tech");
        run.waitFor(() -> AppRun.texts(quotes.getWindow().getDecorView()).contains("Tech"), 15);
        List<String> texts = AppRun.texts(quotes.getWindow().getDecorView());
        assertFalse(texts.toString(), texts.contains("Quotes") || texts.contains("190.25"));
        assertTrue(texts.toString(), texts.contains("Chips"));
    }
}
