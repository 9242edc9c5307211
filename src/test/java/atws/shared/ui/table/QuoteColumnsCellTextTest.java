package atws.shared.ui.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.control.BaseItem;
import app.control.ContractRecord;
import app.control.MarketDataCache;
import app.prompt.ContractSpec;
import app.table.QuoteHolder;
import app.table.Row;
import atws.shared.R;
import atws.shared.app.WorkerThread;
import atws.shared.ui.table.columns.AskNbboColumn;
import atws.shared.ui.table.columns.PositionCountColumn;
import atws.shared.ui.table.columns.UnrealizedPnlPercentColumn;
import messages.FixToken;
import messages.Message2;
import messages.MessageProxy;
import messages.TokenReader;
import messages.fields.MessageFields;
import mktdata.MarketDataMessage;

/** The quote columns show the record's field that each of them subscribes. */
@RunWith(RobolectricTestRunner.class)
public class QuoteColumnsCellTextTest {

    @Test
    public void eachColumnShowsItsOwnField() throws Exception {
        MarketDataCache cache = new MarketDataCache();
        ContractRecord record = cache.getOrCreate(new ContractSpec("265598"), null, null);
        // an "i" with the ask (7) and bid (15) exchange codes, open, settle, open interest and implied vol, the position
        // and its unrealized P&L, the time value percent, the average price and the unrealized P&L percent (198)
        update(cache, record, "7=NYSE,ARCA", "15=BATS,IEX", "6360=101.5", "6489=99.25", "6359=4200", "6231=31.7%",
                "6399=100", "6601=4025.00", "6127=9.5%", "6049=150.00", "198=26.83%");
        ContractRecord other = cache.getOrCreate(new ContractSpec("8314"), null, null);
        update(cache, other, "6127=10.2%");

        assertEquals("NYSE,ARCA", new AskExchangeColumn(10).getCellText(record));
        assertEquals("NYSE,ARCA", new AskNbboColumn("p.ask.nbbo.ec", 10).getDisplayText(record));
        assertEquals("BATS,IEX", new BidNbboColumn(10).getCellText(record));
        assertEquals("101.5", new OpenColumn(10).getCellText(record));
        TextView positionText = new TextView(RuntimeEnvironment.getApplication());
        positionText.setId(R.id.TEXT);
        assertEquals("100", ((PositionColumn.PositionCell) PositionColumn.create().createHolder(positionText)).getCellText(record));
        assertEquals("100", new PositionCountColumn("p.pos", 10).getDisplayText(record));

        // sorted ascending, 9.5% comes before 10.2%
        TimeValuePctColumn timeValue = (TimeValuePctColumn) TimeValuePctColumn.create();
        assertTrue(timeValue.getActionHandler().compare(timeValue.getCellData(new QuoteRow(record)), timeValue.getCellData(new QuoteRow(other))) < 0);
        assertEquals("26.83%", new UnrealizedPnlPercColumn(true).getCellText(record));
        assertEquals("26.83%", new UnrealizedPnlPercentColumn("p.urlzd.pnl.perc", 10).getDisplayText(record));
    }

    /** Applies an "i" with the fields to the record, parsed as Control's market data processor parses it. */
    public static void update(MarketDataCache cache, ContractRecord record, String... fields) throws Exception {
        String wire = "6482=" + record.getServerId() + "\u0001" + String.join("\u0001", fields) + "\u0001";
        Message2 update = new Message2("i");
        for (TokenReader reader = new TokenReader(new MessageProxy(wire).getDecoded()); reader.hasNext(); ) {
            FixToken token = reader.next();
            update.addField(MessageFields.fieldFor(token.getTag()).parse(token.getValue()));
        }
        cache.onMessage(new MarketDataMessage(update));
        CountDownLatch applied = new CountDownLatch(1);
        WorkerThread.getInstance().post(applied::countDown);
        assertTrue(applied.await(10, TimeUnit.SECONDS));
    }

    /** A quotes row of the record. */
    private static class QuoteRow extends Row implements QuoteHolder {
        private final BaseItem m_quote;

        QuoteRow(BaseItem quote) {
            m_quote = quote;
        }

        @Override
        public BaseItem getPrimaryQuote() {
            return m_quote;
        }

        @Override
        public BaseItem getQuote() {
            return m_quote;
        }
    }
}
