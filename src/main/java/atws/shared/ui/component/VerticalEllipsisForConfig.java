/*
 * Draws three dots stacked vertically instead of the view's text, and widens its touch area
 * through the parent once attached. The static helper shows or hides such a dot view found inside
 * a given view, and keeps its clickability in step with its visibility.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.color.Color2;
import atws.shared.localization.AppResources.ColorIds;
import atws.shared.localization.AppResources.DimenIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

public class VerticalEllipsisForConfig extends TextView {

    private int dotColor;
    private final float dotRadius;

    public VerticalEllipsisForConfig(Context context, AttributeSet attrs) {
        super(context, attrs);

        dotColor = !isInEditMode() ? Color2.LIGHT_GRAY : ColorIds.LIGHT_GRAY;
        // In the layout editor the radius is read from the view's own resources instead of
        // AppResources.
        dotRadius = !isInEditMode() ? AppResources.getDimension(DimenIds.vertical_ellipsis_dot_radius) : getResources().getDimension(DimenIds.vertical_ellipsis_dot_radius);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Skipped in the layout editor; otherwise the hit area is widened through the parent using
        // the click-gap dimension.
        if (!isInEditMode()) {
            int gap = AppResources.getDimensionPixels(DimenIds.vertical_ellipsis_click_left_gap);
            UiUtils.extendTouchArea(this, (View)getParent(), -5, -gap, 5, gap);
        }
    }

    /**
     * super.onDraw is not called, so only the dots appear, never the text.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint textPaint = getPaint();

        int height = getMeasuredHeight();
        int width = getMeasuredWidth();

        if (!isInEditMode()) {
            textPaint.setColor(dotColor);
        }

        float boxHeight = height / 3f;
        float radius = dotRadius;
        // For a 30 px tall view each dot gets a 10 px box, centered at y 5, 15 and 25. A dot
        // radius of 5 would fill its box, so the dot is drawn with radius 4.
        if (radius * 2f >= boxHeight) {
            radius -= 1f; // the dot would fill its whole box, shrink it a little
        }
        float x = width / 2f;

        float firstBox = boxHeight / 2f;
        float secondBox = height / 2f;
        float thirdBox = height - boxHeight / 2f;

        canvas.drawCircle(x, firstBox, radius, textPaint);
        canvas.drawCircle(x, secondBox, radius, textPaint);
        canvas.drawCircle(x, thirdBox, radius, textPaint);
    }

    public static void setEllipsisVisible(View view, boolean visible) {
        // A null view, or one without the ellipsis child, is left alone.
        View ellipsis = view != null ? view.findViewById(ViewIds.vertical_ellipsis_icon_id) : null;
        if (ellipsis != null) {
            // Hiding uses GONE, so the dots also give up their layout space.
            ellipsis.setVisibility(visible ? VISIBLE : GONE);
            ellipsis.setClickable(visible);
        }
    }
 }
