/*
 * Limit-price row: a price editor with a drop-down, a text field and +/- buttons, which the public
 * constructor wires to the limit-price view ids. Through the protected constructor, subclasses can
 * reuse this behaviour with other ids, label and quote field by overriding applyLabel and
 * getQuoteValue. The row is visible for limit order types that are not blocked. Peg order types
 * allow an empty value and remove the drop-down.
 */
package atws.shared.activity.orderparam;

import android.view.View;

import java.util.ArrayList;

import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;
import messages.fields.MessageFields;
import app.order.FieldKey;
import app.order.OrderType;
import app.order.OrderType2;
import app.order.QuoteView;

/**
 * The component supports dropdown and text editor with +/- buttons.
 */
public class NumericEditor extends PriceEditor {
    private static final String limitPriceLabel = AppResources.getString(R.string.LIMIT_PRICE);

    @Override
    protected int getFocusViewId() {
        return R.id.hidden_focus_requester_lmt_price;
    }

    public NumericEditor(OrderEntryView view, EditRow.ValueListener vl, OrderEntryDataHolder dataHolder) {
        this(dataHolder, view, null, view.findViewById(R.id.LinearLayoutLimitHolder), R.id.EditLimit, R.id.TextViewLimitValue,
                vl, R.id.LmtPriceDropDown, R.id.LmtPriceEditor, R.id.LmtPriceMinus, R.id.LmtPricePlus);
    }

    protected NumericEditor(OrderEntryDataHolder dataHolder, OrderEntryView view, ArrayList<Double> items,
                            View content, int editID, int textViewID,
                            EditRow.ValueListener vl, int marketHoursID, int fraID
                            ,int minusID, int plusID) {
        super(dataHolder, view, items, content, editID, textViewID, vl, marketHoursID, fraID, minusID, plusID);
        // applyLabel is called during construction, so an override must not rely on its own
        // subclass's instance fields, which are not yet initialised at that point.
        getEditText().setHintTextColor(UiUtils.resolveThemeColor(view.getActivity(), R.attr.primary_text));
        applyLabel();
    }

    @Override
    public FieldKey getFieldKey() {
        return OrderEntryDataHolder.LIMIT_PRICE_PARAM;
    }

    @Override
    public void applyModel(Object data) {
        QuoteView quoteView = (QuoteView) data;
        Object price = getQuoteValue(quoteView);
        applyObject(price);
        // A String quote value is first applied as is; if parseNumber rejects it, the raw text is
        // put in the value view instead.
        if (price instanceof String) {
            try {
                parseNumber((String) price);
            } catch (NumberFormatException e) {
                // not a plain number, so show it as text
                setValueText((String) price);
            }
        }
    }

    /**
     * The high price is used by default; subclasses pick another quote field here.
     */
    protected Object getQuoteValue(QuoteView quoteView) {
        return quoteView.getHighPrice();
    }

    protected void applyLabel() {
        getLabelView().setText(limitPriceLabel);
    }

    @Override
    public void onDismiss() {
        setVisible(getParams().isLimitOrderType() && !getParams().isBlocked());
    }

    @Override
    protected boolean allowsEmpty() {
        return getParams().isPegOrderType();
    }

    @Override
    protected boolean hasDropDown() {
        return !getParams().isPegOrderType();
    }

    public int getFieldId() {
        return MessageFields.LIMIT_PRICE.getValue();
    }

    @Override
    protected boolean hasHostOptions() {
        return true;
    }

    @Override
    protected int getMedGap() {
        return AppResources.getDimensionPixels(R.dimen.component_med1_gap);
    }

    public boolean isRowVisible() {
        OrderEntryDataHolder holder = getParams();
        // All four conditions must hold: not blocked, the order type rows include the MIDPRICE
        // type, a simple order type, and a new order.
        return !holder.isBlocked() && holder.getOrderTypeRows().contains(new OrderType(OrderType2.MIDPRICE.getApiName()))
                && holder.isSimpleOrderType() && holder.isNewOrder();
    }
}
