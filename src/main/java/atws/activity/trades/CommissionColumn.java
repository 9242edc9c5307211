/*
 * Right-aligned column showing each trade's commission, with a short header label and a longer
 * title.
 */
package atws.activity.trades;

import android.view.Gravity;
import atws.app.R;
import atws.shared.localization.AppResources;

public class CommissionColumn extends TradeColumn {

    private static final int columnWeight = AppResources.getInteger(R.integer.trade_comission_column_weight); 
    
    @Override
    public String getLabelText() {
        return AppResources.getString(R.string.COMM);
    }
    
    public CommissionColumn() {
        super("t.co", columnWeight, Gravity.RIGHT, AppResources.getString(R.string.COMMISSION));
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] { 11 };
    }

    @Override
    protected String cellText(TradesTableRow rowObj) {
        Double commission = rowObj.getOrder().getCommission();
        // A missing commission gives null cell text rather than the string "null"; a value goes
        // through Double.toString, so 1.5 shows as "1.5".
        return commission == null ? null : commission.toString();
    }
}
