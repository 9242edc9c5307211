/*
 * Edits a price through one price wheel, a text field, and minus and plus buttons, all reading and
 * writing a single value field. Each input path updates that field and then refreshes the text
 * and, where needed, the wheel. setRange must be called before use: it turns open-ended scale
 * limits into 1,000,000 and -1,000,000, builds the wheel, derives the button step and shows the
 * pivot. Typed text is parsed with the old value as fallback, the buttons step down or up, and
 * turning the wheel takes its current price.
 */
package atws.shared.ui.component;

import android.text.method.DigitsKeyListener;
import android.view.ViewGroup;
import android.widget.EditText;

import app.core.AppLog;

public class PriceWheelEditor extends WheelPicker {
    private PriceWheelAdapter[] wheels;
    /**
     * Starting value until setRange replaces it with the scale's pivot.
     */
    private double value = 100;
    /**
     * Step times ten truncated to an int and shown on the buttons; for example, step 0.25 gives 2
     * and labels "-2" and "+2".
     */
    private int scale;
    private double stepSize;

    @Override
    public Object getValue() {
        return getDoubleValue();
    }

    public PriceWheelEditor(ViewGroup container) {
        super(container);
    }

    protected PriceWheelAdapter[] getWheels() {
        return wheels;
    }

    protected double getCurrentValue() {
        return value;
    }

    protected void setCurrentValue(double val) {
        value = val;
    }

    /**
     * Sets five fraction digits and an open end on the given scale and returns nothing; setRange
     * later turns that end into 1,000,000.
     */
    public void limitRange(TickScale tickScale) {
        tickScale.setFractionDigits(5).setEnd(Double.MAX_VALUE);
    }

    public void setRange(TickScale tickScale) {
        double end = tickScale.getEnd();
        double start = tickScale.getStart();
        double pivot = tickScale.getPivot();
        if (end == Double.MAX_VALUE) {
            end = pivot < 1_000_000 ? 1_000_000 : Double.MAX_VALUE;
        }
        if (start == Double.MIN_VALUE) {
            start = pivot > -1_000_000 ? -1_000_000 : Double.MIN_VALUE;
        }
        TickScale range = tickScale.copy();
        range.setEnd(end).setStart(start);
        wheels = createWheels(range);

        scale = (int) (tickScale.getStep() * 10);
        // A step below 0.1 truncates scale to 0, so the buttons then step by the step times ten.
        stepSize = scale != 0 ? scale : tickScale.getStep() * 10;
        value = tickScale.getPivot();
        // The third WheelConfig value is the smaller of the tick count and the fraction digits;
        // for example, 5 fraction digits with 3 ticks gives 3.
        int wheelSize = wheels[0].getItemCount();
        int fractionDigits = range.getFractionDigits();
        int size = wheelSize >= fractionDigits ? fractionDigits : wheelSize;
        super.setupWheels(new WheelConfig("-" + scale, "+" + scale, size), wheels);
        updateText();
    }

    /**
     * Subclasses can override this to format the text; the base appends the double as Java prints
     * it, such as 100.0.
     */
    protected void appendValue(StringBuffer text, double value) {
        text.append(value);
    }

    protected PriceWheelAdapter[] createWheels(TickScale tickScale) {
        final PriceWheelAdapter[] wheels;

        double end = tickScale.getEnd();
        if (end == Double.MAX_VALUE) {
            end = 1_000_000;
        }
        double start = tickScale.getStart();
        if (start == Double.MIN_VALUE) {
            start = -1_000_000;
        }
        tickScale = tickScale.copy().setEnd(end).setStart(start);
        wheels = new PriceWheelAdapter[]{new PriceWheelAdapter(tickScale)};
        return wheels;
    }

    @Override
    protected void onTextEntered(CharSequence text) {
        // Blank or unparseable text keeps the old value, and the wheel is then moved to match.
        value = parseValue(text, value);
        updateText();
        updateWheels();
    }

    protected double parseValue(CharSequence text, double defaultValue) {
        return parseDouble(text, defaultValue);
    }

    @Override
    protected void onMinusClicked() {
        // The step down keeps to the wheel's first tick (the scale's start) as the lower bound.
        value = roundToStep(value, stepSize, wheels[0].getMinValue());
        updateText();
        updateWheels();
    }

    @Override
    protected void onPlusClicked() {
        // The wheel's current tick value is the lower bound here, so the result never drops below
        // it.
        value = ceilToStep(value, stepSize, wheels[0].getCurrentValue());
        updateText();
        updateWheels();
    }

    @Override
    protected void onWheelChanged() {
        // Only the text is refreshed, since the wheel already shows this value.
        value = wheels[0].getCurrentPrice();
        updateText();
    }

    /**
     * With allowZero, an exact 0 stays even when below min; every other value is raised to min.
     * For example, value 0 with min 5 gives 0 with allowZero and 5 without.
     */
    private static double clampToMin(double value, double min, boolean allowZero) {
        if (value != 0 || !allowZero) {
            value = Math.max(value, min);
        }
        return value;
    }

    /**
     * setValue selects the matching tick, capped at the last one, before the wheels are refreshed.
     */
    protected void updateWheels() {
        wheels[0].setValue(value);
        refreshWheels();
    }

    protected void updateText() {
        StringBuffer text = getBuffer();
        text.setLength(0);
        appendValue(text, value);
        setText(text);
    }

    public Double getDoubleValue() {
        return value;
    }

    @Override
    protected void onEditTextReady(EditText editText) {
        if (editText != null) {
            // Accepts digits, a sign and a decimal point.
            editText.setKeyListener(new DigitsKeyListener(true, true));
        }
    }

    /**
     * text must not be null; surrounding whitespace is ignored, and anything Double.parseDouble
     * rejects returns defaultValue.
     */
    public static double parseDouble(CharSequence text, double defaultValue) {
        double result = defaultValue;
        final String trimmed = text.toString().trim();
        if (AppLog.isNotEmpty((CharSequence) trimmed)) {
            try {
                result = Double.parseDouble(trimmed);
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    public static double roundToStep(double value, double scale, double minPrice) {
        return roundToStep(value, scale, minPrice, false);
    }

    public static double roundToStep(double value, double scale, double minPrice, boolean allowZero) {
        // For positive values this steps down to the previous multiple of scale: off a multiple it
        // drops the remainder, and on a multiple it subtracts a full step. For example, with scale
        // 5, 12 gives 10 and 10 gives 5, and either is then raised to minPrice if lower.
        double modulo = value % scale;
        value -= (modulo != 0 ? modulo : scale);
        value = clampToMin(value, minPrice, allowZero);
        return value;
    }

    /**
     * Steps up to the next multiple of scale, then clamps the result to minPrice. For example, 7
     * with scale 5 gives 10, and 10 gives 15.
     */
    public static double ceilToStep(double value, double scale, double minPrice) {
        value += scale;
        value = snapToStep(value, scale);
        value = clampToMin(value, minPrice, false);
        return value;
    }

    private static double snapToStep(double value, double step) {
        // The small bias keeps a sum that falls just short of a multiple, such as 0.7 + 0.1, on it.
        return Math.floor(value / step + 1e-9) * step;
    }
}
