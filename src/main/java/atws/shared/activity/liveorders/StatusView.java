/*
 * Draws an order-status icon whose shape depends on its color. Unit-square paths are built once in
 * a static block. At draw time they are scaled into this view's own path, which is rebuilt only
 * when the size changes or applyColor clears the cached size. Before any adjusting applyColor
 * call, shape is 0 and a filled square is drawn.
 */
package atws.shared.activity.liveorders;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import app.color.Color2;

import atws.shared.util.UiUtils;

public class StatusView extends View {

    protected static final int BLACK = Color.parseColor("#000000");
    private static final int RED = Color.parseColor("#AA0000");

    private static Path circlePath = new Path();
    private static Path octagonPath = new Path();
    private static Path checkPath = new Path();
    private static Path squarePath = new Path();
    private static Path tickPath = new Path();
    private static Path crossPath = new Path();

    static {
        circlePath.addCircle(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        circlePath.close();

        final float g = 0.29f;
        octagonPath.moveTo(g, 0);
        octagonPath.lineTo(0.71f, 0);
        octagonPath.lineTo(1, g);
        octagonPath.lineTo(1, 0.71f);
        octagonPath.lineTo(0.71f, 1);
        octagonPath.lineTo(g, 1);
        octagonPath.lineTo(0, 0.71f);
        octagonPath.lineTo(0, g);
        octagonPath.close();

        final float h = 0.7f;
        final float p = 0.4f;
        final float q = 0.9f;
        checkPath.moveTo(0.1f, p);
        checkPath.lineTo(p, 1);
        checkPath.lineTo(q, 0);
        checkPath.lineTo(p, h);
        checkPath.close();

        final float t = 0.15f;
        tickPath.moveTo(t, 0.6f);
        tickPath.lineTo(0.4f, 0.9f);
        tickPath.lineTo(q, 0.45f);

        squarePath.moveTo(0, 0);
        squarePath.lineTo(0, 1);
        squarePath.lineTo(1, 1);
        squarePath.lineTo(1, 0);
        squarePath.close();

        final float l = 0.2f;
        final float m = 0.75f;
        final float n = 0.8f;
        // Two separate strokes: the moveTo starts the second diagonal instead of joining the
        // first.
        crossPath.moveTo(l, l);
        crossPath.lineTo(n, m);
        crossPath.moveTo(n, l);
        crossPath.lineTo(l, m);
    }


    /**
     * Stroke width as a fraction of the unit square; updatePath multiplies it by the side, so a 40
     * px side gives 5.2 px.
     */
    private static final float STROKE_WIDTH = 0.13f;
    private int viewHeight = 0;
    private int viewWidth = 0;
    private int statusColor = 0;
    private final Path path = new Path();
    private final Paint paint = new Paint();
    private final Matrix matrix = new Matrix();
    private int shape;

    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(STROKE_WIDTH);
    }

    /**
     * Sets status color
     */
    public void setColor(int color) {
        applyColor(color, false);
    }

    /**
     * Paints view with given color. Uses adjust if needed.
     */
    public void applyColor(int colorToPaint, boolean adjust) {
        // Only an adjusting call with a new color changes the shape. setColor passes adjust=false,
        // so it recolors with the current shape.
        if (adjust && statusColor != colorToPaint) {
            // Clearing the cached size forces onDraw's updatePath to rebuild the path even if the
            // view size is unchanged.
            viewWidth = 0; // reset cached size so the path is rebuilt for the new shape
            viewHeight = 0;
            this.statusColor = colorToPaint;
            // Colors are compared as exact ARGB ints: the red constant gives shape 2 (cross),
            // black gives 3 (tick), and any other color gives 1 (circle).
            shape = colorToPaint == RED ? 2 : (colorToPaint == BLACK ? 3 : 1);
        }
        // Only the black tick is inverted in dark theme; other shapes keep the requested color.
        int fixedColor = shape == 3 && UiUtils.isDarkTheme() ? Color2.invert(colorToPaint) : colorToPaint;
        paint.setColor(fixedColor);
        invalidate();
    }

    private void updatePath(int width, int heigth) {
        // Called from every onDraw, so it returns early unless the size differs from the cached
        // one.
        if (width != viewWidth || heigth != viewHeight) {
            viewWidth = width;
            viewHeight = heigth;
            matrix.reset();
            path.reset();
            // Filled shapes stretch to the whole view; for example, a 60×40 view gives a 60×40
            // ellipse.
            if (shape != 2 && shape != 3) {
                paint.setStyle(Paint.Style.FILL);
                matrix.postScale(viewWidth, viewHeight);
                path.addPath(shape != 1 ? squarePath : circlePath, matrix);
            } else {
                // Stroked shapes use a centered square: for 60×40, side is 40, the translation is
                // (10, 0), and the stroke is 5.2 px.
                int side = Math.min(viewWidth, viewHeight);
                matrix.postScale(side, side);
                matrix.postTranslate((viewWidth - side) / 2.0f, (viewHeight - side) / 2.0f);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(STROKE_WIDTH * side);
                path.addPath(shape == 2 ? crossPath : tickPath, matrix);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updatePath(getWidth(), getHeight());
        canvas.drawPath(path, paint);
    }
}
