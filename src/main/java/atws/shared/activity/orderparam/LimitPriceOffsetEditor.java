/*
 * Editor row for the limit-price offset of peg orders: a price editor without a drop-down that
 * accepts whole numbers only. Its visibility and whether it accepts an empty value both depend on
 * whether the current order type is a peg type. Its value is filled from the quote's volume field.
 */
package atws.shared.activity.orderparam;

import atws.shared.R;
import app.control.PriceRule;
import app.order.FieldKey;
import app.order.QuoteView;

public class LimitPriceOffsetEditor extends PriceEditor {

    public LimitPriceOffsetEditor(OrderEntryView view, EditRow.ValueListener vl, final OrderEntryDataHolder dataHolder) {
        super(dataHolder, view, null, view.findViewById(R.id.LinearLayoutLimitOffsetHolder), R.id.EditLimitPriceOffset,
                R.id.TextViewLimitPriceOffsetValue, vl, R.id.LimitOffsetDropDown, R.id.LimitOffsetEditor, R.id.LimitOffsetMinus,
                R.id.LimitOffsetPlus);
        holder = dataHolder;
    }

    @Override
    public void applyModel(Object data) {
        QuoteView quoteView = (QuoteView) data;
        applyObject(quoteView.getVolume());
    }

    @Override
    public FieldKey getFieldKey() {
        return OrderEntryDataHolder.LMT_OFFSET_PARAM;
    }

    @Override
    protected boolean allowsEmpty() {
        return holder.isPegOrderType();
    }

    @Override
    protected PriceRule getPriceRules() {
        // A new copy is made on every call, so the base rules keep their own whole-number setting.
        PriceRule priceRules = PriceRule.copyOf(super.getPriceRules());
        priceRules.setWholeNumbersOnly(true);
        return priceRules;
    }

    @Override
    public void onDismiss() {
        setVisible(holder.isPegOrderType());
    }

    @Override
    protected boolean hasDropDown() {
        return false;
    }

    @Override
    public String toString() {
        return "limitPriceOffset[OrderParamItemPrice]";
    }

    private final OrderEntryDataHolder holder;
}
