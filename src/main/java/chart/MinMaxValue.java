/*
 * Running minimum and maximum of long values. The no-argument form starts inverted, so the first
 * expand sets both bounds.
 */
package chart;

public class MinMaxValue implements MinMaxAccess {
    private long min;
    private long max;

    public long getMin() { return min; }
    public long getMax() { return max; }

    public void setMin(long min) {
        this.min = min;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public MinMaxValue() { this(Long.MAX_VALUE, Long.MIN_VALUE); }

    public MinMaxValue(long minValue, long maxValue) {
        this.min = minValue;
        this.max = maxValue;
    }

    /**
     * begin can only lower min and close can only raise max, and Long.MAX_VALUE is skipped:
     * expand(5, 9) then expand(3, 7) gives 3..9.
     */
    public void expand(long begin, long close) {
        if (begin != Long.MAX_VALUE && begin < min) { min = begin; }
        if (close != Long.MAX_VALUE && close > max) { max = close; }
    }

    public String toString() {
        return "MinMax{min=" + min + ", max=" + max + "}";
    }
}
