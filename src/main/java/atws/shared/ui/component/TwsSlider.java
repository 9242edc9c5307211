/*
 * Draws a pill-shaped slide-to-submit control and turns touch input into submit callbacks. A thumb
 * as tall as the view is dragged along the track. The track left of the thumb shows the progress
 * background and text, and the rest shows the background text. Releasing beyond 90% of the travel
 * animates the thumb to the end and then reports completion; otherwise it springs back to the
 * start. In accessibility mode the whole view draws as one button, and a release inside it reports
 * a tap instead. onSizeChanged must run before drawing, because it sets the bounds, the thumb size
 * and position, and the shadow bitmap.
 */
package atws.shared.ui.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.core.AppLog;
import atws.shared.localization.AppResources.ColorIds;
import atws.shared.localization.AppResources.DimenIds;
import atws.shared.localization.AppResources.FormattedTextAttrs;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

public class TwsSlider extends View {

    /**
     * Drawn centered over the filled part of the track and clipped to the left of the thumb's
     * center, so it is revealed as the thumb slides right.
     */
    private String progressText;
    /**
     * Drawn across the track, centered half a thumb right of the view center, behind the progress
     * fill.
     */
    private String backgroundText;
    /**
     * The only text drawn in accessibility mode, centered on the whole content area.
     */
    private String accessibilityText;
    private int progressTextColor, backgroundTextColor, thumbForegroundColor;
    private int progressTextSize, backgroundTextSize;

    private Drawable thumbDrawable;
    private Drawable thumbArrow;
    private Drawable progressBackground;
    private Drawable sliderBackground;

    private Paint progressPaint;
    private Paint backgroundPaint;
    private Paint accessibilityPaint;
    private Paint arrowPaint;
    private Rect bounds;

    /**
     * Last x seen during a drag; each move adds only the change since the previous event, so the
     * thumb keeps its offset from the finger.
     */
    private float touchDownX;
    /**
     * X of the thumb's center in view coordinates; dragging keeps it between thumbSize / 2 and
     * width - thumbSize / 2.
     */
    private int thumbPosition;
    /**
     * Equals the view height after onSizeChanged and is 0 before it; the thumb and the shadow
     * bitmap are squares of this side.
     */
    private int thumbSize;
    /**
     * Set only when ACTION_DOWN lands on the thumb, so touches elsewhere on the track never move
     * it.
     */
    private boolean dragging = false;
    private boolean accessibilityMode = false;

    /**
     * Holds the running snap or spring-back animation so that a new press on the thumb can cancel
     * it.
     */
    private ValueAnimator thumbAnimator = null;
    private SubmitListener submitListener = null;

    /**
     * Darkens the thumb while it is pressed in accessibility mode; release or cancel clears it.
     */
    private PorterDuffColorFilter pressedFilter = new PorterDuffColorFilter(AppResources.getColor(ColorIds.DARKER_15), PorterDuff.Mode.SRC_ATOP);

    private Rect textBounds = new Rect();
    /**
     * Horizontal offset of the two shadow copies drawn left and right of the thumb.
     */
    private int gap = AppResources.getDimensionPixels(DimenIds.component_gap);
    /**
     * Upper limit on the measured width; Float.MAX_VALUE leaves the width uncapped unless the
     * maximumWidth attribute is set.
     */
    private float maximumWidth = Float.MAX_VALUE;
    /**
     * Square bitmap with a radial fade from black to transparent, rebuilt on each size change with
     * a positive height.
     */
    private Bitmap thumbShadow;

    public TwsSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    /**
     * Each text setter requests a new layout because onMeasure derives the minimum size from the
     * texts.
     */
    public void setProgressText(String text) {
        progressText = text;
        requestLayout();
        invalidate();
    }

    public void setBackgroundText(String text) {
        backgroundText = text;
        requestLayout();
        invalidate();
    }

    public void setAccessibilityText(String text) {
        accessibilityText = text;
        requestLayout();
        invalidate();
    }

    /**
     * The paint is updated too, since onDraw reads the color from backgroundPaint, not from the
     * field.
     */
    public void setBackgroundTextColor(int color) {
        backgroundTextColor = color;
        backgroundPaint.setColor(color);
        requestLayout();
        invalidate();
    }

    /**
     * Rounds the new drawable using the current thumbSize. Before the first size change thumbSize
     * is 0, so the drawable is kept as given and onSizeChanged rounds it later.
     */
    public void setThumbDrawable(Drawable d) {
        thumbDrawable = applyCornerRadius(d, thumbSize);
        requestLayout();
        invalidate();
    }

    public void setSliderBackground(Drawable d) {
        sliderBackground = applyCornerRadius(d, thumbSize);
        requestLayout();
        invalidate();
    }

    /**
     * Only drawing and touch handling change; the thumb position is left where it is.
     */
    public void setAccessibilityMode(boolean value) {
        accessibilityMode = value;
        requestLayout();
        invalidate();
    }

    /**
     * Reads the styled attributes with built-in fallbacks, then builds the three text paints from
     * the values read once the TypedArray is recycled.
     */
    private void initFromAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                FormattedTextAttrs.TwsSlider, 0, 0);
        try {
            // A missing text attribute becomes an empty string, so drawText and length() later get
            // a non-null value.
            progressText = typedArray.getText(FormattedTextAttrs.TwsSlider_progressText) != null ? typedArray.getText(FormattedTextAttrs.TwsSlider_progressText).toString() : "";
            backgroundText = typedArray.getText(FormattedTextAttrs.TwsSlider_backgroundText) != null ? typedArray.getText(FormattedTextAttrs.TwsSlider_backgroundText).toString() : "";
            accessibilityText = typedArray.getText(FormattedTextAttrs.TwsSlider_accessibilityText) != null ? typedArray.getText(FormattedTextAttrs.TwsSlider_accessibilityText).toString() : "";

            int defaultColor = AppResources.getColor(ColorIds.WHITE);
            progressTextColor = typedArray.getColor(FormattedTextAttrs.TwsSlider_progressTextColor, defaultColor);
            backgroundTextColor = typedArray.getColor(FormattedTextAttrs.TwsSlider_backgroundTextColor, defaultColor);
            thumbForegroundColor = typedArray.getColor(FormattedTextAttrs.TwsSlider_thumbForegroundColor, defaultColor);

            float defaultSize = AppResources.getDimension(DimenIds.tws_slider_default_text);
            progressTextSize = (int) typedArray.getDimension(FormattedTextAttrs.TwsSlider_progressTextSize, defaultSize);
            backgroundTextSize = (int) typedArray.getDimension(FormattedTextAttrs.TwsSlider_backgroundTextSize, defaultSize);

            thumbDrawable = typedArray.getDrawable(FormattedTextAttrs.TwsSlider_thumbBackground);
            // The enabled attribute defaults to the view's current enabled state.
            setEnabled(typedArray.getBoolean(FormattedTextAttrs.TwsSlider_enabled, isEnabled()));
            if (thumbDrawable == null) {
                thumbDrawable = new ColorDrawable(AppResources.getColor(ColorIds.BLACK));
            }

            // Selects the glyph drawn on the thumb: 0, which is also the default, gives chevrons
            // and 1 gives a cross.
            switch (typedArray.getInt(FormattedTextAttrs.TwsSlider_thumbImage, 0)) {
                case 0:
                    thumbArrow = new ChevronsDrawable(thumbForegroundColor);
                    break;
                case 1:
                    thumbArrow = new CrossDrawable(thumbForegroundColor);
                    break;
            }

            progressBackground = typedArray.getDrawable(FormattedTextAttrs.TwsSlider_progressBackground);
            if (progressBackground == null) {
                progressBackground = new ColorDrawable(AppResources.getColor(ColorIds.GRAY));
            }

            sliderBackground = typedArray.getDrawable(FormattedTextAttrs.TwsSlider_sliderBackground);
            if (sliderBackground == null) {
                sliderBackground = new ColorDrawable(AppResources.getColor(ColorIds.MED_GRAY));
            }

            maximumWidth = typedArray.getDimension(FormattedTextAttrs.TwsSlider_maximumWidth, Float.MAX_VALUE);
            accessibilityMode = typedArray.getBoolean(FormattedTextAttrs.TwsSlider_accessibilityMode, false);

            arrowPaint = new Paint();
        } finally {
            typedArray.recycle();
        }

        progressPaint = new Paint();
        progressPaint.setTextSize(progressTextSize);
        progressPaint.setColor(progressTextColor);
        progressPaint.setTextAlign(Paint.Align.CENTER);
        progressPaint.setAntiAlias(true);

        backgroundPaint = new Paint();
        backgroundPaint.setTextSize(backgroundTextSize);
        backgroundPaint.setColor(backgroundTextColor);
        backgroundPaint.setTextAlign(Paint.Align.CENTER);
        backgroundPaint.setAntiAlias(true);

        // The accessibility label uses the background text size with the thumb foreground color.
        accessibilityPaint = new Paint();
        accessibilityPaint.setTextSize(backgroundTextSize);
        accessibilityPaint.setColor(thumbForegroundColor);
        accessibilityPaint.setTextAlign(Paint.Align.CENTER);
        accessibilityPaint.setAntiAlias(true);

        bounds = new Rect();
    }

    /**
     * Sizes the view from the larger of the two texts. The height is three text heights, and the
     * width is the text width plus one text height of margin on each side plus the height again.
     * For text 100 px wide and 10 px high this asks for 150 x 30 before the specs and maximumWidth
     * apply.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {

        int textHeight = 0;
        int textWidth = 0;
        // Both texts measure into the shared textBounds rect, so each result is read before the
        // next measurement overwrites it.
        if (AppLog.hasText((CharSequence) progressText)) {
            progressPaint.getTextBounds(progressText, 0, progressText.length(), textBounds);
            textHeight = textBounds.height() * 3;
            textWidth = textBounds.width() + textBounds.height() * 2;
        }
        if (AppLog.hasText((CharSequence) backgroundText)) {
            backgroundPaint.getTextBounds(backgroundText, 0, backgroundText.length(), textBounds);
            textHeight = Math.max(textHeight, textBounds.height() * 3);
            textWidth = Math.max(textBounds.width() + textBounds.height() * 2, textWidth);
        }

        int minWidth = textWidth + textHeight;

        minWidth = Math.max(minWidth, getSuggestedMinimumWidth());
        int minHeight = Math.max(textHeight, getSuggestedMinimumHeight());

        // resolveSize honors exact and at-most specs; the width is then capped by maximumWidth,
        // truncated to whole pixels.
        setMeasuredDimension(Math.min(resolveSize(minWidth, widthSpec), (int) maximumWidth), resolveSize(minHeight, heightSpec));
    }

    /**
     * The draw order sets the layering: track, background text, clipped progress fill and text,
     * shadows, thumb, then glyph. Drawables that are not stateful get alpha 255 or 70 from
     * currentAlpha, while stateful ones follow drawableStateChanged instead.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (accessibilityMode) {
            thumbDrawable.setBounds(bounds);
            if (!thumbDrawable.isStateful()) {
                thumbDrawable.setAlpha(currentAlpha());
            }
            thumbDrawable.draw(canvas);
            // Subtracting half of descent plus ascent puts the text's vertical middle on the
            // center line; the metrics here are taken from backgroundPaint.
            canvas.drawText(accessibilityText, bounds.centerX(), bounds.centerY() - (backgroundPaint.descent() + backgroundPaint.ascent()) / 2, accessibilityPaint);
        } else {
            // Draw the background
            sliderBackground.setBounds(bounds);
            if (!sliderBackground.isStateful()) {
                sliderBackground.setAlpha(currentAlpha());
            }
            sliderBackground.draw(canvas);

            backgroundPaint.setAlpha(currentAlpha());
            // fitPaintSize gets the track width minus one thumb as the room for the text.
            UiUtils.fitPaintSize(backgroundPaint, backgroundText, bounds.width() - thumbSize, 1);
            canvas.drawText(backgroundText, bounds.centerX() + thumbSize / 2, bounds.centerY() - (backgroundPaint.descent() + backgroundPaint.ascent()) / 2, backgroundPaint);

            // Draw the progress background up to the thumb
            canvas.save();
            // Clipping at the thumb's center shows the progress fill and text only left of the
            // thumb. save and restore keep this clip from affecting the shadows and the thumb.
            canvas.clipRect(bounds.left, bounds.top, thumbPosition, bounds.bottom);
            progressBackground.setBounds(bounds);
            if (!progressBackground.isStateful()) {
                progressBackground.setAlpha(currentAlpha());
            }
            progressBackground.draw(canvas);

            progressPaint.setAlpha(currentAlpha());
            UiUtils.fitPaintSize(progressPaint, progressText, bounds.width() - thumbSize, 1);
            // Shifted half a thumb left of center, mirroring the background text's shift to the
            // right.
            canvas.drawText(progressText, bounds.centerX() - thumbSize / 2, bounds.centerY() - (progressPaint.descent() + progressPaint.ascent()) / 2, progressPaint);
            canvas.restore();

            arrowPaint.setAlpha(currentAlpha());
            // Each shadow copy is drawn only while its offset position stays inside the track. For
            // example, with thumbSize 60 and gap 8 the left copy appears once thumbPosition passes
            // 38.
            if (thumbPosition > thumbSize / 2 + gap) {
                canvas.drawBitmap(thumbShadow, thumbPosition - gap - thumbSize / 2, bounds.top, arrowPaint);
            }
            if (thumbPosition < bounds.right - thumbSize / 2 - gap) {
                canvas.drawBitmap(thumbShadow, thumbPosition + gap - thumbSize / 2, bounds.top, arrowPaint);
            }

            // Draw the thumb and arrow
            thumbDrawable.setBounds(thumbPosition - thumbSize / 2, bounds.top, thumbPosition + thumbSize / 2, bounds.bottom);
            if (!thumbDrawable.isStateful()) {
                thumbDrawable.setAlpha(currentAlpha());
            }
            thumbDrawable.draw(canvas);

            // The glyph spans half the thumb's width and a quarter of its height around the thumb
            // center.
            thumbArrow.setBounds(thumbPosition - thumbSize / 4, bounds.centerY() + thumbSize / 8, thumbPosition + thumbSize / 4, bounds.centerY() - thumbSize / 8);
            if (!thumbArrow.isStateful()) {
                thumbArrow.setAlpha(currentAlpha());
            }
            thumbArrow.draw(canvas);
        }
    }

    /**
     * Recomputes everything that depends on the height: the content bounds inside the padding, the
     * pill corners, the thumb size and the shadow bitmap. Every resize also returns the thumb to
     * the start. For a 300 x 60 view without padding the thumb is 60 wide, its center starts at
     * 30, and the corners get radius 30.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        bounds.set(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());

        sliderBackground = applyCornerRadius(sliderBackground, height);
        progressBackground = applyCornerRadius(progressBackground, height);
        thumbDrawable = applyCornerRadius(thumbDrawable, height);

        thumbSize = height;
        thumbPosition = thumbSize / 2;

        // A zero height skips the shader and the bitmap and leaves any earlier shadow in place.
        if (height > 0) {
            float radius = height / 2;
            RadialGradient shader = new RadialGradient(
                    radius, radius, radius,
                    new int[] { AppResources.getColor(ColorIds.BLACK),
                            AppResources.getColor(android.R.color.transparent) },
                    null, Shader.TileMode.CLAMP);
            arrowPaint.setShader(shader);
            thumbShadow = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_4444);
            // The circle's radius is the full height, so it covers the whole bitmap, and the CLAMP
            // mode fills the corners with the gradient's transparent end color.
            new Canvas(thumbShadow).drawCircle(radius, radius, height, arrowPaint);
        }
    }

    /**
     * Gives a drawable half-height corners so it draws as a pill. A GradientDrawable is changed in
     * place, and a ColorDrawable is replaced by a GradientDrawable of the same solid color. Any
     * other drawable, or a height of 0 or less, is returned unchanged. Callers must store the
     * returned value, since it may be a new object.
     */
    private Drawable applyCornerRadius(Drawable drawable, int height) {
        if (height > 0) {
            int cornerRadius = height / 2;
            if (drawable instanceof GradientDrawable) {
                ((GradientDrawable)drawable).setCornerRadius(cornerRadius);
            }
            else if (drawable instanceof ColorDrawable) {
                int backgroundColor = ((ColorDrawable) drawable).getColor();
                GradientDrawable oval = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { backgroundColor, backgroundColor });
                oval.setCornerRadius(cornerRadius);
                drawable = oval;
            }
        }
        return drawable;
    }

    /**
     * A disabled slider passes every event to View's default handling. Returning true for
     * ACTION_DOWN keeps the later move and up events coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return super.onTouchEvent(event);
        float x = event.getX();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (accessibilityMode) {
                    thumbDrawable.setColorFilter(pressedFilter);
                    invalidate();
                }
                else if (x >= thumbPosition - thumbSize / 2 && x <= thumbPosition + thumbSize / 2) {
                    // Only a press on the thumb's square starts a drag, for example x 0 to 60 for
                    // a thumb centered at 30 with size 60. A running animation stops where it is,
                    // so the drag starts from the shown position.
                    if (thumbAnimator != null) {
                        thumbAnimator.cancel();
                    }
                    dragging = true;
                    touchDownX = x;
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    float deltaX = x - touchDownX;
                    touchDownX = x;
                    // The new center is clamped to half a thumb from each edge, measured with the
                    // view width rather than the padded bounds.
                    thumbPosition = (int)Math.min(Math.max(thumbPosition + deltaX, thumbSize / 2), getWidth() - thumbSize / 2);
                    invalidate();
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (accessibilityMode) {
                    thumbDrawable.setColorFilter(null);
                    invalidate();

                    Rect r = new Rect();
                    getHitRect(r);
                    // getHitRect is in parent coordinates, so the event position is offset by the
                    // view's x and y before the check. A cancel, or a release outside the view,
                    // gives no tap.
                    int offsetX = (int)(event.getX() + getX());
                    int offsetY = (int)(event.getY() + getY());
                    if (event.getAction() == MotionEvent.ACTION_UP && r.contains(offsetX, offsetY)) {
                        submitListener.onTap(this);
                    }
                    // the release is passed on to the default handling as well
                    break;
                }
                else if (dragging) {
                    dragging = false;
                    // A release past 90% of the end position snaps forward; otherwise the thumb
                    // springs back. The duration is half the remaining pixels, in milliseconds.
                    // With width 300 and thumbSize 60 the end is 270 and the threshold is 243.
                    // Releasing at 250 animates to 270 in 10 ms, and releasing at 200 returns to
                    // 30 in 85 ms.
                    if (thumbPosition > (getWidth() - thumbSize / 2) * .9) {
                        thumbAnimator = animateThumb(thumbPosition, getWidth() - thumbSize / 2, (getWidth() - thumbSize / 2 - thumbPosition) / 2);
                        thumbAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Completion is reported only if the thumb ended more than 10 px
                                // past the point that lies 10 px short of the end. Because
                                // cancel() also delivers onAnimationEnd, a snap interrupted by a
                                // new press counts only if it had already got that far.
                                if (thumbPosition > getWidth() - thumbSize / 2 - 10) {
                                    if (submitListener != null) {
                                        submitListener.onSlideCompleted(TwsSlider.this);
                                    }
                                }
                            }
                        });
                        thumbAnimator.start();
                    }
                    else {
                        thumbAnimator = animateThumb(thumbPosition, thumbSize / 2, (thumbPosition - thumbSize / 2) / 2);
                        thumbAnimator.start();
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Builds, but does not start, an animator that writes each integer step into thumbPosition and
     * redraws. The caller starts it and may attach listeners first.
     */
    private ValueAnimator animateThumb(int startPosition, int endPosition, long duration) {
        ValueAnimator animator = ValueAnimator.ofInt(startPosition, endPosition);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                thumbPosition = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        return animator;
    }

    public void setOnSubmitListener(SubmitListener listener) {
        submitListener = listener;
    }

    /**
     * Jumps the thumb without animation or listener calls.
     */
    public void moveThumbToStart() {
        thumbPosition = thumbSize / 2;
        invalidate();
    }

    /**
     * Uses the current view width, so the result depends on layout having run.
     */
    public void moveThumbToEnd() {
        thumbPosition = getWidth() - thumbSize / 2;
        invalidate();
    }

    /**
     * onSlideCompleted comes from a finished drag in normal mode; onTap comes from a release
     * inside the view in accessibility mode.
     */
    public interface SubmitListener {
        void onSlideCompleted(View view);

        void onTap(View view);
    }

    /**
     * Pushes the view's current state set into each stateful drawable, and redraws only when one
     * of them reports a change in its look.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        int[] drawableState = getDrawableState();
        boolean invalidate = false;

        if (sliderBackground != null && sliderBackground.isStateful()) {
            invalidate |= sliderBackground.setState(drawableState);
        }
        if (progressBackground != null && progressBackground.isStateful()) {
            invalidate |= progressBackground.setState(drawableState);
        }
        if (thumbDrawable != null && thumbDrawable.isStateful()) {
            invalidate |= thumbDrawable.setState(drawableState);
        }
        if (thumbArrow != null && thumbArrow.isStateful()) {
            invalidate |= thumbArrow.setState(drawableState);
        }
        if (invalidate) {
            invalidate();
        }
    }

    /**
     * Alpha for non-stateful drawables and the text paints: fully opaque when enabled, about 27%
     * when disabled.
     */
    private int currentAlpha() {
        return isEnabled() ? 255 : 70;
    }

    /**
     * Base for the thumb glyphs. It draws a stroke path, rebuilt from the bounds on each setBounds
     * call, in the single color given at construction, with a stroke width taken from a dimension
     * resource.
     */
    private abstract class StrokePathDrawable extends Drawable {
        private Path path;
        private int color;

        protected Paint paint;

        StrokePathDrawable(int color) {
            this.color = color;
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(AppResources.getDimensionPixels(DimenIds.tws_slider_arrow_thickness));
            paint.setAntiAlias(true);
            paint.setColor(this.color);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, bottom);
            // The Path is created once and rewound on later calls, which keeps its allocation for
            // reuse.
            if (path != null) {
                path.rewind();
            } else {
                path = new Path();
            }
            buildPath(left, top, right, bottom, path);
        }

        protected abstract void buildPath(int left, int top, int right, int bottom, Path path);
    }

    /**
     * Draws a dashed shaft with an arrowhead pointing right. For bounds 24 wide and 12 high, w is
     * 2 and h is 6. The dashes span x 2-4, 6-8 and 10-12, the solid shaft runs from 14 to 22, and
     * the head goes from x 18 at the top to 24 at mid-height and back to 18 at the bottom.
     */
    private class ChevronsDrawable extends StrokePathDrawable
    {
        ChevronsDrawable(int color) {
            super(color);
        }

        @Override
        protected  void buildPath(int left, int top, int right, int bottom, Path path) {
            // Both halves use integer division before the float conversion, so odd sizes round
            // down.
            float h = (bottom - top) / 2;
            float w = (right - left) / 12;
            path.moveTo(left + w, top + h);
            path.lineTo(left + 2 * w, top + h);

            path.moveTo(left + 3 * w, top + h);
            path.lineTo(left + 4 * w, top + h);

            path.moveTo(left + 5 * w, top + h);
            path.lineTo(left + 6 * w, top + h);

            path.moveTo(left + 7 * w, top + h);
            path.lineTo(right - 2, top + h);

            path.moveTo(left + (right - left) / 4 * 3, top);
            path.lineTo(right, top + h);
            path.lineTo(left + (right - left) / 4 * 3, bottom);
        }
    }

    /**
     * Draws an X along the diagonals of a square centered in the bounds. Its half-side is half the
     * smaller bound dimension, so the square touches the shorter sides.
     */
    private class CrossDrawable extends StrokePathDrawable
    {
        CrossDrawable(int color) {
            super(color);
        }

        @Override
        protected  void buildPath(int left, int top, int right, int bottom, Path path) {
            int left2 = left + (right - left) / 2;
            int top2 = top + (bottom - top) / 2;
            int length = Math.min(bottom - top, right - left) / 2;
            Rect r = new Rect(left2 - length, top2 - length, left2 + length, top2 + length);
            path.moveTo(r.left, r.top);
            path.lineTo(r.right, r.bottom);
            path.moveTo(r.right, r.top);
            path.lineTo(r.left, r.bottom);
        }
    }
}
