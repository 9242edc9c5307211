/*
 * Draws a ChevronDrawable inside the view's padded area. Direction, color, thickness and
 * inner-bounds scaling are read from layout attributes. Each onDraw pushes these into the
 * drawable, skipping color, thickness and direction while they are 0 or null. It then sets a
 * bounds rectangle that onSizeChanged keeps in step with the view size.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import atws.shared.R;
import app.core.AppLog;

public class ChevronView extends View {

    private ChevronDrawable chevronDrawable;

    /**
     * Created once and updated in place by onSizeChanged, so drawing does not allocate a new
     * rectangle each time.
     */
    private Rect bounds;

    private int color;

    private int thickness;

    private ChevronDrawable.ChevronDirection direction;

    private boolean innerBounds = true;

    public ChevronView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    /**
     * Stored as well, because onDraw sets the direction field on the drawable again every time.
     */
    public void setDirection(ChevronDrawable.ChevronDirection dir) {
        this.direction = dir;
        chevronDrawable.setDirection(dir);
        invalidate();
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        chevronDrawable = new ChevronDrawable(context);

        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ChevronView, 0, 0);
            try {
                // The attribute is an index into the enum constants; a missing attribute gives
                // index 0, the first constant.
                direction = ChevronDrawable.ChevronDirection.values()[a.getInt(R.styleable.ChevronView_direction, 0)];
                color = a.getColor(R.styleable.ChevronView_chevron_color, Color.GREEN);
                thickness = a.getDimensionPixelOffset(R.styleable.ChevronView_chevron_thickness, 0);
                innerBounds = a.getBoolean(R.styleable.ChevronView_chevron_inner_bounds, true);
            } catch (Exception e) {
                AppLog.logException(e);
            } finally {
                a.recycle();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A color of 0 or a thickness of 0 leaves the drawable's own setting in place.
        if (color != 0) {
            chevronDrawable.setColor(color);
        }
        if (thickness != 0) {
            chevronDrawable.setThickness(thickness);
        }
        if (direction != null) {
            chevronDrawable.setDirection(direction);
        }
        chevronDrawable.setScaled(innerBounds);

        // Covers drawing before any onSizeChanged call.
        if (bounds == null) {
            bounds = createBounds(getWidth(), getHeight());
        }
        chevronDrawable.setBounds(bounds);

        chevronDrawable.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (bounds == null) {
            bounds = createBounds(w, h);
        } else {
            // For example, a 100 by 40 view with 4 px padding on every side gives bounds 4, 4, 96,
            // 36.
            bounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        }
    }

    private Rect createBounds(int w, int h) {
        return new Rect(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
    }

}
