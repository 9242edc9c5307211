/*
 * Stop price row: a PriceEditor bound to the stop holder layout and to its edit, value, drop-down,
 * editor and minus/plus view ids, keyed by STOP_PRICE_PARAM.
 */
package atws.shared.activity.orderparam;

import atws.shared.R;

import app.order.FieldKey;
import app.order.OrderType2;
import app.order.QuoteView;

// Stop price parameter.
public class StopPriceItem extends PriceEditor {
    public StopPriceItem(OrderEntryView orderEntryView, ValueListener valueListener, OrderEntryDataHolder params) {
        super(params, orderEntryView, null, orderEntryView.findViewById(R.id.LinearLayoutStopHolder), R.id.EditStop,
                R.id.TextViewStopValue, valueListener, R.id.StopPriceDropDown, R.id.StopPriceEditor, R.id.StopPriceMinus,
                R.id.StopPricePlus);
    }

    @Override
    public FieldKey getFieldKey() {
        return OrderEntryDataHolder.STOP_PRICE_PARAM;
    }

    @Override
    protected int getFocusViewId() {
        return R.id.hidden_focus_requester_stp_price;
    }

    @Override
    public void onDismiss() {
        OrderEntryDataHolder params = getParams();
        // The row shows only for stop order types that are not blocked, so the stop field stays
        // hidden for other types.
        setVisible(params.isStopOrderType() && !params.isBlocked());
    }

    @Override
    public void applyModel(Object modelObject) {
        // Takes the quote view's bid price label as the value, then disables the row while a peg
        // order is ready.
        applyObject(((QuoteView) modelObject).getBidPriceLabel());
        setEnabled(!getParams().isPegOrderReady());
    }

    @Override
    protected boolean hasHostOptions() {
        // This row always reports host options.
        return true;
    }

    @Override
    protected boolean hasDropDown() {
        // The drop-down is offered for every order type except trailing stop.
        return getParams().getCurrentOrderType() != OrderType2.TRAILING_STOP;
    }
}
