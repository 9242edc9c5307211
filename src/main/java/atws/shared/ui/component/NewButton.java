/*
 * A button that paints itself: a rounded, filled background with a border, then single-line,
 * centred, ellipsized text. Colors come from resources and can be overridden by styled attributes,
 * and the pressed color is derived from the background. onSizeChanged computes the padded text
 * bounds and calls updateTextLayout, which restores the stored text size and fits the display text
 * with UiUtils.fitTextSizeForView; setText does the same restore and refit. onDraw stores its
 * canvas in a field so that drawing helpers, including those of subclasses, draw onto the current
 * canvas.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import app.core.AppLog;
import atws.shared.ResourceIds;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

public class NewButton extends Button {

    private static final float defaultRadius = AppResources
            .getDimensionPixels(ResourceIds.DimenIds.link_button_radius);
    protected static final float borderWidth = AppResources
            .getDimensionPixels(ResourceIds.DimenIds.link_button_border_width);

    /**
     * Used only for the background and border; the text is drawn with the view's own getPaint().
     */
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The full view rectangle, updated in onSizeChanged.
     */
    private final RectF bounds = new RectF();

    /**
     * Created on the first onSizeChanged and holds the content area inside the padding.
     */
    private Rect textBounds;
    private int pressedColor;
    /**
     * 0 means not yet captured; otherwise it is the size the paint is restored to before each new
     * fit.
     */
    private float storedTextSize;
    private int textWidth;

    /**
     * Refers to the canvas of the current onDraw call.
     */
    private Canvas canvas;

    private int borderColor;
    private int backgroundColor;
    private int disabledBackgroundColor;
    private int foregroundColor;
    private int disabledForegroundColor;
    private float borderRadius;
    /**
     * Replaced by the attribute value when readAttributes runs.
     */
    private float minTextSize = 7 * UiUtils.getScaleFactor();

    /**
     * While empty, no text is drawn; in edit mode it is never assigned, so only the background
     * shows.
     */
    private String displayText = "";
    private boolean upperCase;

    public NewButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Defaults are set before initView so that readAttributes can fall back to them.
        backgroundColor = AppResources.getColor(ResourceIds.ColorRes.link_button_bg_color);
        foregroundColor = AppResources.getColor(ResourceIds.ColorRes.link_button_main_color);
        disabledBackgroundColor = AppResources.getColor(ResourceIds.ColorRes.link_button_disabled_bg_color);
        disabledForegroundColor = AppResources.getColor(ResourceIds.ColorRes.link_button_disabled_fg_color);
        upperCase = false;

        initView(context, attrs);
    }

    protected Canvas getCanvas() {
        return canvas;
    }

    protected int getForegroundColor() {
        return foregroundColor;
    }

    protected int getDisabledForegroundColor() {
        return disabledForegroundColor;
    }

    protected float getStoredTextSize() {
        return storedTextSize;
    }

    protected int getTextWidth() {
        return textWidth;
    }

    protected float getMinTextSize() {
        return minTextSize;
    }

    protected void setStoredTextSize(float storedTextSize) {
        this.storedTextSize = storedTextSize;
    }

    protected void setTextWidth(int textWidth) {
        this.textWidth = textWidth;
    }

    private void initView(Context context, AttributeSet attrs) {

        loadStyledAttributes(context, attrs);

        // Derived after the attributes are read, so it follows an attribute-supplied background
        // color.
        computePressedColor(backgroundColor);

        // The platform button background is replaced by this drawable; the visible background is
        // painted in drawBackground.
        setBackgroundResource(ResourceIds.DrawableIds.button_background_nullifier);

        // Single line, which is also the line count passed to text fitting.
        setMaxLines(1);
    }


    public void setButtonBackgroundColor(int buttonBackgroundColor) {
        backgroundColor = buttonBackgroundColor;
        computePressedColor(backgroundColor);
    }

    protected void computePressedColor(int inputColor) {
        float[] inputHsv = new float[3];
        Color.colorToHSV(inputColor, inputHsv);
        // Lowers the HSV value by 20%, e.g. a value of 1.0 becomes 0.8, darkening the color while
        // keeping its hue.
        inputHsv[2] *= 0.8f;
        pressedColor = Color.HSVToColor(inputHsv);
    }

    protected void drawBackground() {
        // draw background
        textPaint.setColor(isPressed() ? pressedColor
                : isEnabled() ? backgroundColor : disabledBackgroundColor);
        textPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(bounds, borderRadius, borderRadius, textPaint);
        // A disabled button's border is drawn in the disabled background color, so it blends into
        // the fill.
        textPaint.setColor(isEnabled() ? borderColor : disabledBackgroundColor);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(borderWidth);
        canvas.drawRoundRect(bounds, borderRadius, borderRadius, textPaint);
    }

    protected void drawButtonText() {
        // draw text
        TextPaint paint = getPaint();
        paint.setColor(isEnabled() ? foregroundColor : disabledForegroundColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text is cut to textWidth with a trailing ellipsis and centred vertically by offsetting
        // half of descent plus ascent: with ascent -30 and descent 8 the baseline sits 11 px below
        // the centre.
        canvas.drawText((String) TextUtils.ellipsize(displayText, getPaint(), textWidth, TextUtils.TruncateAt.END), textBounds.centerX(),
                textBounds.centerY() - ((paint.descent() + paint.ascent()) / 2), paint);
    }

    private void loadStyledAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, ResourceIds.Styleable.NewButton,
                0, 0);

        try {
            // If reading fails, the exception is logged and any values not yet read keep their
            // defaults; the array is recycled either way.
            readAttributes(a);
        } catch (Exception ex) {
            AppLog.logException(ex);
        } finally {
            a.recycle();
        }
    }

    protected void readAttributes(TypedArray a) {
        // Read before foregroundColor is replaced, so the border falls back to the resource
        // foreground, not the attribute one.
        borderColor = a.getColor(ResourceIds.Styleable.NewButton_border_color, foregroundColor);
        backgroundColor = a.getColor(ResourceIds.Styleable.NewButton_background_color, backgroundColor);
        foregroundColor = a.getColor(ResourceIds.Styleable.NewButton_foreground_color, foregroundColor);
        borderRadius = a.getDimensionPixelOffset(ResourceIds.Styleable.NewButton_border_round_radius_dip,
                (int) defaultRadius);

        minTextSize = a.getDimension(ResourceIds.Styleable.NewButton_min_text_size, 7);
        upperCase = a.getBoolean(ResourceIds.Styleable.NewButton_upper_case, false);
    }

    protected void updateTextLayout(int contentWidth, int contentHeight) {
        // The first call captures the paint's size; later calls restore it before the text is
        // refitted.
        if (this.storedTextSize == 0) {
            this.storedTextSize = getPaint().getTextSize();
        }
        else {
            getPaint().setTextSize(this.storedTextSize);
        }

        this.textWidth = contentWidth;
        updateDisplayText();
    }

    protected void updateDisplayText() {
        // Text fitting is skipped in edit mode
        if (!isInEditMode()) {
            displayText = getText().toString();
            if (upperCase)
                displayText = displayText.toUpperCase();
            // Fitting is skipped for empty text.
            if (!displayText.isEmpty())
                UiUtils.fitTextSizeForView(this, displayText, textWidth, (int) minTextSize, getMaxLines());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Stored before the helpers run, because they draw through this field.
        this.canvas = canvas;
        drawBackground();

        if (!displayText.isEmpty())
            drawButtonText();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Restore the stored text size before the text is replaced
        if (getPaint() != null && storedTextSize != 0) {
            getPaint().setTextSize(storedTextSize);
        }
        super.setText(text, type);

        // Refits the new text after restoring the stored size, so each text change is fitted from
        // the original size.
        updateDisplayText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int previousWidth, int previousHeight) {
        if (textBounds == null)
            textBounds = new Rect();

        // Insets the view by its padding: a 200 by 60 view with 10 px padding gives bounds from
        // (10,10) to (190,50), 180 wide and 40 high.
        textBounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());

        updateTextLayout(textBounds.width(), textBounds.height());

        // Set after the text layout; drawBackground uses these bounds for both the fill and the
        // border.
        bounds.set(new RectF(0, 0, w, h));
    }

}
