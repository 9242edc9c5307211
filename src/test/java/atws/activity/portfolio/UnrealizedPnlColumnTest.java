/*
 * Feeds a snapshot update into a market data record for contract 265598, links that record to a
 * position node, and binds the unrealized P&L column's holder to a plain text view. The test then
 * reads the text and colour the column wrote, checking that a snapshot shows its value in the
 * theme's frozen foreground.
 */
package atws.activity.portfolio;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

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
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.QuoteColumnsCellTextTest;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.UiUtils;

/** The portfolio's unrealized P&L column shows a snapshot's value in the frozen colour. */
@RunWith(RobolectricTestRunner.class)
public class UnrealizedPnlColumnTest {

    @Test
    public void snapshotShowsFrozen() throws Exception {
        MarketDataCache cache = new MarketDataCache();
        ContractRecord record = cache.getOrCreate(new ContractSpec("265598"), null, null);
        // an "i" with the description, the unrealized P&L and the availability (114) of a snapshot
        QuoteColumnsCellTextTest.update(cache, record, "6123=APPLE INC", "6601=4025.00", "114=Z");

        OrderNode position = new OrderNode();
        position.setContract(record);
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.TwsTheme_Light);
        TextView cell = new TextView(context);
        cell.setId(R.id.COLUMN_6);
        TableColumn<? extends Row> column = UnrealizedPnlColumn.createUnrealizedPnlColumn();
        column.setContentType(R.id.COLUMN_6); // the cell's text view, as the table sets it
        CellViewHolder holder = column.createHolder(cell);
        // The item gives no partition or group, so it carries just the position and its contract
        // record.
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

        // The cell shows the 6601 field exactly as it was sent.
        assertEquals("4025.00", cell.getText().toString());
        // The expected colour comes from the same light theme that the cell was built with, so the
        // check follows the frozen_fg attribute rather than a fixed colour.
        assertEquals(UiUtils.resolveThemeColor(context, R.attr.frozen_fg), cell.getCurrentTextColor());
    }
}
