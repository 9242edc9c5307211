package atws.activity.scanners;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.shared.activity.contracts.ContractSelectedParcelable;

/**
 * The user opens the scanners from the navigation menu, sees the server's scanners, and runs one: its results show;
 * its price filter edited, the results are those within it; a tap on a result opens its contract. A scanner created
 * from the list runs, and deleted on Manage scanners it leaves the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class ScannerJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void scannerRunShowsTheServersResults() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        ScannersListActivity list = run.openFromMenu(4, ScannersListActivity.class);
        View row = run.waitFor(() -> AppRun.find(list.getWindow().getDecorView(), "Highest Price - US Stocks"), 20);
        ListView rows = (ListView) row.getParent().getParent();
        rows.performItemClick(row, rows.getPositionForView(row), 0);
        ScannerActivity scanner = run.waitForScreen(ScannerActivity.class, 20);
        // the stand-in's US stocks, highest last price first, each with its price
        run.waitFor(() -> AppRun.find(scanner.getWindow().getDecorView(), "165.40"), 20);
        assertEquals(Arrays.asList("Highest Price - US Stocks", "MSFT", "410.10", "TSLA", "250.50", "AAPL", "190.25", "IBM", "165.40"),
                AppRun.texts(scanner.getWindow().getDecorView()));
        // its filters edited (the server's Price Above: 200) and saved: the run again, of the prices above 200 only
        run.pageItem(scanner::configItemsList, "EditScanner");
        EditFiltersActivity filters = run.waitForScreen(EditFiltersActivity.class, 20);
        ViewGroup panel = (ViewGroup) filters.findViewById(R.id.filters_panel);
        ((TextInputLayout) panel.getChildAt(0).findViewById(R.id.edit_text)).getEditText().setText("200");
        filters.findViewById(R.id.saveButton).performClick();
        run.waitFor(() -> run.current() == scanner && AppRun.find(scanner.getWindow().getDecorView(), "AAPL") == null, 20);
        run.waitFor(() -> AppRun.find(scanner.getWindow().getDecorView(), "250.50"), 20);
        assertEquals(Arrays.asList("Highest Price - US Stocks", "MSFT", "410.10", "TSLA", "250.50"),
                AppRun.texts(scanner.getWindow().getDecorView()));
        // a tap on a row opens the contract's details for it (the details screen itself is not laid out yet)
        View item = AppRun.find(scanner.getWindow().getDecorView(), "MSFT");
        while (!(item.getParent() instanceof ListView)) {
            item = (View) item.getParent();
        }
        ListView results = (ListView) item.getParent();
        results.performItemClick(item, results.getPositionForView(item), 0);
        Intent details = Shadows.shadowOf(scanner).peekNextStartedActivityForResult().intent;
        assertEquals(ContractDetailsActivity2.class.getName(), details.getComponent().getClassName());
        ContractSelectedParcelable contract = details.getParcelableExtra("atws.contractdetails.data");
        assertEquals("MSFT", contract.getSymbol());
        assertEquals(272093, contract.getConidExchange().getConid());

        // a new scanner: US stocks, lowest price; its name emptied is refused, then named, of the prices below 200: it runs
        ScannersListActivity again = run.openFromMenu(4, ScannersListActivity.class);
        run.pageItem(again::configItemsList, "CreateScanner");
        pick(run.waitForScreen(SelectInstrumentActivity.class, 15), "US Stocks");
        pick(run.waitForScreen(SelectScannerTypeActivity.class, 15), "Lowest Price");
        EditFiltersActivity create = run.waitFor(() -> run.current() instanceof EditFiltersActivity && run.current() != filters
                ? (EditFiltersActivity) run.current() : null, 15);
        EditText name = ((TextInputLayout) create.findViewById(R.id.scanner_name_edit)).getEditText();
        name.setText("");
        create.findViewById(R.id.saveButton).performClick();
        run.waitFor(() -> AppRun.find(AppRun.dialog(), "Empty scanner name"), 15);
        AppRun.find(AppRun.dialog(), "OK").performClick();
        name.setText("Cheap US stocks");
        panel = (ViewGroup) create.findViewById(R.id.filters_panel);
        ((TextInputLayout) panel.getChildAt(1).findViewById(R.id.edit_text)).getEditText().setText("200");
        create.findViewById(R.id.saveButton).performClick();
        ScannerActivity cheap = run.waitFor(() -> run.current() instanceof ScannerActivity && run.current() != scanner ? (ScannerActivity) run.current() : null, 20);
        run.waitFor(() -> AppRun.texts(cheap.getWindow().getDecorView()).equals(
                Arrays.asList("Cheap US stocks - US Stocks", "IBM", "165.40", "AAPL", "190.25")), 20);
        // deleted on Manage scanners and saved, it leaves the list
        cheap.onBackPressed();
        run.pageItem(again::configItemsList, "ManageScanner");
        ScannerListEditActivity manage = run.waitForScreen(ScannerListEditActivity.class, 15);
        pick(manage, "Cheap US stocks - US Stocks");
        manage.findViewById(R.id.deleteTool).performClick();
        manage.getTwsToolbar().getNavigationView().performClick();
        run.waitFor(() -> AppRun.find(AppRun.dialog(), "Save"), 15).performClick();
        run.waitFor(() -> run.current() == again && AppRun.find(again.getWindow().getDecorView(), "Cheap US stocks - US Stocks") == null, 15);
    }

    /** Taps the item of the screen's list that shows the text. */
    private void pick(Activity screen, String text) {
        View item = run.waitFor(() -> AppRun.find(screen.getWindow().getDecorView(), text), 15);
        while (!(item.getParent() instanceof ListView)) {
            item = (View) item.getParent();
        }
        ListView list = (ListView) item.getParent();
        list.performItemClick(item, list.getPositionForView(item), 0);
    }
}
