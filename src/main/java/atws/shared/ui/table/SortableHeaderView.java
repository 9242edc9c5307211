package atws.shared.ui.table;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import atws.shared.localization.AppResources.ColorIds;
import atws.shared.localization.AppResources.DimenIds;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

/**
 * Header cell that paints a sort triangle centered over its first text line; an indicator color of
 * HIDE_INDICATOR (0) hides it.
 */
public class SortableHeaderView extends AdjustableTextView {

    private SortableHeaderView.TriangleIndicator m_triangle;
    public static final int HIDE_INDICATOR = 0;
    private static final int DURATION_ANIMATION = 350;
    private static final int DURATION_ANIMATION_DELAY = 5000;
    private boolean m_isIndicatorVisible;
    private ValueAnimator m_indicatorColorAnimator;

    public SortableHeaderView(Context context) {
        super(context);
        initialize(context);
    }

    public SortableHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public SortableHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        m_triangle = new TriangleIndicator(context);
    }

    /**
     * Shows the indicator at color at once, then fades it to targetColor over 350 ms after a 5000
     * ms delay. Each call cancels the animator it replaces, so only the latest one is ended on
     * detach.
     */
    public void animateSortChange(int color, int targetColor, Boolean ascend, boolean highlight) {
        if (m_indicatorColorAnimator != null) {
            m_indicatorColorAnimator.removeAllUpdateListeners();
            m_indicatorColorAnimator.cancel();
        }
        // set current status of indicator
        setSorting(color, ascend, highlight);
        // target color animation
        m_indicatorColorAnimator = ValueAnimator.ofArgb(color, targetColor);
        m_indicatorColorAnimator.setDuration(DURATION_ANIMATION);
        m_indicatorColorAnimator.setStartDelay(DURATION_ANIMATION_DELAY);
        m_indicatorColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofArgb yields packed ARGB ints, so the animated value is always an Integer here.
                Integer ub = (Integer) animation.getAnimatedValue();
                m_triangle.setColor(ub);
                // The triangle is painted in onDraw, so every color step needs a redraw.
                invalidate();
            }
        });
        m_indicatorColorAnimator.start();
    }

    public void setSorting(int color, Boolean ascend, boolean highlight) {
        // Only the initial color decides visibility; a later animation to a target of 0 still
        // draws a fully transparent triangle.
        m_isIndicatorVisible = color != HIDE_INDICATOR;
        m_triangle.setColor(color);
        // A null ascend is painted like descending, with the tip at the bottom.
        m_triangle.setAscending(ascend);
        m_triangle.setHighlighted(highlight);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (m_indicatorColorAnimator != null && m_indicatorColorAnimator.isStarted()) {
            // Listeners are dropped before end() so the final jump to the target color does not
            // invalidate a detached view.
            m_indicatorColorAnimator.removeAllUpdateListeners();
            m_indicatorColorAnimator.end();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (m_isIndicatorVisible) {
            // align indicator to the left or right, depending on gravity
            Layout layout = getLayout();
            int alignedXPosition;
            // mask horizontal gravity to detect if alignment is left
            if ((Gravity.getAbsoluteGravity(getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK, getLayoutDirection())) == Gravity.LEFT) {
                alignedXPosition = getPaddingStart();
            } else {
                // Right-aligned example: width 200, end padding 10, line width 80 gives x = 110.
                // Line 0 is the only line measured, so multi-line headers center on the first
                // line.
                alignedXPosition = (int) (getWidth() - (getPaddingEnd() + layout.getLineWidth(0)));
            }
            m_triangle.drawIndicator(canvas, alignedXPosition, (int) layout.getLineWidth(0), this);
        }
    }

    /**
     * Holds the triangle and bar geometry in pixels, converted once from dp so that drawing does
     * no unit conversion.
     */
    private static class TriangleIndicator {

        private final Path trianglePath = new Path();
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint linePaint = new Paint();

        private final int triangleWidth;
        private final int topOffset;
        private final int bottomOffset;
        private final float barWidth;
        private final int barInset;
        private final int barOffset;
        private final int measuredTextSize;
        private final int horizontalGap;

        private Boolean ascending;
        private boolean highlighted;

        TriangleIndicator(Context context) {
            linePaint.setColor(UiUtils.resolveThemeColor(context, ColorIds.secondary_text));
            triangleWidth = UiUtils.dpToPx(6);
            topOffset = UiUtils.dpToPx(3);
            bottomOffset = UiUtils.dpToPx(3);
            barWidth = UiUtils.dpToPx(1);
            barInset = UiUtils.dpToPx(1);
            barOffset = UiUtils.dpToPx(1);
            measuredTextSize = AppResources.getDimensionPixels(DimenIds.anchor_text_size);
            // Doubled because this value is used as the vertical padding of the whole line, top
            // and bottom.
            horizontalGap = AppResources.getDimensionPixels(DimenIds.table_header_column_gap) * 2;
        }

        private void setColor(int color) {
            fillPaint.setColor(color);
        }

        private void setAscending(Boolean ascending) {
            this.ascending = ascending;
        }

        private void setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
        }

        /**
         * Paints the sort triangle and, when highlighted, the bars beside it.
         * Triangle is centered over the text line.
         * @param canvas to draw on.
         * @param viewX horizontal start of the text line.
         * @param lineWidth width of the text line.
         * @param view on which canvas draws.
         */
        private void drawIndicator(Canvas canvas, int viewX, int lineWidth, TextView view) {
            final TextPaint paint = view.getPaint();
            // The view's own paint is borrowed to measure at a fixed text size, so its size must
            // be restored before returning or the header text would change size.
            final float oldTextSize = paint.getTextSize();

            paint.setTextSize(measuredTextSize);
            final Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // line height including vertical padding
            final float lineHeight = horizontalGap + Math.abs(fontMetrics.top) + fontMetrics.bottom;
            // The canvas uses the view's own coordinates, so the line starts at row 0.
            final int viewY = 0;

            final boolean up = ascending != null && ascending;
            // tip of the triangle
            final float triangleTipY = up ? viewY + bottomOffset : viewY + lineHeight - bottomOffset;
            // base of the triangle
            final float triangleBaseY = up ? triangleTipY + topOffset : (triangleTipY - topOffset);
            // triangle start X, centered over the text line
            final int triangleX = viewX + ((lineWidth - triangleWidth) / 2);
            // triangle end X
            final int triangleTrailingX = triangleX + triangleWidth;

            // calculate triangle drawing path, dropping the one from the previous draw
            trianglePath.reset();
            trianglePath.moveTo(triangleX, triangleBaseY);
            trianglePath.lineTo(triangleTrailingX, triangleBaseY);
            trianglePath.lineTo(triangleX + (triangleWidth / 2f), triangleTipY);
            trianglePath.lineTo(triangleX, triangleBaseY);
            trianglePath.close();
            // draw triangle
            canvas.drawPath(trianglePath, fillPaint);

            if (highlighted) {
                // bars span the triangle height, extended by the bar offset on both ends
                final float baseBarY = triangleBaseY + (up ? barOffset : -barOffset);
                // Each bar end extends barOffset beyond the triangle, away from its middle, so the
                // bars are slightly taller than the triangle.
                final float tipBarY = triangleTipY + (up ? -barOffset : barOffset);
                final float barTop;
                final float barBottom;
                // drawRect expects top <= bottom, so the ends are swapped by direction.
                if (up) {
                    barTop = tipBarY;
                    barBottom = baseBarY;
                } else {
                    barTop = baseBarY;
                    barBottom = tipBarY;
                }
                // left vertical bar and right vertical bar
                canvas.drawRect(triangleX - barInset - barWidth, barTop, triangleX - barInset, barBottom, linePaint);
                canvas.drawRect(triangleTrailingX + barInset, barTop, triangleTrailingX + barInset + barWidth, barBottom, linePaint);
            }
            paint.setTextSize(oldTextSize);
        }
    }
}
