/*
 * Holds a fixed set of colors and a typeface for drawing a pie chart and its legend. DEFAULT
 * supplies black and gray colors with a light sans-serif face.
 */
package atws.shared.chart;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * Colors and typeface that a pie chart and its legend are drawn with.
 */
public class ChartDefaults {
    /**
     * In argument order: text black, secondary gray, percent black, caption gray, heading black.
     */
    public static final ChartDefaults DEFAULT = new ChartDefaults(Color.BLACK, Color.GRAY, Color.BLACK, Color.GRAY, Color.BLACK,
            Typeface.create("sans-serif-light", Typeface.NORMAL));

    private final int m_textColor;
    private final int m_secondaryTextColor;
    private final int m_percentColor;
    private final int m_captionColor;
    private final int m_headingColor;
    /**
     * This typeface is the one returned as the "thin" face, and DEFAULT uses the light sans-serif
     * family.
     */
    private final Typeface m_thinTypeface;

    public ChartDefaults(int textColor, int secondaryTextColor, int percentColor, int captionColor, int headingColor, Typeface thinTypeface) {
        m_textColor = textColor;
        m_secondaryTextColor = secondaryTextColor;
        m_percentColor = percentColor;
        m_captionColor = captionColor;
        m_headingColor = headingColor;
        m_thinTypeface = thinTypeface;
    }

    public int getTextColor() {
        return m_textColor;
    }

    public int getSecondaryTextColor() {
        return m_secondaryTextColor;
    }

    public int getPercentColor() {
        return m_percentColor;
    }

    public int getCaptionColor() {
        return m_captionColor;
    }

    public int getHeadingColor() {
        return m_headingColor;
    }

    public Typeface getThinTypeface() {
        return m_thinTypeface;
    }
}
