/*
 * Right-aligned column showing the exchange of each trade's order; the constructor passes the
 * short label, and getDisplayText returns the full word.
 */
package atws.activity.trades;

import android.view.Gravity;
import atws.app.R;
import atws.shared.localization.AppResources;

public class ExchangeColumn extends TradeColumn {

    private static final int columnWeight = AppResources.getInteger(R.integer.trade_exchange_column_weight); 
    
    public ExchangeColumn() {
        super("t.ex", columnWeight, Gravity.RIGHT, AppResources.getString(R.string.EXCH));
    }
    
    @Override
    public String getDisplayText() {
        return AppResources.getString(R.string.EXCHANGE);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] { 10 };
    }

    @Override
    protected String cellText(TradesTableRow rowObj) {
        // The order is read without a null check; TradeCell.rowText checks for one first.
        return rowObj.getOrder().getExchange();
    }
}
