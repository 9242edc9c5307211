/*
 * Time-in-force spinner over exchange descriptors, passing its extra text argument straight to the
 * parent. Its message form is the API name of the selected descriptor's time in force.
 * parseMessage maps such a name back to the first descriptor in the item list whose name matches,
 * or returns null.
 */
package atws.shared.activity.closeallpositions;

import app.order.ExchangeDescriptor;

import android.view.View;

import app.core.StringUtils;

import atws.shared.activity.orderparam.TimeInForceSpinner;
import atws.shared.activity.orderparam.ViewHost;

import java.util.ArrayList;

public class TifSelector extends TimeInForceSpinner implements CloseAllPositionsListener<ExchangeDescriptor> {

    public TifSelector(ViewHost host, ArrayList<ExchangeDescriptor> descriptors, View view, int spinnerId, int valueId, int labelId, atws.shared.activity.orderparam.EditRow.ValueListener listener, String text) {
        super(host, descriptors, view, spinnerId, valueId, labelId, listener, text);
    }

    @Override
    public String getMessage() {
        return getValue().getTimeInForce().getApiName();
    }

    public ExchangeDescriptor findByTif(String text) {
        for (ExchangeDescriptor exchangeDescriptor : getItems()) {
            // StringUtils.areEqual compares the names; when several descriptors share a time in
            // force, the earliest one in the list is returned.
            if (StringUtils.areEqual(exchangeDescriptor.getTimeInForce().getApiName(), text))
                return exchangeDescriptor;
        }
        return null;
    }

    protected int getLayoutVariant() {
        return 0;
    }

    @Override
    public ExchangeDescriptor parseMessage(String text) {
        return findByTif(text);
    }
}
