package chart;

/**
 * How an axis label is drawn; a label that marks a change of a larger time unit is drawn broad.
 */
public class LabelStyle {
    public enum Width { NARROW, BROAD }
}
