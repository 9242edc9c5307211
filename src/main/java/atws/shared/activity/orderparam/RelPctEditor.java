/*
 * Edits the relative percentage offset of trailing orders. Package callers set the PriceRule used
 * for parsing and formatting, and the step size `limit`. Without rules, parseValue and formatValue
 * fall back to plain doubles. The plus and minus buttons step by `limit`, and the wheel opens with
 * `limit` as its increment. Quote data fills the value from the change ratio, and the row is shown
 * again on dismiss only for trailing orders that are not new.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.view.View;

import app.control.FormattedPrice;
import app.control.PriceRule;
import app.core.AppLog;
import app.order.FieldKey;
import app.order.QuoteView;
import atws.shared.localization.AppResources;
import atws.shared.activity.wheeleditor.WheelPriceDropDownDialog;
import atws.shared.ui.component.NumericInputField;

/**
 * Relative percentage offset editor with drop down, minus and plus buttons.
 */
public class RelPctEditor extends OrderParamEditItem {
    /**
     * Null until setPriceRules. Stepping and the wheel use it without a null check.
     */
    private PriceRule priceRules;
    /**
     * Serves both as the button step and as the wheel increment, 1.0 unless setLimit changes it.
     */
    private Double limit = 1.0;

    @Override
    protected Object parseText(String value) {
        return parseValue(value);
    }

    @Override
    protected String formatValue(Object value) {
        return formatValue((Double) value);
    }

    @Override
    public boolean isValueAccepted(Object value) {
        return isValid((Double) value);
    }

    public RelPctEditor(OrderEntryView orderEntryView, EditRow.ValueListener valueListener, OrderEntryDataHolder params) {
        super(
                params,
                orderEntryView.getActivity(),
                null,
                orderEntryView.findViewById(AppResources.ViewIds.LinearLayoutRelPctHolder),
                AppResources.ViewIds.EditRelPct,
                AppResources.ViewIds.TextViewRelPctValue,
                AppResources.ViewIds.RelPctDropDown,
                AppResources.ViewIds.RelPctEditor,
                AppResources.ViewIds.RelPctMinus,
                AppResources.ViewIds.RelPctPlus,
                valueListener);
    }

    @Override
    protected int getFocusViewId() {
        return AppResources.ViewIds.hidden_focus_requester_rel_pct;
    }

    void setLimit(Double limit) {
        this.limit = limit;
    }

    void setPriceRules(PriceRule priceRules) {
        this.priceRules = priceRules;
    }


    /**
     * Blank text gives 0. Without rules, unparsable text gives Double.MAX_VALUE. With rules, text
     * they reject keeps the initial 0.
     */
    protected Double parseValue(String value) {
        Double v = 0d;

        if (AppLog.isEmptyText(value)) {
            return 0d;
        }
        value = value.trim();
        try {
            if (priceRules == null)
                v = Double.parseDouble(value);
            else if (priceRules.parsePrice(value) != null)
                v = priceRules.parsePrice(value).getBoxedValue();
        } catch (NumberFormatException nfe) {
            v = Double.MAX_VALUE;
        }
        return v;
    }

    /**
     * Uses the shared PriceEditor.formatPrice when the rules can format the value, and empty text
     * when they cannot.
     */
    protected String formatValue(Double price) {
        if (priceRules == null) {
            return (price != null) ? price.toString() : "";
        } else if (priceRules.toFormattedPrice(price) != null) {
            return PriceEditor.formatPrice(price, priceRules);
        } else
            return "";
    }

    @Override
    public FieldKey getFieldKey() {
        return OrderEntryDataHolder.REL_PRC_OFFSET_PARAM;
    }

    @Override
    public void applyModel(Object field) {
        QuoteView m = (QuoteView) field;

        // A Double ratio becomes the value. Any other ratio is only shown as text on the value
        // view and button, and the stored value stays as it was.
        final Object value = m.getChangeRatio();
        if (value instanceof Double) {
            assignValue((Double) value);
        } else {
            String text = (value != null) ? value.toString() : "";
            getValueView().setText(text);
            getButton().setText(text);
        }
    }

    @Override
    public void onDismiss() {
        OrderEntryDataHolder params = getParams();
        // After the dialog closes, the row stays visible only for a trailing order type on an
        // order that is not new.
        setVisible(params.isTrailingOrderType() && !params.isNewOrder());
    }

    @Override
    protected void onValueSelected(String newValue) {
        // The chosen text is parsed and applied directly, so blank text sets 0.
        Double v = parseValue(newValue);
        updateValue(v);
    }

    @Override
    protected void setInputVisible(boolean shouldBeVisible) {
        // The current value is stepped by `limit`, not by a rule-derived increment as in
        // PriceEditor.
        Double v = (Double) getValueNow();
        FormattedPrice stepped = shouldBeVisible ?
                NumericInputField.addStep(v, priceRules, limit) :
                NumericInputField.subtractStep(v, priceRules, limit);

        updateValue(stepped.getBoxedValue());
    }

    @Override
    protected void onShow(Activity activity, View anchor) {
        // An open dialog blocks a second one.
        if (getDialog() != null) {
            return;
        }

        Double value = (Double) getValueNow();
        // Invalid values open the wheel at 0.
        if (!isValid(value)) {
            value = 0.;
        }

        FormattedPrice step = priceRules.toFormattedPrice(value);
        FormattedPrice limit = priceRules.toFormattedPrice(this.limit);
        // Unlike PriceEditor, the wheel gets no original order data and is not capped, and it
        // always shows the caterpillar.
        attachDialog(WheelPriceDropDownDialog.showPriceWheel(
                activity,
                priceRules,
                step,
                limit,
                RelPctEditor.this,
                null,
                getParams().getViewHost().getContainer(),
                anchor,
                false,
                getParams(),
                true));
    }

    public boolean isValid(Double aDouble) {
        return isValidNumber(aDouble);
    }
}
