/*
 * Draws an X as two crossing 2-pixel lines in gray, or in the color from the icon_color attribute.
 * Once attached, it asks UiUtils to extend its touch area within the parent view.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.core.AppLog;

import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

public class CloseIcon extends View {

    private Paint paint;

    /**
     * Taken off the measured width and height, so the lines stop short of the right and bottom
     * edges.
     */
    private final float gap;

    private int color;

    public CloseIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        gap = getResources().getDimension(R.dimen.component_gap);
        color = AppResources.getColor(R.color.GRAY);
        initFromAttributes(context, attrs);
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint.setColor(color);
        paint.setStrokeWidth(2f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            // Skipped in the layout editor preview. Otherwise the parent is cast to View, so the
            // touch area is extended within it.
            UiUtils.extendTouchArea(this, (View) getParent(), -5, -15, 5, 15);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For example, a 24 px square with an 8 px gap draws from (0,0) to (16,16) and from (16,0)
        // to (0,16).
        float height = getMeasuredHeight() - gap;
        float width = getMeasuredWidth() - gap;

        canvas.drawLine(0, 0, width, height, paint);
        canvas.drawLine(width, 0, 0, height, paint);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CloseIcon, 0, 0);
        try {
            applyAttributes(a);
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            a.recycle();
        }
    }

    /**
     * Overridable hook; when icon_color is absent, the gray set in the constructor is kept.
     */
    protected void applyAttributes(TypedArray a) {
        color = a.getColor(R.styleable.CloseIcon_icon_color, color);
    }
}
