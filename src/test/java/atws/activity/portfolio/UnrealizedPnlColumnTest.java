package atws.activity.portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.control.ContractRecord;
import app.control.MarketDataCache;
import app.fix.OrderNode;
import app.prompt.ContractSpec;
import app.table.Row;
import app.ui.base.DataItem;
import atws.app.R;
import atws.shared.app.WorkerThread;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.UiUtils;
import messages.FixToken;
import messages.Message2;
import messages.MessageProxy;
import messages.TokenReader;
import messages.fields.MessageFields;
import mktdata.MarketDataMessage;

/** The portfolio's unrealized P&L column shows a snapshot's value in the frozen colour. */
@RunWith(RobolectricTestRunner.class)
public class UnrealizedPnlColumnTest {

    @Test
    public void snapshotShowsFrozen() throws Exception {
        MarketDataCache cache = new MarketDataCache();
        ContractRecord record = cache.getOrCreate(new ContractSpec("265598"), null, null);
        // an "i" with the description, the unrealized P&L and the availability (114) of a snapshot, parsed as Control's
        // market data processor parses it
        String wire = String.join("\u0001", "6482=" + record.getServerId(), "6123=APPLE INC", "6601=4025.00", "114=Z") + "\u0001";
        Message2 update = new Message2("i");
        for (TokenReader reader = new TokenReader(new MessageProxy(wire).getDecoded()); reader.hasNext(); ) {
            FixToken token = reader.next();
            update.addField(MessageFields.fieldFor(token.getTag()).parse(token.getValue()));
        }
        cache.onMessage(new MarketDataMessage(update));
        CountDownLatch applied = new CountDownLatch(1);
        WorkerThread.getInstance().post(applied::countDown);
        assertTrue(applied.await(10, TimeUnit.SECONDS));

        OrderNode position = new OrderNode();
        position.setContract(record);
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.TwsTheme_Light);
        TextView cell = new TextView(context);
        cell.setId(R.id.COLUMN_6);
        TableColumn<? extends Row> column = UnrealizedPnlColumn.createUnrealizedPnlColumn();
        column.setContentType(R.id.COLUMN_6); // the cell's text view, as the table sets it
        CellViewHolder holder = column.createHolder(cell);
        holder.bind(new DataItem(position) {
            @Override
            public String getPartition() {
                return null;
            }

            @Override
            public String getGroupId() {
                return null;
            }
        });

        assertEquals("4025.00", cell.getText().toString());
        assertEquals(UiUtils.resolveThemeColor(context, R.attr.frozen_fg), cell.getCurrentTextColor());
    }
}
