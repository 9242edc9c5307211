package atws.activity.funds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import atws.activity.booktrader.BookTraderJobTest;
import atws.activity.quotes.QuotesActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.State;

/**
 * The server allows bond and fund data: a mutual fund found by the quotes search (its Fund section) lists by the server's
 * bond filters (the currencies of its funds) once they are applied; the fund opens its details,
 * whose fund description section loads the fund web app; its handshake names the fund and the server's data of it
 * (name, net asset value, the account's 12 shares) is handed to the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class FundJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void fundDescriptionGetsTheFundsData() throws Exception {
        run.server.getState().features.add("BOND_FUND_DATA_ALLOWED");
        run.server.getState().addPosition("U1234567", 36285627, 12, 440.00);
        run.server.getState().addContract(new State.Contract(36285700, "VEUR", "FUND", "FUNDSERV", "EUR", "EUROPE FUND", 38.20));
        run.login(AppRun.USER, AppRun.PASSWORD);
        QuotesActivity quotes = run.openFromMenu(0, QuotesActivity.class);
        run.pageItem(quotes::configItemsList, "AddInstrument");
        QueryContractActivity search = run.waitForScreen(QueryContractActivity.class, 30);
        EditText editor = (EditText) search.findViewById(R.id.EditTextContractSelect);
        editor.setText("vanguard");
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ((View) run.waitFor(() -> AppRun.find(search.getWindow().getDecorView(), "Fund"), 30).getParent()).performClick();
        View select = run.waitFor(() -> run.current() != search ? run.current() : null, 30).getWindow().getDecorView();
        // the fund section's filters: applied, the currency EUR lists no VFIAX, USD lists it
        View apply = (View) run.waitFor(() -> AppRun.find(select, "Apply filters"), 20).getParent();
        assertEquals(Arrays.asList("Apply filters"), AppRun.texts(apply)); // the box beside the label has no text of its own
        ((CompoundButton) apply.findViewById(R.id.on_off)).setChecked(true);
        Spinner currency = (Spinner) ((View) run.waitFor(() -> AppRun.find(select, "Currency"), 20).getParent()).findViewById(R.id.SpinnerValue);
        assertEquals("[All, EUR, USD]", Arrays.toString(new Object[] {currency.getItemAtPosition(0), currency.getItemAtPosition(1), currency.getItemAtPosition(2)}));
        currency.setSelection(1);
        run.waitFor(() -> AppRun.find(select, "No data"), 20);
        currency.setSelection(2);
        run.waitFor(() -> AppRun.find(select, "VFIAX FUNDSERV"), 20);
        run.current().finish();
        search.finish();
        Activity details = BookTraderJobTest.openDetails(run, "vanguard", "Fund", "VFIAX FUNDSERV", "452.10");
        run.waitFor(() -> AppRun.find(details.getWindow().getDecorView(), "Fund description"), 20);
        ShadowWebView page = run.loadWebApp(details, "mfunds");
        String script = run.script(page, "fund_data");
        assertTrue(script, script.contains("{\"symbol\":\"VFIAX\",\"name\":\"VANGUARD 500 INDEX ADMIRAL\",\"currency\":\"USD\",\"nav\":\"452.10\",\"position\":\"12\"}"));
    }
}
