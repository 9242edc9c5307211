/*
 * Order-type spinner whose message form is the API name of the order type's type code. getMessage
 * reads that name from the current value, and parseMessage scans the item list for the first order
 * type with an equal name, returning null when none matches.
 */
package atws.shared.activity.closeallpositions;

import app.order.OrderType;

import android.view.View;

import atws.shared.activity.orderparam.PriceCapSpinner;
import atws.shared.activity.orderparam.ViewHost;

import java.util.ArrayList;

public class OrderTypeSelector extends PriceCapSpinner implements CloseAllPositionsListener<OrderType> {

    public OrderTypeSelector(ViewHost host, ArrayList<OrderType> orderTypes, View view, int spinnerId, int valueId, int labelId, atws.shared.activity.orderparam.EditRow.ValueListener listener) {
        super(host, orderTypes, view, spinnerId, valueId, labelId, listener);
    }

    @Override
    public String getMessage() {
        return getValueNow().getTypeCode().getApiName();
    }

    public OrderType findOrderType(String text) {
        // Linear scan in item order; if several types share a name, the first one wins.
        for (OrderType orderType : getItems())
            if (orderType.getTypeCode().getApiName().equals(text))
                return orderType;
        return null;
    }

    @Override
    public OrderType parseMessage(String text) {
        return findOrderType(text);
    }

    protected int getLayoutVariant() {
        return 0;
    }
}
