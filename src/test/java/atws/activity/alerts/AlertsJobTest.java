package atws.activity.alerts;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.portfolio.PortfolioActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.shared.ui.editor.TwsSpinnerEditor;

/**
 * The user opens the alerts from the navigation menu, adds an alert (its Add alert control) with a price condition on a
 * contract found by the search, sees it in the list (active), opens it, deactivates it, renames it (the list shows the
 * new name) and deletes it: the list is empty again and says "No alerts".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class AlertsJobTest {

    @Rule
    public final AppRun run = new AppRun();

    /** Opens Alerts from the navigation menu (its item before Settings). */
    public static AlertsListActivity openAlerts(AppRun run) {
        run.openMenu();
        NavigationView nav = (NavigationView) run.current().findViewById(R.id.nav_menu_nav_view);
        nav.getMenu().performIdentifierAction(nav.getMenu().getItem(nav.getMenu().size() - 3).getItemId(), 0);
        return run.waitForScreen(AlertsListActivity.class, 20);
    }

    /** In the contract search that opened, finds "apple" and picks its stock AAPL SMART. */
    public static void pickApple(AppRun run) {
        QueryContractActivity search = run.waitForScreen(QueryContractActivity.class, 20);
        EditText text = (EditText) search.findViewById(R.id.EditTextContractSelect);
        text.setText("apple");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ((View) run.waitFor(() -> AppRun.find(search.getWindow().getDecorView(), "Stock"), 15).getParent()).performClick();
        Activity select = run.waitFor(() -> run.current() != search ? run.current() : null, 15);
        run.waitFor(() -> AppRun.find(select.getWindow().getDecorView(), "AAPL SMART"), 15).performClick();
    }

    @Test
    public void alertIsCreatedListedDeactivatedAndDeleted() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        run.waitForScreen(PortfolioActivity.class, 20);
        AlertsListActivity list = openAlerts(run);
        AppRun.find(list.getWindow().getDecorView(), "Add alert").performClick();
        AlertEditActivity editor = run.waitForScreen(AlertEditActivity.class, 20);
        ((EditText) editor.findViewById(R.id.name)).setText("Apple high");
        ((EditText) editor.findViewById(R.id.email)).setText("j.smith@example.com");
        editor.findViewById(R.id.new_condition_holder).performClick();
        // a price condition starts with the contract's search
        pickApple(run);
        // the price starts at AAPL's last, on the tick of the stand-in's order rules
        ConditionEditActivity condition = run.waitForScreen(ConditionEditActivity.class, 20);
        TwsSpinnerEditor<?> price = (TwsSpinnerEditor<?>) condition.findViewById(R.id.priceEditor);
        run.waitFor(() -> "190.25".equals(String.valueOf(price.getText())), 15);
        AppRun.find(condition.getWindow().getDecorView(), "Save").performClick();
        run.waitFor(() -> run.current() == editor, 15);
        // the condition's row names the contract by its label, not its conid
        run.waitFor(() -> AppRun.find(editor.getWindow().getDecorView(), "Price AAPL >= 190.25"), 15);
        editor.findViewById(R.id.button_create).performClick();
        run.waitFor(() -> run.current() == list, 15);
        View row = run.waitFor(() -> AppRun.find(list.getWindow().getDecorView(), "Apple high"), 15);
        assertEquals(Arrays.asList("!", "Apple high"), AppRun.texts(list.getTheList()));
        ListView rows = list.getTheList();
        rows.performItemClick(row, rows.getPositionForView(row), 0);
        AlertEditActivity saved = run.waitFor(() -> run.current() instanceof AlertEditActivity && run.current() != editor
                ? (AlertEditActivity) run.current() : null, 15);
        // the saved alert as the stand-in keeps it: its name, active
        run.waitFor(() -> AppRun.texts(saved.getWindow().getDecorView()).contains("Deactivate"), 15);
        assertEquals("Apple high", ((EditText) saved.findViewById(R.id.name)).getText().toString());
        saved.findViewById(R.id.button_activate_deactivate).performClick();
        run.waitFor(() -> AppRun.texts(saved.getWindow().getDecorView()).contains("Activate"), 15);
        // renamed and saved: the list shows the new name; opened again, it is the renamed alert, still inactive
        ((EditText) saved.findViewById(R.id.name)).setText("Apple higher");
        saved.findViewById(R.id.button_save).performClick();
        View renamed = run.waitFor(() -> run.current() == list ? AppRun.find(list.getTheList(), "Apple higher") : null, 15);
        rows.performItemClick(renamed, rows.getPositionForView(renamed), 0);
        AlertEditActivity edited = run.waitFor(() -> run.current() instanceof AlertEditActivity && run.current() != saved
                ? (AlertEditActivity) run.current() : null, 15);
        run.waitFor(() -> AppRun.texts(edited.getWindow().getDecorView()).contains("Activate"), 15);
        assertEquals("Apple higher", ((EditText) edited.findViewById(R.id.name)).getText().toString());
        edited.findViewById(R.id.button_delete).performClick();
        run.waitFor(() -> run.current() == list && AppRun.texts(list.getTheList()).isEmpty()
                && AppRun.find(list.getWindow().getDecorView(), "No alerts") != null, 15);
    }
}
