/*
 * Keeps one price value in step with an integer wheel, a fraction wheel, plus/minus buttons and a
 * text field. When a wheel moves, the code builds a text from both wheels and parses it through
 * the PriceRule. Button clicks step the value and clamp it, and typed text goes through
 * parseInput. After a button or text change, refresh writes the value to the text field and moves
 * both wheels, so currentValue is the shared state that every path replaces.
 */
package atws.shared.ui.component;

import android.widget.EditText;

import app.control.FormattedPrice;
import app.control.PriceRule;
import app.core.AppLog;

import atws.shared.activity.orderparam.EditRow;
import atws.shared.util.UiUtils;

/**
 * Two wheels that model a floating point value: an integer part wheel and a fraction wheel.
 */
public class NumericInputField extends WheelPicker {
    /**
     * Scratch buffer for onWheelChanged to assemble the wheels' text. It is cleared at the start
     * of each use.
     */
    private StringBuffer textBuffer = new StringBuffer();
    private PriceRule format;
    private PriceWheelAdapter valueModel;
    private CircularWheelAdapter secondaryModel;
    /**
     * Not assigned in this class, yet every callback dereferences it, so it must hold a value
     * before the first wheel, button or text event.
     */
    private FormattedPrice currentValue;
    private double step; // by how much value will change on PlusMinus click
    private Double lastValue;
    boolean allowEmpty;
    boolean allowMinimum;
    boolean allowMaximum;

    @Override
    public Object getValue() {
        return getNumericValue();
    }

    public Double getNumericValue() {
        return currentValue.getBoxedValue();
    }

    @Override
    protected void onWheelChanged() {
        textBuffer.setLength(0);

        // inserting integer part
        if (valueModel != null) {
            // Negative wheel positions are shifted up by one before truncation, so -3 gives
            // (long)(-2) = "-2". For -1 that would give "0" and lose the sign, which is why "-0"
            // is written explicitly and a following fraction still parses as negative.
            double value = valueModel.getCurrentPrice();
            if (value >= 0) {
                textBuffer.append((long) value);
            } else {
                if (value == -1) {
                    textBuffer.append("-0");
                } else {
                    textBuffer.append((long) (value + 1));
                }
            }
        }

        // inserting fraction part
        if (secondaryModel != null) {
            // The separator is taken from the previous value; rules without a fraction get the
            // fraction digits appended directly.
            if (format.hasFraction()) {
                textBuffer.append(currentValue.fractionSeparator());
            }
            textBuffer.append(secondaryModel.getItem(secondaryModel.getOffset()));
        }

        // The whole text is reparsed so the PriceRule applies its own formatting. Only the text is
        // updated here, because the wheels already sit where the user put them.
        currentValue = format.parsePrice(textBuffer.toString());

        updateText();
    }

    protected void onMinusClicked() {
        currentValue = subtractStep(currentValue.getValue(), format, step);
        refresh();
    }

    protected void onPlusClicked() {
        currentValue = addStep(currentValue.getValue(), format, step);
        refresh();
    }

    public static FormattedPrice addStep(double currentValue, PriceRule format, double step) {
        return format.toFormattedPrice(clampValue(currentValue + step, format, step));
    }

    public static FormattedPrice subtractStep(double currentValue, PriceRule format, double step) {
        return format.toFormattedPrice(clampValue(currentValue - step, format, step));
    }

    /**
     * Only rules that allow fractions are clamped: rounded rules to at least 0, other rules to at
     * least one step, and both to at most Double.MAX_VALUE minus step. Example: with step 0.05,
     * the value 0.03 minus one step is -0.02, which becomes 0.0 when rounded or 0.05 otherwise.
     * Whole-number rules pass any value through, negatives included.
     */
    private static double clampValue(double currentValue, PriceRule format, Double step) {
        if (!format.isWholeNumbersOnly()) {
            if (format.isRounded()) {
                currentValue = Math.min(Double.MAX_VALUE - step, Math.max(currentValue, 0.0));
            } else {
                currentValue = Math.min(Double.MAX_VALUE - step, Math.max(currentValue, step));
            }
        }
        return currentValue;
    }

    @Override
    protected void onTextEntered(CharSequence editValue) {
        FormattedPrice result = parseInput(editValue.toString(),
                allowEmpty,
                allowMinimum,
                allowMaximum,
                format
        );
        // When parsing fails, result is null, so the previous value stays and refresh overwrites
        // the typed text with it.
        if (result != null) {
            currentValue = result;
        }

        refresh();
    }


    public static FormattedPrice parseInput(String editValue,
                                   boolean allowEmpty,
                                   boolean allowMinimum,
                                   boolean allowMaximum,
                                   PriceRule format) {
        // Empty input becomes "0.0", and so parses as zero, unless empty or minimum values are
        // allowed.
        String valueString = EditRow.trimValue(editValue);
        if (AppLog.isEmpty(valueString) && !allowEmpty && !allowMinimum) {
            valueString = String.valueOf(0d);
        }

        FormattedPrice resultValue = null;
        if (AppLog.isNotEmpty(valueString)) {   //not an empty string
            // A string that PriceRule treats as its empty token maps to MIN_PRICE instead of being
            // parsed.
            if (PriceRule.isEmpty(valueString)) {
                resultValue = format.toFormattedPrice(PriceRule.MIN_PRICE);
            } else {
                try {
                    resultValue = format.parsePrice(valueString);
                } catch (NumberFormatException e) {
                    // unparsable input yields null
                }
            }
        } else if (allowMaximum) {  // empty text ""
            resultValue = format.toFormattedPrice(PriceRule.MIN_PRICE);
        } else if (allowMinimum) {
            resultValue = format.toFormattedPrice(PriceRule.MAX_PRICE);
        }
        // Null when parsing fails, or when the text is empty with allowEmpty set and neither
        // allowMinimum nor allowMaximum set.
        return resultValue;
    }

    private void refresh() {
        updateText();
        updateControls();
    }

    /**
     * Whenever digit is changed or number is typed into wheel - we need to synchronize input's text content with internal model.
     *
     * @return constructed value
     */
    private String updateText() {
        getBuffer().setLength(0);
        getBuffer().append(currentValue.toString());

        setText(getBuffer());

        return getBuffer().toString();
    }

    private void updateControls() {
        // The integer wheel gets integerPartScaled. With decimals, the fraction wheel gets the
        // index found from currentValue minus that integer part, made non-negative by Math.abs.
        // With a denominator and lastValue below 1, it gets the fraction digits instead. Other
        // rules leave the fraction wheel unchanged.
        int localValue = currentValue.integerPartScaled();

        if (valueModel != null) {
            valueModel.setValue((double) localValue);
        }

        if (format.getDecimals() > 0) {
            // The cast needs secondaryModel to be present and to wrap an ArrayWheelAdapter
            // whenever the rule has decimals.
            final ArrayWheelAdapter wa = (ArrayWheelAdapter) secondaryModel.getAdapter();
            final int si = Math.abs(wa.findIndex(currentValue.getValue() - localValue));
            wa.setCurrentIndex(si);
        } else if (isBelowThreshold()) {
            final PriceWheelAdapter wa = (PriceWheelAdapter) secondaryModel.getAdapter();
            wa.setValue((double) currentValue.fractionDigits());
        }


        refreshWheels();
    }


    private boolean isBelowThreshold() {
        return format.getDenominatorValue() > 0 && lastValue < 1.d;
    }

    protected void onEditTextReady(EditText input) {
        UiUtils.setNumericInputFilter(input, format);
    }

    protected NumericInputField() {
        super(null);
    }
}
