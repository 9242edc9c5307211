/*
 * Base for order price fields: it parses, formats, steps and picks prices using the pricing rules
 * from an OrderRulesResponse. Until setModel supplies that model, parsing falls back to
 * Double.parseDouble and formatting to Double.toString. In that state stepping and the price wheel
 * do nothing. getIncrement dereferences the model directly, so it needs setModel first.
 * PriceRule.MAX_PRICE stands for "no price": unparsable or blank text yields it, and formatValue
 * can show it as empty when allowsEmpty is true. Start prices for stepping and the wheel come from
 * the host's original order data, chosen by order side.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import app.control.ContractRecord;
import app.control.FormattedPrice;
import app.control.PriceRule;
import app.core.AppLog;
import app.order.OrderRulesResponse;
import atws.shared.activity.wheeleditor.WheelPriceDropDownDialog;
import atws.shared.ui.component.NumericInputField;
import atws.shared.util.UiUtils;

/**
 * Price editor that parses, formats and steps prices using the order rules model.
 * Adds increment selection via the price wheel dialog.
 */
public abstract class PriceEditor extends OrderParamEditItem {
    /**
     * Null until setModel is called. Every rule-based path checks for it.
     */
    private OrderRulesResponse model;
    /**
     * Supplies the original order data, the order side and the dialog container.
     */
    private final OrderEntryView host;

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

    @Override
    public boolean isValueAccepted(Object value) {
        return isValid((Double) value);
    }

    /**
     * Replacing the model also reinstalls the numeric input filter for the new price rules, but
     * only once the edit text exists.
     */
    void setModel(OrderRulesResponse model) {
        this.model = model;
        if (getEditText() != null) {
            UiUtils.setNumericInputFilter(getEditText(), getPriceRules());
        }
    }


    /**
     * Sets the label text only when the found view is a TextView. Any other view type leaves the
     * label untouched.
     */
    public PriceEditor(
            OrderEntryDataHolder params,
            OrderEntryView frag,
            ArrayList<Double> steps,
            View rootParent,
            int editId,
            int valueId,
            EditRow.ValueListener valueListener,
            int dropDownId,
            int buttonId,
            int minusId,
            int plusId,
            int labelId,
            int labelText) {
        this(params, frag, steps, rootParent, editId, valueId, valueListener, dropDownId, buttonId, minusId, plusId);
        View labelView = rootParent.findViewById(labelId);

        if (labelView instanceof TextView) {
            ((TextView) labelView).setText(labelText);
        }
    }


    public PriceEditor(OrderEntryDataHolder params,
                       OrderEntryView frag,
                       ArrayList<Double> steps,
                       View rootParent,
                       int editId,
                       int valueId,
                       EditRow.ValueListener valueListener,
                       int dropDownId,
                       int buttonId,
                       int minusId,
                       int plusId) {
        super(params, frag.getActivity(), steps, rootParent, editId, valueId, dropDownId, buttonId, minusId, plusId, valueListener);
        host = frag;
    }

    /**
     * A Double is used as is. Anything else goes through toString and parseValue, so null becomes
     * "" and then MAX_PRICE.
     */
    protected void applyObject(Object newObject) {
        Double f = (newObject instanceof Double) ?
                (Double) newObject :
                parseValue((newObject != null) ? newObject.toString() : "");

        assignValue(f);
    }

    /**
     * Never throws: blank text and any NumberFormatException from parseNumber both yield
     * MAX_PRICE.
     */
    protected Double parseValue(String value) {
        Double v;
        value = trimValue(value);
        if (AppLog.isEmptyText(value)) {
            v = PriceRule.MAX_PRICE;
        } else {
            try {
                v = parseNumber(value);
            } catch (NumberFormatException nfe) {
                v = PriceRule.MAX_PRICE;
            }
        }
        return v;
    }

    /**
     * Tries to parse a price.
     *
     * @throws java.lang.NumberFormatException if not able to parse.
     */
    protected Double parseNumber(String value) {
        Double v;
        // The checks run in order: the empty marker gives MIN_PRICE; without a model the text is
        // parsed as a plain double, which can throw; with a model, blank text or the exact text of
        // MAX_PRICE gives MAX_PRICE. Otherwise the pricing rules parse the text, and MAX_PRICE is
        // returned when they reject it.
        if (PriceRule.isEmpty(value)) {
            v = PriceRule.MIN_PRICE;
        } else if (model == null) {
            v = Double.parseDouble(value);
        } else if (!AppLog.isEmptyText(value) && !AppLog.isSameText(Double.toString(PriceRule.MAX_PRICE), value)) {
            FormattedPrice parsed = getPriceRules().parsePrice(value);
            v = (parsed != null) ? parsed.getBoxedValue() : PriceRule.MAX_PRICE;
        } else {
            v = PriceRule.MAX_PRICE;
        }

        return v;
    }

    protected String formatValue(Double price) {
        // MAX_PRICE shows as empty only in editors that allow empty. Without a model, or when
        // MAX_PRICE is not allowed empty, the value falls through to toString.
        if (allowsEmpty() && PriceRule.isMax(price)) {
            return "";
        } else if (model != null && !PriceRule.isMax(price)) {
            // Returns empty text when the rules cannot format the price, instead of building a
            // partial string.
            return getPriceRules().toFormattedPrice(price) != null ? formatPrice(price, getPriceRules()) : "";
        } else {
            return (price != null) ? price.toString() : "";
        }
    }

    public Double getPriceValue() {
        String text = trimValue(getInputText());
        // Empty input means "no price" only when the subclass allows empty. Otherwise the parent's
        // current value is returned.
        if (AppLog.isEmptyText(text) && allowsEmpty()) {
            return PriceRule.MAX_PRICE;
        }

        return (Double) super.getValueNow();
    }

    protected PriceRule getPriceRules() {
        return model != null ? model.pricingRules() : null;
    }

    /**
     * Returns increment based on given price and order rules.
     *
     * @param limit value from which to compute increment.
     *
     * @return parsed value of increment.
     */
    protected double getIncrement(Double limit) {
        // A null or MAX_PRICE limit asks the rules for the increment at price 0. The returned
        // increment text is then parsed by the rules' parseAuto.
        String increment = model.priceIncrementFor((limit == null || PriceRule.isMax(limit)) ? 0. : limit);
        PriceRule priceRules = getPriceRules();
        return priceRules.parseAuto(increment).getValue();
    }

    @Deprecated
    public static String formatPrice(Double price, PriceRule priceRules) {
        StringBuilder sb = new StringBuilder();
        FormattedPrice fp = priceRules.toFormattedPrice(price);
        // With fractional rules, zero prints as "0" and skips the separator and fraction part.
        if (priceRules.hasFraction() && price != null && price == 0.) {
            return "0";
        }

        // The integer part is written unless the rules are fractional and the scaled integer part
        // is 0. In that case only a minus sign is kept for negative prices, so -0.5 becomes "-",
        // then the separator and fraction part.
        if (!priceRules.hasFraction() || fp.integerPartScaled() != 0) {
            sb.append(fp.integerPart());
        } else if (price < 0.) {
            sb.append('-');
        }

        sb.append(fp.fractionSeparator());
        sb.append(fp.fractionPart());

        return sb.toString();
    }

    protected boolean allowsEmpty() {
        return false;
    }

    protected boolean hasDropDown() {
        return true;
    }

    @Override
    protected void onValueSelected(String newValue) {
        PriceRule priceRules = getPriceRules();
        Double currentValue = (Double) getValue();
        // Without rules the chosen text cannot be applied. The display reverts to the current
        // value, or to empty if that value is invalid, and an alert is logged.
        if (priceRules == null) {
            String valueText = "";
            if (isValid(currentValue)) {
                valueText = formatValue(currentValue);
            }
            setDisplayText(valueText);
            AppLog.logAlert("Price rules are not defined. Cannot apply value.");
            return;
        }

        // The parse follows this editor's flags for drop-down, empty and capped, so subclasses
        // change what counts as acceptable input.
        FormattedPrice parsed = NumericInputField.parseInput(
                newValue,
                hasDropDown(),
                allowsEmpty(),
                isCapped(),
                priceRules);

        if (parsed != null) {
            updateValue(parsed.getBoxedValue());
        } else {
            // Rejected input leaves the value unchanged and only restores the displayed text.
            String valueText = "";
            if (isValid(currentValue)) {
                valueText = formatValue(currentValue);
            }
            setDisplayText(valueText);
        }
    }

    /**
     * Steps the current value up or down by the increment from the order rules.
     *
     * @param shouldBeVisible true to step up, false to step down.
     */
    @Override
    protected void setInputVisible(boolean shouldBeVisible) {
        // Stepping needs both the model and its rules. Without them the buttons have no effect.
        if (model == null || getPriceRules() == null) {
            return;
        }
        Double v = getPriceValue();
        if (v == null) {
            v = 0.;
        } else if (PriceRule.isMax(v) || PriceRule.isMin(v)) {
            v = getDefaultValue();
        }
        // The increment is looked up for the starting price, so it can vary with the price level.
        Double increment = getIncrement(v);

        FormattedPrice stepped = shouldBeVisible ?
                NumericInputField.addStep(v, getPriceRules(), increment) :
                NumericInputField.subtractStep(v, getPriceRules(), increment);

        updateValue(stepped.getBoxedValue());
    }

    /**
     * Shows the price wheel dialog.
     *
     * @param activity where should show the dialog.
     * @param anchor   the view that serves as an anchor for dialog.
     */
    @Override
    protected void onShow(Activity activity, View anchor) {
        if (model == null || getPriceRules() == null) {
            return;
        }
        Double value = getPriceValue();
        boolean caterpillarPresent;

        // An absent, zero or MIN value opens the wheel at the default price without the
        // caterpillar. A real value opens at that value with it.
        if (!isValid(value) || value == 0. || PriceRule.isMin(value)) {
            // If current value is absent, 0 or MIN, populate default value.
            value = getDefaultValue();
            caterpillarPresent = false;
        } else {
            caterpillarPresent = true;
        }

        PriceRule priceRules = getPriceRules();
        FormattedPrice step = priceRules.toFormattedPrice(value);
        FormattedPrice increment = priceRules.toFormattedPrice(getIncrement(value));

        // Original order data goes to the wheel only when the subclass enables host options.
        attachDialog(WheelPriceDropDownDialog.showPriceWheel(
                activity,
                priceRules,
                step,
                increment,
                PriceEditor.this,
                hasHostOptions() ? host.getOrigOrderData() : null,
                host.getContainer(),
                anchor,
                isCapped(),
                getParams(),
                caterpillarPresent));
    }

    /**
     * Picks a start price: the price of the order side, then the mid price,
     * then the default price text, then any of the two prices, else 0.
     */
    private Double getDefaultValue() {
        // Parse failures on either source price are ignored and leave that price null, so later
        // checks skip it.
        ContractRecord underlying = host.getOrigOrderData();
        if (underlying != null) {
            char side = host.getSide();
            String bid = underlying.getFooter2();
            String ask = underlying.getCaption();
            Double askF = null;
            Double bidF = null;
            try {
                if (AppLog.isNotEmpty(bid)) {
                    bidF = parseNumber(bid);
                }
            } catch (NumberFormatException nfe) {
                // not a price, ignored
            }
            try {
                if (AppLog.isNotEmpty(ask)) {
                    askF = parseNumber(ask);
                }
            } catch (NumberFormatException nfe) {
                // not a price, ignored
            }

            // A buy side prefers the footer price and a sell side the caption price. Other sides,
            // or a missing side price, fall through to the mid price.
            if (side == 'B') {
                if (!AppLog.isNullOrUnset(bidF)) {
                    return bidF;
                }
            } else if (side == 'S' && !AppLog.isNullOrUnset(askF)) {
                return askF;
            }

            if (!AppLog.isNullOrUnset(bidF) && !AppLog.isNullOrUnset(askF)) {
                try {
                    // The mid price is rebuilt as text and passed back through parseNumber, so it
                    // is read by the same rules as typed input: 10.00 and 10.05 give the text
                    // "10.025".
                    return parseNumber(((bidF + askF) / 2.0D) + "");
                } catch (NumberFormatException nfe) {
                    // Should not happen if the values are valid numbers
                }
            }

            // Next in line is the record's default price text, then whichever single price is set.
            String defaultPrice = underlying.getDefaultPriceText();
            if (AppLog.isNotEmpty(defaultPrice)) {
                try {
                    Double defaultF = parseNumber(defaultPrice);
                    if (!AppLog.isNullOrUnset(defaultF)) {
                        return defaultF;
                    }
                } catch (NumberFormatException nfe) {
                    // not a price, ignored
                }
            }

            if (!AppLog.isNullOrUnset(bidF)) {
                return bidF;
            }
            if (!AppLog.isNullOrUnset(askF)) {
                return askF;
            }
        }
        return 0.;
    }

    protected boolean hasHostOptions() {
        return false;
    }

    public boolean isValid(Double aDouble) {
        return isValidNumber(aDouble);
    }

    protected boolean isCapped() {
        return false;
    }

    /**
     * The base reset value is zero. PriceCapEditor resets to MIN_PRICE instead.
     */
    @Override
    protected boolean resetValue() {
        assignValue(0.);
        return true;
    }
}
