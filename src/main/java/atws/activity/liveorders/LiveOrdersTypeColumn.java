/*
 * Order type column of the live orders table, sorted as a string. Its text is the contract's price
 * type when present; otherwise it is a display name looked up from the settlement code. The header
 * label returned by getLabelText is TYPE, while ORDER_TYPE_2 is what goes to the base constructor.
 */
package atws.activity.liveorders;

import android.view.Gravity;
import fields.FieldIds;

import app.order.OrderType2;

import app.core.AppLog;

import atws.app.R;
import atws.shared.activity.liveorders.LiveOrderRow;
import atws.shared.activity.liveorders.OrderTextColumn;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.sorting.SortComparator;

public class LiveOrdersTypeColumn extends OrderTextColumn {
    protected static final int typeColumnWeight = AppResources.getInteger( R.integer.orders_type_column_weight );

    @Override
    public String getLabelText() {
        return AppResources.getString( R.string.TYPE );
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] { FieldIds.ORDER_TYPE };
    }

    public LiveOrdersTypeColumn() {
        super( "o.ty", typeColumnWeight, Gravity.RIGHT, AppResources.getString( R.string.ORDER_TYPE_2 ) );
        setActionHandler( SortComparator.stringComparator );
    }

    @Override
    protected String getOrderText( LiveOrderRow row ) {
        String priceType = row.getContract().getPriceType();
        if( AppLog.isNotEmpty( priceType ) )
            return priceType;
        String settlementCode = row.getContract().getSettlementCode();
        OrderType2 ot = OrderType2.fromApiName( settlementCode );
        // When OrderType2.fromApiName yields the none value, the raw settlement code is shown
        // unchanged, even if it is null or empty.
        return !OrderType2.isNone( ot ) ? ot.getDisplayName() : settlementCode;
    }
}
