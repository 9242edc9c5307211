/*
 * Turns a long scaled by scale, meaning value / scale, into display text.
 */
package chart;

public interface ValueFormatter {
    String format(long value, long scale);
}
