/*
 * Right-aligned column showing each trade order's price string, with a short header label from
 * getLabelText and a longer title passed to the constructor.
 */
package atws.activity.trades;

import android.view.Gravity;
import atws.app.R;
import atws.shared.localization.AppResources;

public class AvgPriceColumn extends TradeColumn {

    protected static final int columnWeight = AppResources.getInteger(R.integer.trade_avg_price_column_weight);

    @Override
    public String getLabelText() {
        return AppResources.getString(R.string.AVG_PX);
    }

    public AvgPriceColumn() {
        super("t.ap", columnWeight, Gravity.RIGHT, AppResources.getString(R.string.AVG_PRICE));
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] { 6 };
    }

    @Override
    protected String cellText(TradesTableRow rowObj) {
        // There is no null check on the order here; TradeCell.rowText checks for an order before
        // calling this.
        return rowObj.getOrder().getPrice();
    }    
}
