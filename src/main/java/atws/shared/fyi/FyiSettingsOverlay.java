/*
 * Draws a rectangular balloon with a triangular arrow above the selected thumb of a RangeSeekBase
 * slider, showing the current text. showText stores the slider and the text, requests a redraw and
 * starts a fade-in or a fade-out. onDraw converts the slider's window position into this view's
 * coordinates and lays out the balloon, keeping the balloon and the arrow within the slider's
 * horizontal span. While a fade-out runs after the text was cleared, onDraw keeps drawing the last
 * text and thumb offset, so the balloon fades instead of vanishing.
 */
package atws.shared.fyi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import atws.shared.ui.component.RangeSeekBase;

/**
 * Displays rectangular info bubble on top of a RangeSeekBase slider
 */
public class FyiSettingsOverlay extends View {

    private final int backgroundColor;
    private final int overlayBackgroundColor;
    private final int overlayForegroundColor;
    private final float fontSize;
    private final Paint paint;
    /**
     * Fade duration in milliseconds, as passed to Animation.setDuration.
     */
    private final int animationDuration = 500;

    private String text;
    private RangeSeekBase<Float> slider;
    private int[] viewLocation;
    private int[] sliderLocation;

    /**
     * Last text and thumb offset that were drawable, replayed during the fade-out once the text is
     * null or the offset is negative.
     */
    private String lastText;
    private float lastThumbOffset;

    public FyiSettingsOverlay(final Context context, AttributeSet attrs) {
        super(context, attrs);

        backgroundColor = getResources().getColor(atws.shared.localization.AppResources.ColorIds.fyi_setting_bg);
        overlayBackgroundColor = getResources().getColor(atws.shared.localization.AppResources.ColorIds.fyi_setting_overlay_bg);
        overlayForegroundColor = getResources().getColor(atws.shared.localization.AppResources.ColorIds.fyi_setting_overlay_fg);
        fontSize = getResources().getDimensionPixelSize(atws.shared.localization.AppResources.DimenIds.fyi_baloon_font_size);

        paint = new Paint();
        viewLocation = new int[2];
        sliderLocation = new int[2];
        initPaint();
    }

    private void initPaint() {
        paint.setAntiAlias(true);
        paint.setTextSize(fontSize);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (slider == null)
            return;

        slider.getLocationInWindow(sliderLocation);
        getLocationInWindow(viewLocation);
        // Slider origin relative to this view, so the overlay can live in a different parent from
        // the slider as long as it covers that area.
        int startX = sliderLocation[0] - viewLocation[0];
        int startY = sliderLocation[1] - viewLocation[1];
        int width = slider.getWidth();
        float thumbOffset = slider.getSelectedThumbOffset();
        String text = this.text;

        // A negative thumb offset is handled like null text: nothing new is recorded or drawn.
        if (thumbOffset >= 0.0f && text != null) {
            this.lastText = text;
            this.lastThumbOffset = thumbOffset;
        } else {
            Animation animation = getAnimation();
            // The stale content is reused only while a started, unfinished animation runs;
            // otherwise the balloon is not drawn at all.
            if (animation != null && animation.hasStarted() && !animation.hasEnded()) {
                // animating disappearance
                text = this.lastText;
                thumbOffset = this.lastThumbOffset;
            }
        }

        if (thumbOffset >= 0.0f && text != null) {

            // All sizes derive from the font size. Example at fontSize 20: paddingX 24 and
            // paddingY 10, so the balloon is the text width plus 48 wide and 40 high, and the
            // arrow's half-width and height, radius, is about 13.57.
            final float textWidth = paint.measureText(text);
            final float paddingX = fontSize * 1.2f;
            final float paddingY = fontSize * 0.5f;
            final float textAreaWidth = paddingX * 2.0f;
            final float textAreaHeight = fontSize + paddingY * 2.0f;

            final float radius = fontSize * 38f / 56.0f;

            final float baloonCenterX = startX + thumbOffset;
            float baloonLeft = baloonCenterX - (textAreaWidth + textWidth) / 2.0f;
            float baloonRight = baloonCenterX + (textAreaWidth + textWidth) / 2.0f;
            float countourOffset = 0.0f;
            // Shifts the balloon back inside the span from startX to startX + width. Example:
            // startX 0, width 300, thumb offset 280 and balloon width 100 give a right edge of
            // 330, so both edges move left by 30 to 200 and 300.
            if (baloonRight > startX + width)
                countourOffset = baloonRight - (startX + width);
            else if (baloonLeft < startX)
                countourOffset = baloonLeft - startX;
            baloonLeft -= countourOffset;
            baloonRight -= countourOffset;

            float arrowLeft = baloonCenterX - radius;
            float arrowRight = baloonCenterX + radius;
            float arrowCenterX = baloonCenterX;
            countourOffset = 0.0f;
            // The arrow is clamped on its own, so in the example above it stays centred on 280
            // because 293.57 fits, and the arrow keeps pointing at the thumb while the balloon
            // moves.
            if (arrowRight > startX + width)
                countourOffset = arrowRight - (startX + width);
            else if (arrowLeft < startX)
                countourOffset = arrowLeft - startX;
            arrowLeft -= countourOffset;
            arrowRight -= countourOffset;
            arrowCenterX -= countourOffset;

            // The arrow tip sits 0.4 font sizes above the slider top; the rectangle's bottom edge
            // is one radius above the tip, and its top edge is a further textAreaHeight up.
            float baloonBottom = startY - (FyiSettingsOverlay.this.fontSize * 0.4f);
            float arrowTop = baloonBottom - radius;
            float baloonTop = arrowTop - textAreaHeight;

            Path contour = new Path();
            // Outline runs from the arrow tip to the arrow's right base, around the rectangle to
            // the left base, and close returns it to the tip.
            contour.moveTo(arrowCenterX, baloonBottom);
            contour.lineTo(arrowRight, arrowTop);
            contour.lineTo(baloonRight, arrowTop);
            contour.lineTo(baloonRight, baloonTop);
            contour.lineTo(baloonLeft, baloonTop);
            contour.lineTo(baloonLeft, arrowTop);
            contour.lineTo(arrowLeft, arrowTop);
            contour.close();

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(overlayBackgroundColor);
            canvas.drawPath(contour, paint);

            // The same path is stroked in the background color, giving the filled balloon an
            // outline.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(backgroundColor);
            canvas.drawPath(contour, paint);

            float baselineAdjustment = paint.ascent();
            // ascent is negative, so subtracting it moves the baseline down; the text top then
            // lands paddingY below the balloon top.
            float baselineY = arrowTop -paddingY -fontSize -baselineAdjustment;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(overlayForegroundColor);
            // The text is centred inside the clamped balloon rather than on the thumb.
            canvas.drawText(text, (baloonLeft + baloonRight - textWidth) / 2.0f, baselineY, paint);
        }
    }

    public void showText(RangeSeekBase<Float> slider, final String text) {
        this.slider = slider;
        // A fade-in happens only when the text goes from null to non-null, and a fade-out only for
        // the reverse; replacing one text with another just redraws.
        boolean startAnimation = (this.text == null && text != null);
        boolean endAnimation = (this.text != null && text == null);
        this.text = text;
        invalidate();

        Animation animation = null;
        if (startAnimation)
            animation = new AlphaAnimation(0.0f, 1.0f);
        else if (endAnimation) {
            animation = new AlphaAnimation(1.0f, 0.0f);
            // fillAfter keeps the view at zero alpha after the fade-out ends, so it stays hidden
            // until the next fade-in.
            animation.setFillAfter(true);
        }

        if (animation != null) {
            animation.setDuration(animationDuration);
            animation.setInterpolator(new LinearInterpolator());
            startAnimation(animation);
        }

    }
}
