package atws.shared.ui.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.control.ContractRecord;
import app.control.MarketDataCache;
import app.prompt.ContractSpec;
import atws.shared.app.WorkerThread;
import atws.shared.ui.table.columns.AskNbboColumn;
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
        // an "i" with the ask (7) and bid (15) exchange codes, open, settle, open interest and implied vol, parsed as
        // Control's market data processor parses it
        String wire = String.join("\u0001", "6482=" + record.getServerId(), "7=NYSE,ARCA", "15=BATS,IEX", "6360=101.5",
                "6489=99.25", "6359=4200", "6231=31.7%") + "\u0001";
        Message2 update = new Message2("i");
        for (TokenReader reader = new TokenReader(new MessageProxy(wire).getDecoded()); reader.hasNext(); ) {
            FixToken token = reader.next();
            update.addField(MessageFields.fieldFor(token.getTag()).parse(token.getValue()));
        }
        cache.onMessage(new MarketDataMessage(update));
        CountDownLatch applied = new CountDownLatch(1);
        WorkerThread.getInstance().post(applied::countDown);
        assertTrue(applied.await(10, TimeUnit.SECONDS));

        assertEquals("NYSE,ARCA", new AskExchangeColumn(10).getCellText(record));
        assertEquals("NYSE,ARCA", new AskNbboColumn("p.ask.nbbo.ec", 10).getDisplayText(record));
        assertEquals("BATS,IEX", new BidNbboColumn(10).getCellText(record));
        assertEquals("101.5", new OpenColumn(10).getCellText(record));
    }
}
