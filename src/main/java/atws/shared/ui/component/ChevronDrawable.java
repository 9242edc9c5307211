/*
 * Themed drawable that strokes a two-segment chevron inside its bounds, pointing left, right, up
 * or down. Color and stroke thickness are read from resources at construction and can be
 * overridden by setters. The direction comes from the constructor, a setter or a "direction"
 * attribute when inflated from XML. Each draw rebuilds the path from the current bounds into
 * reused fields, so setter changes show on the next draw.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;
import atws.shared.ui.ThemedDrawable;

/**
 * Draws a chevron arrow pointing in the given direction.
 */
public class ChevronDrawable extends ThemedDrawable {
    private final Rect bounds = new Rect();
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Defaults to RIGHT, which both draw switches handle in their default branch.
     */
    private ChevronDirection direction = ChevronDirection.RIGHT;
    private int color;
    private int thickness;
    /**
     * Every constructor path sets this true. When true, the chevron is inset along its pointing
     * axis by a quarter of that dimension; when false, it fills the bounds.
     */
    private boolean scaled;

    public static enum ChevronDirection {LEFT, RIGHT, UP, DOWN}

    @SuppressWarnings("UnusedDeclaration")
    public ChevronDrawable() {
        this(ChevronDirection.RIGHT);
    }

    public ChevronDrawable(Context ctx) {
        this(ChevronDirection.RIGHT, ctx);
    }

    public ChevronDrawable(ChevronDirection direction) {
        this(direction, null);
    }

    public ChevronDrawable(ChevronDirection direction, Context ctx) {
        this.direction = direction;
        // Uses theme values once the theme is ready; otherwise falls back to context resources, so
        // the constructors that pass no context need the application set up.
        color = UiUtils.isInitialized() ? AppResources.getColor(R.color.chevron_color) : ctx.getResources().getColor(R.color.chevron_color);
        thickness = UiUtils.isInitialized() ? AppResources.getDimensionPixels(R.dimen.chevron_arrow_thickness) : ctx.getResources().getDimensionPixelSize(R.dimen.chevron_arrow_thickness);
        scaled = true;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setDirection(ChevronDirection direction) {
        this.direction = direction;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setColor(int color) {
        this.color = color;
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
    }

    public void setScaled(boolean scaled) {
        this.scaled = scaled;
    }

    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs)
            throws XmlPullParserException, IOException {
        super.inflate(r, parser, attrs);
        // Attribute names are matched ignoring case, and the value is upper-cased with the English
        // locale, so "down" maps to DOWN. An unknown value makes valueOf throw
        // IllegalArgumentException.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("direction".equalsIgnoreCase(attrs.getAttributeName(i))) {
                direction = ChevronDirection.valueOf(attrs.getAttributeValue(i).toUpperCase(Locale.ENGLISH));
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        bounds.set(getBounds());
        // Pads come from int Rect sizes divided with integer arithmetic, so a 42-pixel width gives
        // 10, not 10.5. The width-based pad is used for LEFT and RIGHT, the height-based one for
        // UP and DOWN.
        final float verticalPad = scaled ? (bounds.right - bounds.left) / 4 : 0;
        final float horizontalPad = scaled ? (bounds.bottom - bounds.top) / 4 : 0;
        // Centers are also integer averages before widening to float.
        final float centerHorizontal = (bounds.left + bounds.right) / 2;
        final float centerVertical = (bounds.top + bounds.bottom) / 2;
        float top, left, right, bottom;
        // Only the axis the chevron points along is inset; the other axis spans the full bounds.
        switch (direction) {
            case DOWN:
                left = bounds.left;
                right = bounds.right;
                top = bounds.top + horizontalPad;
                bottom = bounds.bottom - horizontalPad;
                break;
            case UP:
                left = bounds.left;
                right = bounds.right;
                top = bounds.top + horizontalPad;
                bottom = bounds.bottom - horizontalPad;
                break;
            case LEFT:
                left = bounds.left + verticalPad;
                right = bounds.right - verticalPad;
                top = bounds.top;
                bottom = bounds.bottom;
                break;
            default:
                left = bounds.left + verticalPad;
                right = bounds.right - verticalPad;
                top = bounds.top;
                bottom = bounds.bottom;
                break;
        }
        // Example: 40 by 40 bounds at the origin pointing DOWN give top 10 and bottom 30. The path
        // then runs from (0,10) to (20,30) to (40,10), an open V.
        switch (direction) {
            case DOWN:
                path.reset();
                path.moveTo(left, top);
                path.lineTo(centerHorizontal, bottom);
                path.lineTo(right, top);
                break;
            case UP:
                path.reset();
                path.moveTo(left, bottom);
                path.lineTo(centerHorizontal, top);
                path.lineTo(right, bottom);
                break;
            case LEFT:
                path.reset();
                path.moveTo(right, top);
                path.lineTo(left, centerVertical);
                path.lineTo(right, bottom);
                break;
            default:
                path.reset();
                path.moveTo(left, top);
                path.lineTo(right, centerVertical);
                path.lineTo(left, bottom);
                break;
        }
        // Paint settings are reapplied on each draw because setters may have changed color or
        // thickness; the path is stroked, never filled.
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(thickness);
        canvas.drawPath(path, paint);
    }
}
