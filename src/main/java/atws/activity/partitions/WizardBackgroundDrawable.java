/*
 * Fills its bounds with a linear gradient along the diagonal from the top-left corner to the
 * bottom-right. The gradient's endpoints are absolute coordinates, so the shader is rebuilt
 * whenever the bounds change, and draw only paints the rectangle with it. Alpha and colour filter
 * are set on the shared paint.
 */
package atws.activity.partitions;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Background of the partitions wizard row: a diagonal gradient from the first colour (top left)
 * to the second (bottom right).
 */
public class WizardBackgroundDrawable extends Drawable {
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int m_startColor;
    private final int m_endColor;

    public WizardBackgroundDrawable(int startColor, int endColor) {
        m_startColor = startColor;
        m_endColor = endColor;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // CLAMP keeps the end colours beyond the gradient's endpoints.
        m_paint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom, m_startColor, m_endColor, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), m_paint);
    }

    @Override
    public void setAlpha(int alpha) {
        m_paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        m_paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent whatever the colours are, so the drawable is never treated as
        // covering what lies behind it.
        return PixelFormat.TRANSLUCENT;
    }
}
