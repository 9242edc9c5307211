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
 * Background of the header above a table: it runs from the screen's background colour at the top
 * into the colour of the table header at the bottom, so the two join.
 */
public class HeaderBackgroundDrawable extends Drawable {
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int m_topColor;
    private final int m_bottomColor;

    public HeaderBackgroundDrawable(int topColor, int bottomColor) {
        m_topColor = topColor;
        m_bottomColor = bottomColor;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        m_paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom, m_topColor, m_bottomColor, Shader.TileMode.CLAMP));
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
        return PixelFormat.TRANSLUCENT;
    }
}
