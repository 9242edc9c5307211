/*
 * Trigger price row: a PriceEditor over the trigger holder layout, keyed by TRIGGER_PRICE_PARAM.
 * Subclasses decide through hasDecisionMaker which quote view field supplies the value.
 */
package atws.shared.activity.orderparam;

import atws.shared.R;

import app.order.FieldKey;
import app.order.QuoteView;

/**
 * 'Trigger Price' parameter.
 */
public abstract class TriggerPriceItem extends PriceEditor {

    public TriggerPriceItem(OrderEntryView orderEntryView, ValueListener valueListener, OrderEntryDataHolder params) {
        super(params, orderEntryView, null, orderEntryView.findViewById(R.id.LinearLayoutTriggerHolder), R.id.EditTrigger,
                R.id.TextViewTriggerValue, valueListener, R.id.TriggerPriceDropDown, R.id.TriggerPriceEditor,
                R.id.TriggerPriceMinus, R.id.TriggerPricePlus);
    }

    /**
     * Chooses the source in applyModel: true reads the bid price label, and false reads the sector
     * code.
     */
    public abstract boolean hasDecisionMaker();

    @Override
    public FieldKey getFieldKey() {
        return OrderEntryDataHolder.TRIGGER_PRICE_PARAM;
    }

    @Override
    protected int getFocusViewId() {
        return R.id.hidden_focus_requester_trigger_price;
    }

    @Override
    public void onDismiss() {
        final OrderEntryDataHolder params = getParams();
        // The row shows only for the order types with a trigger (market and limit if touched) that are not blocked.
        setVisible(params.isTriggerOrderType() && !params.isBlocked());
    }

    @Override
    public void applyModel(Object modelObject) {
        applyObject(hasDecisionMaker() ? ((QuoteView) modelObject).getBidPriceLabel() : ((QuoteView) modelObject).getSectorCode());
        // Disabled while a peg order is ready.
        setEnabled(!getParams().isPegOrderReady());
    }

    @Override
    protected boolean hasHostOptions() {
        // This row always reports host options.
        return true;
    }
}
