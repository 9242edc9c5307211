/*
 * Wheel editor for a decimal number held as integer ticks, where a tick times the scale gives the
 * shown value. Optional minimum and maximum bound the tick range of its single wheel. Formatting
 * and parsing go through an optional DecimalFormat, and two sentinel values stand for blank
 * entries. Static helpers parse with a fallback and step values with clamping.
 */
package atws.shared.ui.component;

import android.view.ViewGroup;

import app.control.PriceRule;

import java.text.DecimalFormat;

public class DecimalWheelPicker extends ClickablePriceWheelEditor {
    private DecimalFormat formatter;
    private Double minValue, maxValue;
    private double scale;
    /**
     * When true, the Double.MIN_VALUE sentinel shows as PriceRule.EMPTY_TEXT, and empty input
     * parses back to that sentinel.
     */
    private final boolean emptyAtMin;
    protected double getScale() {
        return scale;
    }

    public void setFormatter(DecimalFormat formatter) {
        this.formatter = formatter;
    }

    public void setMinValue(Double minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(Double maxValue) {
        this.maxValue = maxValue;
    }

    public void setScale(Double scale) {
        this.scale = scale;
    }

    public DecimalWheelPicker(ViewGroup container, double scale) {
        this(container, scale, false);
    }

    public DecimalWheelPicker(ViewGroup container, double scale, boolean emptyAtMin) {
        super(container);
        this.scale = scale;
        this.emptyAtMin = emptyAtMin;
    }

    @Override
    protected PriceWheelAdapter[] createWheels(TickScale defaultScale) {
        // Bounds are turned into ticks by dividing by scale and rounding, so minimum 0.5 with
        // scale 0.1 gives tick 5. Unset bounds keep the default scale's ends, and the default
        // scale is copied rather than changed.
        double firstTick = minValue != null ? Math.round(minValue / scale) : defaultScale.getStart();
        double lastTick = maxValue != null ? Math.round(maxValue / scale) : defaultScale.getEnd();
        return createPagesFrom(defaultScale.copy().setStart(firstTick).setEnd(lastTick));
    }

    protected PriceWheelAdapter[] createPagesFrom(TickScale scale) {
        PriceWheelAdapter[] wheels = new PriceWheelAdapter[]{new PriceWheelAdapter(scale) {
            @Override
            protected String formatValue(double value) {
                return DecimalWheelPicker.this.formatValue(value);
            }
        }};
        return centerWheels(scale.getFractionDigits(), wheels);
    }

    protected String formatValue(double value) {
        // Double.MAX_VALUE always shows blank.
        if (value == Double.MAX_VALUE)  {
            return "";
        }
        if (value == Double.MIN_VALUE) {
            return emptyAtMin ? PriceRule.EMPTY_TEXT : "";
        }
        double roundedValue = value * getScale();
        if (formatter != null) {
            return formatter.format(roundedValue);
        } else {
            return Double.toString(roundedValue);
        }
    }

    @Override
    protected void appendValue(StringBuffer text, double value) {
        text.append(formatValue(value));
    }

    @Override
    protected double parseValue(CharSequence string, double fallback) {
        if (emptyAtMin && PriceRule.isEmpty(string))   {
            return Double.MIN_VALUE;
        } else {
            Double value = parseNumber(string.toString().trim());
            // Typed values become tick counts, so "1.25" with scale 0.05 gives 25; unparsable text
            // returns the fallback.
            return value != null ? (int) Math.round(value / scale) : fallback;
        }
    }

    protected Double parseNumber(String number) {
        return parseNumberOr(number, null, formatter);
    }

    public static Double parseNumberOr(String number, Double fallback, DecimalFormat formatter) {
        try {
            return formatter != null ? formatter.parse(number).doubleValue() : Double.parseDouble(number);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    public static double addClamped(double value, double offset, boolean clampMax, boolean allowZero) {
        return clampValue(TickScale.roundTo4(value + offset), offset, clampMax, allowZero);
    }

    public static double subtractClamped(double value, double offset, boolean clampMax, boolean allowZero) {
        return clampValue(TickScale.roundTo4(value - offset), offset, clampMax, allowZero);
    }

    /**
     * The result is limited only when clampMax is false: at least 0 or offset, chosen by
     * allowZero, and at most Double.MAX_VALUE minus offset. Subtracting 0.5 from 0.3 without
     * allowZero gives 0.5. With clampMax true the value passes through unchanged.
     */
    private static double clampValue(double value, double offset, boolean clampMax, boolean allowZero) {
        if (!clampMax)  {
            if (allowZero) {
                value = Math.min(Double.MAX_VALUE - offset, Math.max(value, 0d));
            } else {
                value = Math.min(Double.MAX_VALUE - offset, Math.max(value, offset));
            }
        }
        return value;
    }
}
