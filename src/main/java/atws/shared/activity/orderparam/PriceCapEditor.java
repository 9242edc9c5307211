/*
 * Edits the price cap order field, where an empty entry means PriceRule.MIN_PRICE. parseValue maps
 * the empty marker to MIN_PRICE and formatValue maps MIN_PRICE back to PriceRule.EMPTY_TEXT, so
 * the two round-trip. setDisplayText then clears the edit text for that case. The field is shown
 * again on dismiss only for stop orders that are not new. Quote defaults come from the low price.
 * Stepping down from zero or from exactly one increment clears the cap instead of going lower.
 */
package atws.shared.activity.orderparam;

import android.widget.EditText;

import app.control.PriceRule;
import app.core.AppLog;
import app.order.FieldKey;
import app.order.QuoteView;
import atws.shared.localization.AppResources;
import com.connection.util.BaseUtils;

/**
 * Price cap editor; an empty value stands for {@link PriceRule#MIN_PRICE}.
 */
public class PriceCapEditor extends NumericEditor {
    /**
     * Resolved once when the class loads and shared by all instances, so applyLabel does no
     * resource lookup of its own.
     */
    private static final String priceCapLabel = AppResources.getString(AppResources.StringIds.PRICE_CAP);

    @Override
    protected Object parseText(String value) {
        return parseValue(value);
    }

    @Override
    protected String formatValue(Object value) {
        return formatValue((Double) value);
    }

    @Override
    public Object getValueNow() {
        return getPriceValue();
    }


    /**
     * No step list is passed (null), and the listener is forwarded so that value changes reach the
     * caller.
     */
    public PriceCapEditor(OrderEntryView host, EditRow.ValueListener valueListener, OrderEntryDataHolder params) {
        super(
                params,
                host,
                null,
                host.findViewById(AppResources.ViewIds.LinearLayoutPriceCap),
                AppResources.ViewIds.EditPriceCap,
                AppResources.ViewIds.TextViewPriceCapValue,
                valueListener,
                AppResources.ViewIds.PriceCapDropDown,
                AppResources.ViewIds.PriceCapEditor,
                AppResources.ViewIds.PriceCapMinus,
                AppResources.ViewIds.PriceCapPlus);
    }

    @Override
    public FieldKey getFieldKey() {
        return OrderEntryDataHolder.PRICE_CAP_PARAM;
    }

    @Override
    protected int getFocusViewId() {
        return AppResources.ViewIds.hidden_focus_requester_price_cap;
    }

    @Override
    protected void applyLabel() {
        getLabelView().setText(priceCapLabel);
    }

    @Override
    protected Object getQuoteValue(QuoteView model) {
        return model.getLowPrice();
    }

    @Override
    public void onDismiss() {
        OrderEntryDataHolder params = getParams();
        // After the dialog closes, the row stays visible only for a stop order type on an order
        // that is not new.
        setVisible(params.isStopOrderType() && !params.isNewOrder());
    }

    @Override
    protected boolean resetValue() {
        // Resetting clears the cap to the MIN_PRICE marker, which formatValue renders as the empty
        // text.
        assignValue(PriceRule.MIN_PRICE);
        return true;
    }

    @Override
    protected void setInputVisible(boolean shouldBeVisible) {
        // The false branch steps down. At MIN_PRICE it stays put. At 0 or at exactly one increment
        // it becomes MIN_PRICE instead of reaching zero or below: with an increment of 0.01, a
        // value of 0.01 turns into the empty cap.
        if (!shouldBeVisible) {
            Double value = (Double) getValue();
            if (PriceRule.isMin(value)) {
                return;
            } else if (value == 0 || value == getIncrement(value)) {
                updateValue(PriceRule.MIN_PRICE);
                return;
            }
        }

        super.setInputVisible(shouldBeVisible);
    }


    @Override
    protected Double parseValue(String value) {
        value = trimValue(value);

        // The empty-text marker is checked after trimming and before the parent parser, so it
        // never reaches numeric parsing.
        if (PriceRule.isEmpty(value)) {
            return PriceRule.MIN_PRICE;
        }
        return super.parseValue(value);
    }

    @Override
    protected String formatValue(Double price) {
        // MIN_PRICE is the "no cap" value and is displayed as the empty text, not as a number.
        if (PriceRule.isMin(price)) {
            return PriceRule.EMPTY_TEXT;
        }
        return super.formatValue(price);
    }

    @Override
    public Double getPriceValue() {
        // Empty trimmed input returns MIN_PRICE without touching the stored value.
        EditText editText = getEditText();
        String text = trimValue(getInputText());
        if (PriceRule.isEmpty(text)) {
            return PriceRule.MIN_PRICE;
        }

        Double value;

        // The stored value is refreshed from the typed text only while the edit text has focus.
        // Otherwise the last stored value is returned unchanged.
        if (editText.hasFocus()) {
            Double current = (Double) getValue();

            if (AppLog.isEmptyText(text)) {
                // Blank text keeps the max direction when the current value is max, otherwise it
                // stores Double.MIN_VALUE.
                value = PriceRule.isMax(current) ? Double.MAX_VALUE : Double.MIN_VALUE;
                setCurrentValue(value);
            } else {
                value = parseValue(text);
                setCurrentValue(value);
            }
        }
        return (Double) getValue();
    }

    @Override
    protected void setDisplayText(String s) {
        // isCapped is always true here. So empty or marker text while the value is MIN_PRICE
        // writes "" directly and updates the label state, bypassing the parent display logic.
        if (isCapped() && (BaseUtils.isEmptySequence(s) || PriceRule.isEmpty(s)) && PriceRule.isMin((Double) getValue())) {
            getEditText().setText("");
            updateLabelState(true);
        } else {
            super.setDisplayText(s);
        }
    }

    /**
     * The field is not touchable, and it reports a drop-down and a capped value to the shared
     * editor code.
     */
    @Override
    public boolean isTouchable() {
        return false;
    }

    @Override
    protected boolean hasDropDown() {
        return true;
    }

    /**
     * Returning true enables the empty-cap branch in setDisplayText.
     */
    @Override
    protected boolean isCapped() {
        return true;
    }
}
