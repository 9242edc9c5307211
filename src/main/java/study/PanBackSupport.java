package study;

/**
 * Switch for loading older chart history when the chart is dragged to its left edge.
 */
public class PanBackSupport {

    public static boolean enabled = true;
}
