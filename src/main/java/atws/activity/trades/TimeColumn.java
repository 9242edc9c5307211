/*
 * Left-aligned time column showing each trade's date text from the row, with
 * SortComparator.stringComparator as its action handler and its own header and cell layouts.
 */
package atws.activity.trades;

import android.view.Gravity;
import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.sorting.SortComparator;

public class TimeColumn extends TradeColumn {

    protected static final int columnWeight = AppResources.getInteger(R.integer.trade_time_column_weight);

    public TimeColumn() {
        super("t.tm", columnWeight, Gravity.LEFT, AppResources.getString(R.string.TIME));
        setActionHandler(SortComparator.stringComparator);
        setHeaderStyle(R.layout.symbol_header_cell_new);
        setSortPriority(R.layout.time_cell_trades);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] { 4 };
    }
   
    @Override
    protected String cellText(TradesTableRow rowObj) {
        // Because cellValue is not overridden, getValue returns this same text.
        return rowObj.getDateText();
    }
}
