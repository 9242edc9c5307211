package atws.activity.quotes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.control.Control;
import atws.activity.quotes.edit.QuoteTabEditActivity;
import atws.activity.quotes.edit.QuotesPageEditActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.WatchlistHandlers;

/** The quotes screen's own edits: a row removed through the page's editor, the tab renamed, a new one added and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class QuotesEditJobTest {

    @Rule
    public final AppRun run = new AppRun();

    /** The user's page, kept on the server, shows in the quotes screen after the login with the texts (the disclaimer agreed, no import). */
    static QuotesActivity openServerPage(AppRun run, WatchlistHandlers.Page page, String... shown) throws Exception {
        run.server.getState().features.add("PNL_INCLUDE_OPEN_POSITION"); // the user's watchlists are kept on the server
        WatchlistHandlers.store(run.server.getState(), AppRun.USER, page);
        run.login(AppRun.USER, AppRun.PASSWORD);
        QuotesActivity quotes = run.openFromMenu(0, QuotesActivity.class);
        run.waitFor(() -> AppRun.texts(quotes.getWindow().getDecorView()).containsAll(List.of(shown)), 20);
        run.agree();
        run.waitFor(() -> AppRun.find(AppRun.dialog(), "No"), 10).performClick(); // the pages came from the server: no import
        return quotes;
    }

    private void enter(String text) {
        View dialog = run.waitFor(() -> AppRun.dialog() != null && AppRun.dialog().findViewById(R.id.entry_edit) != null ? AppRun.dialog() : null, 15);
        ((EditText) dialog.findViewById(R.id.entry_edit)).setText(text);
        AppRun.find(dialog, "OK").performClick();
        run.idle();
    }

    /**
     * AAPL, on the user's page, removed (its prices leave the page, the stand-in drops its subscription); the page's tab renamed
     * "Chips", then a tab "Tech" added, and deleted in Manage tabs with the user's second page "Old" (the server drops it).
     */
    @Test
    public void rowRemovedTabRenamedAddedAndDeleted() throws Exception {
        // the user's pages on the server: "Quotes" (AAPL, shown first) and "Old" (MSFT)
        WatchlistHandlers.store(run.server.getState(), AppRun.USER, new WatchlistHandlers.Page("1", "Quotes", "265598@SMART"));
        QuotesActivity quotes = openServerPage(run, new WatchlistHandlers.Page("2", "Old", "272093@SMART"), "190.25");

        run.pageItem(quotes::configItemsList, "EditSymbols");
        QuotesPageEditActivity edit = run.waitForScreen(QuotesPageEditActivity.class, 15);
        ListView list = (ListView) edit.findViewById(R.id.list_editor);
        run.waitFor(() -> list.getChildCount() > 0, 15);
        list.performItemClick(list.getChildAt(0), 0, 0); // AAPL marked for deletion
        edit.getTwsToolbar().getNavigationView().performClick(); // back: the save prompt
        run.waitFor(() -> AppRun.find(AppRun.dialog(), "Save"), 15).performClick();
        run.waitFor(() -> run.current() == quotes, 15);
        run.waitFor(() -> !AppRun.texts(quotes.getWindow().getDecorView()).contains("190.25"), 15);
        String serverId = Control.getInstance().findContract("265598@SMART").getServerId();
        List<?> subscribed = (List<?>) run.server.getSessions().get(run.server.getSessions().size() - 1).getValue("md.subscribed");
        run.waitFor(() -> !subscribed.contains(serverId), 15);

        run.pageItem(quotes::configItemsList, "EditWatchlistName");
        enter("Chips");
        run.waitFor(() -> AppRun.texts(quotes.getWindow().getDecorView()).contains("Chips"), 15);
        run.pageItem(quotes::configItemsList, "CreateNewWatchlist");
        enter("Tech");
        run.waitFor(() -> AppRun.texts(quotes.getWindow().getDecorView()).contains("Tech"), 15);
        List<String> texts = AppRun.texts(quotes.getWindow().getDecorView());
        assertFalse(texts.toString(), texts.contains("Quotes") || texts.contains("190.25"));
        assertTrue(texts.toString(), texts.contains("Chips"));
        // the server keeps the renamed page without AAPL
        run.waitFor(() -> run.server.getState().watchlists.get(AppRun.USER).stream().anyMatch(p -> "Chips".equals(p.title) && p.contracts.isEmpty()), 15);

        // "Tech" and "Old" marked in Manage tabs, deleted and saved: their tabs go
        run.pageItem(quotes::configItemsList, "ManageTabs");
        QuoteTabEditActivity tabs = run.waitForScreen(QuoteTabEditActivity.class, 15);
        ListView tabList = (ListView) tabs.findViewById(R.id.list_editor);
        for (String name : List.of("Tech", "Old")) {
            View tab = run.waitFor(() -> AppRun.find(tabList, name), 15);
            while (tab.getParent() != tabList) {
                tab = (View) tab.getParent();
            }
            tabList.performItemClick(tab, tabList.getPositionForView(tab), 0);
        }
        tabs.getTwsToolbar().findViewById(R.id.deleteTool).performClick();
        tabs.getTwsToolbar().getNavigationView().performClick();
        run.waitFor(() -> AppRun.find(AppRun.dialog(), "Save"), 15).performClick();
        run.waitFor(() -> run.current() == quotes && !AppRun.texts(quotes.getWindow().getDecorView()).contains("Tech")
                && !AppRun.texts(quotes.getWindow().getDecorView()).contains("Old"), 15);
        assertTrue(AppRun.texts(quotes.getWindow().getDecorView()).contains("Chips"));
        // the server drops "Old" too (a new device's setup gets the pages that it keeps)
        run.waitFor(() -> run.server.getState().watchlists.get(AppRun.USER).stream().noneMatch(p -> "Old".equals(p.title)), 15);
    }
}
