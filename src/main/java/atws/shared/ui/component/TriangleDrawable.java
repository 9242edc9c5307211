/*
 * Fills a triangle that spans the drawable's bounds and points in one of four directions. It
 * defaults to pointing south in red. A single Path and Paint are reused across draws. setDirection
 * and setColor only store values and do not call invalidateSelf, so a change appears at the next
 * draw.
 */
package atws.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TriangleDrawable extends Drawable {

    public enum Direction {
        SOUTH,
        NORTH,
        WEST,
        EAST
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Direction direction = Direction.SOUTH;
    private int color = Color.RED;

    public TriangleDrawable() {

    }

    public TriangleDrawable(int color) {
        this.color = color;
    }

    public void setDirection(Direction dir) {
        direction = dir;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void draw(Canvas canvas) {
        // Uses the bounds assigned through setBounds, unlike drawables that read the canvas clip.
        final Rect r = getBounds();
        float xx;
        float yy;
        int wh = r.width();
        int hh = r.height();
        path.reset();
        switch (direction) {
            case WEST:
                // The tip of a west-pointing triangle sits at the middle of the left edge, and its
                // base is the right edge. hh / 2 is integer division, so a height of 11 puts the
                // tip 5 px below the top.
                yy = (float) r.top + hh / 2;
                path.moveTo((float) r.left, yy);
                path.lineTo((float) r.right, (float) r.top);
                path.lineTo((float) r.right, (float) r.bottom);
                break;
            case EAST:
                path.moveTo((float) r.left, (float) r.top);
                // The tip of an east-pointing triangle is at the middle of the right edge, and its
                // base is the left edge.
                yy = (float) r.top + hh / 2;
                path.lineTo((float) r.right, yy);
                path.lineTo((float) r.left, (float) r.bottom);
                break;
            case SOUTH:
                path.moveTo((float) r.left, (float) r.top);
                path.lineTo((float) r.right, (float) r.top);
                // The base of a south-pointing triangle is the top edge, and its tip is at the
                // bottom, centered horizontally using integer halving of the width.
                xx = (float) r.left + wh / 2;
                path.lineTo(xx, (float) r.bottom);
                break;
            case NORTH:
                xx = (float) r.left + wh / 2;
                path.moveTo(xx, (float) r.top);
                path.lineTo((float) r.right, (float) r.bottom);
                path.lineTo((float) r.left, (float) r.bottom);
                break;
            default:
                break;
        }
        // Closing the path adds the third side back to the starting point before it is filled.
        path.close();
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }

    /**
     * Alpha and color filters have no effect; the triangle is always painted with the stored
     * color.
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
