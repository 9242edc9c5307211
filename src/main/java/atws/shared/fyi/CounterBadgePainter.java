/*
 * Sizes and paints a small counter badge. measureText reports the box a given text needs, and
 * drawBadge picks the text from subscription state and the badge provider, then paints it. The
 * text is "!" inside a diamond with black text when that branch applies, or any other text inside
 * a rounded rectangle with white text. Both methods share one bold anti-aliased Paint and one
 * scratch Rect. Both take the badge height from lineHeight, which the constructor measures once,
 * so the box from measureText matches the shape drawBadge fills, apart from 3 extra pixels of
 * width.
 */
package atws.shared.fyi;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import atws.shared.R;
import atws.shared.raltara.subscription.PushManager;
import atws.shared.localization.AppResources;

/**
 * Utility to measure and paint a badging counter image
 */
public class CounterBadgePainter {
    private final float textSize;
    /**
     * Height of the bounds of the ten digits at textSize, so every badge is lineHeight * 1.4 tall
     * whatever its text.
     */
    private final float lineHeight;
    /**
     * Scratch rectangle that each getTextBounds call overwrites; callers read it right after
     * measuring.
     */
    private Rect textBounds = new Rect();
    private Paint textPaint;
    /**
     * Read only in drawBadge, where a set flag stops the leading-"1" shift.
     */
    private boolean dimmed;

    public CounterBadgePainter(float textSize) {
        this.textSize = textSize;

        textPaint = new Paint();
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setAntiAlias(true);

        // Must run after the typeface is set, because the bold face changes the measured digit
        // height.
        lineHeight = measureDigitHeight();
    }

    public boolean isDimmed() {
        return dimmed;
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
    }

    private float measureDigitHeight() {
        textPaint.setTextSize(textSize);
        textPaint.getTextBounds("1234567890", 0, 10, textBounds);
        return textBounds.height();
    }

    public void measureText(Rect bounds, String badgeText) {
        textPaint.setTextSize(textSize);
        textPaint.getTextBounds(badgeText, 0, badgeText.length(), textBounds);

        // Example: with lineHeight 10 and text 6 px wide, width is 6 + 5 = 11 and height is 14, so
        // the width is raised to 14 and bounds become 0,0,17,14.
        float width = textBounds.width() + (lineHeight * 0.5f);
        float height = lineHeight * 1.4f;

        if (width < height) {
            width = height;
        }

        // Rounds up so the text is never clipped, then adds 3 px of width.
        bounds.set(0, 0, (int) Math.ceil(width) + 3, (int) Math.ceil(height));
    }

    public void drawBadge(Canvas canvas, int totalHeight, float offsetX, float offsetY, int colour) {
        boolean noRaltaRa = !NotificationButton.getUserSubscription().isCurrentRead();
        boolean raltaRaActive = !PushManager.getInstance().noActiveSubscriptions();
        // Active push subscriptions take precedence and give "IB". Otherwise "!" is used when the
        // user subscription is not current-read, and only then is the provider text used.
        String badgeText = raltaRaActive ? "IB" : noRaltaRa ? "!" : NotificationButton.getBadgeProvider().getText();
        // When NotificationButton.isEmptyString reports the text empty, nothing is drawn at all.
        if (!NotificationButton.isEmptyString(badgeText)) {
            textPaint.setTextSize(textSize);
            // position centres the text vertically within totalHeight.
            float textHeight = textPaint.descent() - textPaint.ascent();
            float ascent = textPaint.ascent();
            textPaint.getTextBounds(badgeText, 0, badgeText.length(), textBounds);
            float textWidth = textBounds.width();

            float width = textWidth + (lineHeight * 0.5f);
            float height = lineHeight * 1.4f;

            if (width < height) {
                width = height;
            } else {
                textPaint.setTextSize(textSize);
            }

            // ascent is negative, so subtracting it moves the baseline down from the top of the
            // centred text box.
            float position = ((totalHeight - textHeight) / 2) - ascent;
            // Centres the measured glyph bounds horizontally within the badge width, then shifts
            // left by a small fraction of the text height.
            float kern = (width - textWidth) / 2 - (textHeight * 0.044f);

            // bias closer to center for a single digit
            if (badgeText.startsWith("1") && !isDimmed()) {
                // The test checks only the first character, so "15" is shifted as well as "1".
                kern -= textHeight * 0.037;
            }

            float roundRadius = AppResources.getDimensionPixels(R.dimen.nav_counter_radius);

            textPaint.setColor(colour);

            // True exactly when the "!" text was chosen, so only that text gets the diamond.
            if (noRaltaRa && !raltaRaActive) {
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setStrokeWidth(1);
                Path path = new Path();
                path.setFillType(Path.FillType.EVEN_ODD);
                float midY = (height / 2) + offsetY;
                // The vertices are left-middle, top-centre, right-middle and bottom-centre of the
                // width-by-height box, which forms a diamond.
                path.moveTo(offsetX, midY);
                path.lineTo(offsetX + (width / 2), offsetY);
                path.lineTo(offsetX + width, midY);
                path.lineTo(offsetX + (width / 2), offsetY + height);
                path.lineTo(offsetX, midY);
                path.close();
                canvas.drawPath(path, textPaint);
                // The colour is switched after the fill so the text contrasts with the shape. The
                // paint keeps this colour until the next drawBadge call resets it.
                textPaint.setColor(Color.BLACK);
                canvas.drawText(badgeText, offsetX + kern, position + offsetY, textPaint);
            } else {
                textPaint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(new RectF(offsetX, offsetY, offsetX + width, offsetY + height), roundRadius,
                        roundRadius, textPaint);
                textPaint.setColor(Color.WHITE);
                canvas.drawText(badgeText, offsetX + kern, position + offsetY, textPaint);
            }
        }
    }
}
