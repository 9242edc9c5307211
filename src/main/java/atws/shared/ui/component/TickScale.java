/*
 * Describes a value axis. The regular ticks are start + n*step up to end. They can be preceded by
 * explicit ticks that rebuildTicks generates from magnitude (steps of .01 and .1 below 1) and from
 * decimalSteps (steps of 1 and 10). Indexes run over the explicit ticks first and the regular
 * ticks after them. tickSteps runs parallel to explicitTicks and gives the spacing after each
 * explicit tick. stepAt and snapValue read that spacing back. Parceling and copy carry only the
 * scalar settings, so rebuildTicks must be called again on the result.
 */
package atws.shared.ui.component;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;
import android.util.Range;

import app.core.AppLog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class TickScale implements Parcelable {

    public static final Creator<TickScale> CREATOR = new Creator<TickScale>() {

        @Override
        public TickScale createFromParcel(Parcel in) {
            return new TickScale(in);
        }

        @Override
        public TickScale[] newArray(int size) {
            return new TickScale[size];
        }
    };
    /**
     * Nullable here, but a null pivot is written to a parcel as 0.0 and comes back as 0.0.
     */
    private Double pivot;
    private double end;
    private double start = 0.0;
    private double step;
    private int fractionDigits;
    private boolean decimalSteps;
    private int magnitude;

    private final List<Double> explicitTicks = new ArrayList<Double>();
    private final List<Double> tickSteps = new ArrayList<Double>();

    private TickScale() {
    }

    /**
     * The read order must match writeToParcel field for field.
     */
    private TickScale(Parcel in) {
        pivot = in.readDouble();
        end = in.readDouble();
        start = in.readDouble();
        step = in.readDouble();
        fractionDigits = in.readInt();
        decimalSteps = in.readInt() == 1;
        magnitude = in.readInt();
    }

    /**
     * Start equals step and end is Double.MAX_VALUE until setEnd is called. Until then the cast in
     * countTicks saturates at Integer.MAX_VALUE.
     */
    public TickScale(Double pivot, double step) {
        setPivot(pivot);
        setStep(step);
        setStart(step);
        setEnd(Double.MAX_VALUE);
    }

    public double getStep() {
        return step;
    }

    public double getStart() {
        return start;
    }

    public double getEnd() {
        return end;
    }

    public Double getPivot() {
        return pivot;
    }

    public int getFractionDigits() {
        return fractionDigits;
    }

    public TickScale setStep(double step) {
        this.step = step;
        return this;
    }

    public TickScale setStart(double start) {
        this.start = start;
        return this;
    }

    public TickScale setEnd(double end) {
        this.end = end;
        return this;
    }

    public TickScale setPivot(Double pivot) {
        this.pivot = pivot;
        return this;
    }

    public TickScale setFractionDigits(int fractionDigits) {
        this.fractionDigits = fractionDigits;
        return this;
    }

    public TickScale setDecimalSteps(boolean b) {
        decimalSteps = b;
        return this;
    }

    public TickScale setMagnitude(int magnitude) {
        this.magnitude = magnitude;
        return this;
    }

    /**
     * Gates rebuildTicks: explicit ticks are built only when decimal steps are on or a magnitude
     * is set.
     */
    public boolean shouldUseDecimal() {
        return decimalSteps || !AppLog.isNullOrZero(magnitude);
    }

    /**
     * Example: with nine explicit ticks from 0.1 to 0.9, start 1 and step 1, index 5 gives 0.6,
     * index 9 gives 1.0 and index 11 gives 3.0.
     */
    public double tickValue(int aIndex) {
        return explicitTicks.size() > aIndex
                ? explicitTicks.get(aIndex)
                : (aIndex - explicitTicks.size()) * step + start;
    }

    public int countTicks() {
        double range = end - start;
        // A step of 0 is treated as 1 to avoid dividing by zero, and abs lets a reversed range
        // still count. Example: start 1, end 10, step 1 gives 10 regular ticks plus the explicit
        // ones.
        return (int) (Math.abs((range / (step == 0.0 ? 1.0 : step)) + 1.0) + explicitTicks.size());
    }

    public int maxTextLength() {
        // Measures Double.toString output, so 10 counts as four characters ("10.0").
        return Math.max(Double.toString(end).length(), Double.toString(start).length());
    }

    /**
     * An explicit tick must match by exact Double equality. Any other value is mapped into the
     * regular range by truncating (value - start) / step.
     */
    public int indexOfValue(double aValue) {
        int result = explicitTicks.indexOf(aValue);
        if (result != -1) {
            return result;
        }
        return (int) ((aValue - start) / step + explicitTicks.size());
    }

    /**
     * Clears and refills both lists. Sub-unit ticks are added first, then whole-number ticks, so
     * explicit indexes ascend from .01 upward.
     */
    public void rebuildTicks() {
        if (!shouldUseDecimal()) {
            return;
        }

        if (!explicitTicks.isEmpty()) {
            explicitTicks.clear();
        }

        if (!tickSteps.isEmpty()) {
            tickSteps.clear();
        }

        final List<Pair<Range<Double>, Double>> ticks = new ArrayList<Pair<Range<Double>, Double>>();
        if (!AppLog.isNullOrZero(magnitude)) {
            ticks.addAll(subTicks(magnitude));
        }
        if (decimalSteps) {
            ticks.addAll(decimalTicks(step));
        }

        for (Pair<Range<Double>, Double> p : ticks) {
            final Range<Double> range = p.first;
            final Double bias = roundTo4(p.second);
            // Rounding after each addition stops floating error from accumulating. For example,
            // 0.1 + 0.2 gives 0.30000000000000004, which becomes 0.3, so the exact-equality
            // lookups in indexOf still match.
            for (double idx = range.getLower(); idx < range.getUpper(); idx = roundTo4(idx + bias)) {
                // A value already present is skipped, and the two lists grow together, so they
                // stay the same length.
                if (explicitTicks.contains(idx)) {
                    continue;
                }
                explicitTicks.add(idx);
                tickSteps.add(bias);
            }
        }
    }

    /**
     * Returns the spacing in force at a value. A fractional value above 1 falls back to its
     * nearest whole number, so 2.6 looks up 3.0. A value below 1 is cut to tenths, or to
     * hundredths when that gives 0: 0.37 looks up 0.3, and 0.057 looks up 0.05. If nothing
     * matches, the regular step is returned.
     */
    public double stepAt(double aValue) {
        if (AppLog.isNullOrEmpty(explicitTicks)) {
            return step;
        }
        int index = explicitTicks.indexOf(aValue);
        if (index == -1 && aValue > 1.0 && isFractional(aValue)) {
            index = explicitTicks.indexOf((double) Math.round(aValue));
        }
        if (index == -1 && aValue < 1.0) {
            double roundedBy1 = 0.1 * (int) (aValue / 0.1);
            double val = roundTo4(roundedBy1);
            if (val == 0) {
                val = roundTo4((int) (aValue / 0.01) * 0.01);
            }
            if (val > 0.0) {
                index = explicitTicks.indexOf(val);
            }
        }
        return index != -1 ? tickSteps.get(index) : step;
    }

    /**
     * With inclusive set, this is just stepAt. Otherwise, stepping down from the first tick of a
     * range uses the finer spacing of the range below. Example: 0.1 sits at explicit index 9 after
     * .01 to .09, so it returns tickSteps[8], which is 0.01.
     */
    public double snapValue(double aValue, boolean inclusive) {
        double val = stepAt(aValue);

        if (AppLog.isNullOrEmpty(explicitTicks)) {
            return val;
        }

        if (inclusive) {
            return val;
        }
        // A value whose whole part equals the regular step's whole part gets the spacing of the
        // last explicit tick.
        if (Math.floor(aValue) == Math.floor(step)) {
            return tickSteps.get(tickSteps.size() - 1);
        }
        if (Math.floor(aValue) == Math.floor(val)) {
            int index;
            if ((index = explicitTicks.indexOf(aValue)) > 0) {
                val = tickSteps.get(index - 1);
            }

        }
        return val;
    }

    private static List<Pair<Range<Double>, Double>> decimalTicks(double aUpperBoundary) {
        final List<Pair<Range<Double>, Double>> ticks = new ArrayList<Pair<Range<Double>, Double>>();
        // optimizeLong holds when the boundary is a whole multiple of 10. For 50 this gives 1 to 9
        // by 1, then 10 to 40 by 10, because range upper bounds are exclusive in rebuildTicks. For
        // 25 it gives only 1 to 10 by 1.
        boolean optimizeLong = !isFractional(aUpperBoundary / 10.0);
        if (aUpperBoundary > 10) {
            ticks.add(new Pair<Range<Double>, Double>(new Range<Double>(1.0, optimizeLong ? 10.0 : 11.0), 1.0)); // 1 - 10, step 1
        }
        if (optimizeLong) {
            ticks.add(new Pair<Range<Double>, Double>(new Range<Double>(10.0, aUpperBoundary), 10.0));  // 10 - yyy step 10
        }
        return ticks;
    }

    private static List<Pair<Range<Double>, Double>> subTicks(int aMagnitude) {
        final List<Pair<Range<Double>, Double>> ticks = new ArrayList<Pair<Range<Double>, Double>>();
        // Example: magnitude 2 gives 0.01, so both .01–.09 by .01 and .1–.9 by .1 are added.
        // Magnitude 1 adds only the .1 range, and magnitude 0 or below adds nothing.
        final double highlightedStep = 1.0 / Math.pow(10.0, aMagnitude);
        if (highlightedStep <= 0.01) {
            ticks.add(new Pair<Range<Double>, Double>(new Range<Double>(0.01, 0.1), 0.01)); // .01 - .10, step .01
        }
        if (highlightedStep <= 0.1) {
            ticks.add(new Pair<Range<Double>, Double>(new Range<Double>(0.1, 1.0), 0.1)); // .1 - 1.0, step .1
        }
        return ticks;
    }

    /**
     * Uses HALF_UP rounding mode
     *
     * @return rounded value
     */
    public static double roundTo4(double aValue) {
        // Whole numbers are returned unchanged. BigDecimal.valueOf works from the double's
        // shortest decimal form, so 0.12345 rounds to 0.1235.
        if (!isFractional(aValue)) {
            return aValue;
        }
        return BigDecimal.valueOf(aValue).setScale(4, RoundingMode.HALF_UP).doubleValue();
    }

    public static boolean isFractional(Double n) {
        // Null, or any value AppLog treats as unset, counts as not fractional. Infinities also
        // return false because their floor equals their ceiling.
        return AppLog.isNullOrUnset(n) ? false : Math.floor(n) != Math.ceil(n);
    }

    /**
     * The built tick lists are not copied, so the clone has no explicit ticks until rebuildTicks
     * runs on it.
     */
    public TickScale copy() {
        final TickScale clone = new TickScale();
        clone.pivot = pivot;
        clone.end = end;
        clone.start = start;
        clone.step = step;
        clone.fractionDigits = fractionDigits;
        clone.decimalSteps = decimalSteps;
        clone.magnitude = magnitude;
        return clone;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(pivot != null ? pivot.doubleValue() : 0.0);
        dest.writeDouble(end);
        dest.writeDouble(start);
        dest.writeDouble(step);
        dest.writeInt(fractionDigits);
        dest.writeInt(decimalSteps ? 1 : 0);
        dest.writeInt(magnitude);
    }
}
