/*
 * Mutable lower and upper long bound, as implemented by MinMaxValue.
 */
package chart;

public interface MinMaxAccess {
    void setMin(long min);
    void setMax(long max);
    long getMax();
    long getMin();
}
