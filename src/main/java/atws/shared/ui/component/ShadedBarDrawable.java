/*
 * Paints the canvas clip area in two halves. The lower half is a solid fill in the start color.
 * The upper half is a vertical gradient that runs from the start color at the midpoint to the end
 * color at the top, so the two halves meet without a visible seam.
 */
package atws.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Draws a solid lower half and a gradient upper half
 */
public class ShadedBarDrawable extends Drawable {

    private final int startColor;
    private final int endColor;
    private final int[] gradientColors;
    private final Rect clipRect = new Rect();
    private final Paint paint = new Paint();

    public ShadedBarDrawable(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        gradientColors = new int[]{this.startColor, this.endColor};
    }

    @Override
    public void draw(Canvas canvas) {
        // Works on the canvas clip bounds rather than getBounds, so the painted area follows
        // whatever clip the caller set before drawing.
        canvas.getClipBounds(clipRect);
        // Integer halving rounds down: a clip running from 10 to 21 splits at 15.
        final int midVertical = clipRect.top + (clipRect.bottom - clipRect.top) / 2;

        paint.setColor(startColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(clipRect.left, midVertical, clipRect.right, clipRect.bottom, paint);

        // A new GradientDrawable is built on every draw. BOTTOM_TOP puts the first color,
        // startColor, at the bottom edge of its bounds, which is the midpoint.
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradientColors);
        gradient.setBounds(clipRect.left, clipRect.top, clipRect.right, midVertical);
        gradient.draw(canvas);
    }

    /**
     * Alpha and color filters have no effect on drawing, and getOpacity always reports
     * translucent.
     */
    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
