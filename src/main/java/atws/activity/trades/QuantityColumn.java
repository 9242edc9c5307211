/*
 * Right-aligned quantity column that shows either the order's formatted size or its last size for
 * each trade.
 */
package atws.activity.trades;

import android.view.Gravity;
import atws.app.R;
import atws.shared.localization.AppResources;
import app.control.MessageType;
import app.core.AppLog;

public class QuantityColumn extends TradeColumn {
    
    private static final int columnWeight = AppResources.getInteger( R.integer.trade_qty_column_weight );

    public QuantityColumn() {
        super( "t.qt", columnWeight, Gravity.RIGHT, AppResources.getString(R.string.QTY_) );
    }
    
    @Override
    public String getDisplayText() {
        return AppResources.getString(R.string.QUANTITY);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] { 5 };
    }

    @Override
    protected String cellText(TradesTableRow rowObj) {
        MessageType side = rowObj.getTradeSide();
        String qty = rowObj.getOrder().getFormattedSize();
        // The formatted size is used only when it is non-empty and the trade side exists and is
        // numeric; otherwise, for example when the formatted size is empty, getLastSize is shown.
        return AppLog.isNotEmpty(qty) && side != null && side.isNumeric() ? qty : rowObj.getOrder().getLastSize();
    }    
}
