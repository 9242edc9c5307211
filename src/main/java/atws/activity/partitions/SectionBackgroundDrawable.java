/*
 * Fills its bounds with one colour, then draws a narrow rectangle in a second colour along the
 * left edge. The drawable's alpha is kept apart from the paint and scaled into each colour's own
 * alpha at draw time, so translucent colours fade in proportion.
 */
package atws.activity.partitions;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Background of a partition section row: the section's tinted background with a stripe in the
 * section's P&amp;L colour along the left edge.
 */
public class SectionBackgroundDrawable extends Drawable {
    /**
     * Given in density-independent pixels and turned into pixels with the system display density
     * in draw.
     */
    private static final float STRIPE_WIDTH_DP = 4;

    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int m_backgroundColor;
    private final int m_stripeColor;
    /**
     * Drawable alpha from 0 to 255; 255 leaves each colour's own alpha as it is.
     */
    private int m_alpha = 255;

    public SectionBackgroundDrawable(int backgroundColor, int stripeColor) {
        m_backgroundColor = backgroundColor;
        m_stripeColor = stripeColor;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        m_paint.setColor(m_backgroundColor);
        // setColor has just reset the paint's alpha, so the scaled alpha has to be applied after
        // it. For example, a colour alpha of 128 with m_alpha 128 gives 128*128/255 = 64 by
        // integer division.
        m_paint.setAlpha(Color.alpha(m_backgroundColor) * m_alpha / 255);
        canvas.drawRect(bounds, m_paint);
        // At density 2.0 the stripe is 8 px wide; it is drawn second, so it lies over the
        // background.
        float stripeWidth = STRIPE_WIDTH_DP * Resources.getSystem().getDisplayMetrics().density;
        m_paint.setColor(m_stripeColor);
        m_paint.setAlpha(Color.alpha(m_stripeColor) * m_alpha / 255);
        canvas.drawRect(bounds.left, bounds.top, bounds.left + stripeWidth, bounds.bottom, m_paint);
    }

    @Override
    public void setAlpha(int alpha) {
        m_alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        m_paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
