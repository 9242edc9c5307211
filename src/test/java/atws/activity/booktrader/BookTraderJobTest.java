package atws.activity.booktrader;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.shared.activity.contracts.ContractSelectedParcelable;

/**
 * The user opens the book trader of AAPL (as the contract details' book trader button opens it) and sees the server's
 * depth around the last price; a tap on a bid opens the book trader's buy order entry at that row's price.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class BookTraderJobTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    @Test
    public void ladderShowsTheDepthAndOpensAnOrderAtItsPrice() {
        Activity home = run.login(AppRun.USER, AppRun.PASSWORD);
        // the extras of ContractDetailsActivity2.openBookTrader (the details screen is not laid out yet)
        Intent intent = new Intent(home, BookTraderActivity.class);
        intent.putExtra("atws.contractdetails.data", new ContractSelectedParcelable("AAPL", "SMART", "STK", "USD", null, null, null, null,
                null, null, null, "265598@SMART", null));
        intent.putExtra("atws.activity.conidExchange", "265598@SMART");
        intent.putExtra("atws.activity.secType", "STK");
        intent.putExtra("atws.activity.symbol", "AAPL");
        intent.putExtra("atws.activity.exchange", "SMART");
        home.startActivity(intent);
        BookTraderActivity ladder = run.waitForScreen(BookTraderActivity.class, 20);
        View rows = ladder.findViewById(R.id.row_container);
        run.waitFor(() -> AppRun.texts(rows).contains("190.25") ? rows : null, 20);
        // 21 rows a tick apart around AAPL's last price 190.25: ask sizes above it, bid sizes from it down
        List<String> texts = AppRun.texts(rows);
        assertEquals(42, texts.size());
        assertEquals(List.of("1100", "190.35"), texts.subList(0, 2));
        assertEquals(List.of("200", "190.26", "100", "190.25", "200", "190.24"), texts.subList(18, 24));
        // a tap on the bid side of the 190.20 row opens the book trader's buy order at that price
        ((ViewGroup) rows).getChildAt(15).findViewById(R.id.text_bid).performClick();
        BookTraderOrderEntryActivity entry = run.waitForScreen(BookTraderOrderEntryActivity.class, 20);
        assertEquals("190.20", entry.getIntent().getStringExtra("atws.activity.booktrader.basePrice"));
        assertEquals('B', entry.side());
        List<String> shown = AppRun.texts(entry.getWindow().getDecorView());
        assertEquals(List.of("Buy Order", "Buy Limit", "Buy Stop"), List.of(shown.get(0), shown.get(shown.size() - 2), shown.get(shown.size() - 1)));
    }
}
