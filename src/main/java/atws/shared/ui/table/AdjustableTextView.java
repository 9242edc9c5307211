/*
 * Text view that shrinks its font so the text fits the width the parent offers and its line limit,
 * without going below a minimum size in dp. onMeasure records the available width and a base text
 * size, and setText refits against them before showing the privacy-formatted text. Attributes in
 * the view declaration control the minimum size, an exact background highlight, never-shrink and
 * all-caps. When the stats overlay exists, timers wrap measure, layout, draw, invalidate and
 * setText.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.widget.TextViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import atws.shared.R;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.UiUtils;

/**
 * A TextView adjusting font size to the container width.
 */
public class AdjustableTextView extends PrivacyModeTextView implements AdjustableView,
        TextBackgroundDrawable.TextBackgroundHost {

    private static final String MIN_TEXT_SIZE_DIP = "min_text_size_dip";
    private static final String TEXT_BG_HIGHLIGHT = "text_bg_highlight";
    public static final int DARK_GREEN = Color.rgb(0x1A, 0x86, 0x3A);

    // optional rendering statistics; null when disabled
    protected final atws.shared.ui.component.ExtendedStatsOverlay m_stat = atws.shared.ui.component.ExtendedStatsOverlay.create2(DARK_GREEN);
    /**
     * True only when the overlay was created; every timing call below checks this flag first.
     */
    protected final boolean m_countStat = m_stat != null;

    /**
     * Number of trailing characters passed to UiUtils.shrinkTrailingChars on each setText.
     */
    private int m_pips;

    /**
     * 0 means not yet known. Once set, it is restored on the paint before every fit, so each fit
     * starts from this base size and not from the size the previous fit left.
     */
    private float m_textSize;
    private int m_maxLines;
    private float m_minTextSizeDip = 7; // 7dp min font
    /**
     * Set in onMeasure; setText fits against the most recent measured value.
     */
    private int m_desiredTextWidth; // width available for the text
    private boolean m_exactBgHighlight = false; // highlight background by exact text bounds
    private TextBackgroundDrawable m_bgDrawable; // background drawable. used only with m_exactBgHighlight
    /**
     * When set, setText raises the minimum width to the current width, so the view keeps the
     * widest width it has had.
     */
    private boolean m_neverShrink = false;
    private boolean m_allCaps = false; // same as {@link android.R.attr#textAllCaps}

    /**
     * No attributes means init is skipped, so m_maxLines stays 0 and the defaults above are kept.
     */
    public AdjustableTextView(Context context) {
        super(context);
    }

    public AdjustableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AdjustableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    @Override
    public void pips(int pips) {
        m_pips = pips;
        // Re-sets the current text as a plain String, so the new pips count is applied to it.
        setText(getText().toString());
    }

    public void textSize(float textSize) {
        m_textSize = textSize;
    }

    public void minTextSizeDip(float minTextSizeDip) {
        m_minTextSizeDip = minTextSizeDip;
    }

    private void init(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        readAttribs(attrs);

        // This drawable replaces the background, and setBackgroundColor then forwards colours to
        // it.
        if (m_exactBgHighlight) {
            m_bgDrawable = new TextBackgroundDrawable(this);
            setBackgroundDrawable(m_bgDrawable);
        }

        m_maxLines = TextViewCompat.getMaxLines(this);
        // A view with no line limit is fitted as a single line.
        if (m_maxLines == Integer.MAX_VALUE) { // Integer.MAX_VALUE means no limit
            m_maxLines = 1;
        }
    }

    private void readAttribs(AttributeSet attrs) {
        // first read the raw attributes of the view declaration
        for (int i = 0, attrCount = attrs.getAttributeCount(); i < attrCount; ++i) {
            String attr = attrs.getAttributeName(i);
            if (MIN_TEXT_SIZE_DIP.equals(attr)) {
                m_minTextSizeDip = attrs.getAttributeFloatValue(i, m_minTextSizeDip);
            }
            if (TEXT_BG_HIGHLIGHT.equals(attr)) {
                m_exactBgHighlight = true;
            }
        }

        // handle attributes defined by our custom attrs
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AdjustableTextView);
        int textAppearance = a.getResourceId(R.styleable.AdjustableTextView_android_textAppearance, -1);

        TypedArray ap = null;
        try {
            m_minTextSizeDip = a.getFloat(R.styleable.AdjustableTextView_min_text_size_dip, m_minTextSizeDip);
            m_exactBgHighlight = a.getBoolean(R.styleable.AdjustableTextView_text_bg_highlight, m_exactBgHighlight);
            m_neverShrink = a.getBoolean(R.styleable.AdjustableTextView_never_shrink, m_neverShrink);
            // textAllCaps from the text appearance, overridden by the view's own attribute
            if (textAppearance != -1) {
                ap = getContext().obtainStyledAttributes(textAppearance, R.styleable.TextAppearance);
                m_allCaps = ap.getBoolean(R.styleable.TextAppearance_android_textAllCaps, false);
            }
            m_allCaps = a.getBoolean(R.styleable.AdjustableTextView_android_textAllCaps, m_allCaps);
        } finally {
            // Both arrays are recycled in finally, even when reading a value throws.
            if (ap != null) {
                ap.recycle();
            }
            a.recycle();
        }
    }

    @Override
    public void setMaxLines(int maxlines) {
        // Keeps the fitting limit in step with the limit the framework uses.
        m_maxLines = maxlines;
        super.setMaxLines(maxlines);
    }

    @Override
    public void setBackgroundColor(int color) {
        // we have special TextBackgroundDrawable attached. Use it for color setting otherwise default setBackgroundColor() will override drawable settings
        if (m_bgDrawable != null) {
            m_bgDrawable.setColor(color);
        } else {
            super.setBackgroundColor(color);
        }
    }

    @Override
    public void setAllCaps(boolean allCaps) {
        super.setAllCaps(allCaps);
        // Tracked because fitting measures the upper-cased text when all caps is on. getText still
        // returns the text as set.
        m_allCaps = allCaps;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (m_countStat) m_stat.measureExtra.start();
        // The first measure captures the paint size as the base; later measures restore it before
        // fitting.
        if (m_textSize == 0) {
            m_textSize = getPaint().getTextSize();
        } else {
            getPaint().setTextSize(m_textSize);
        }

        // Horizontal padding is subtracted, so the fit uses only the width left for the glyphs.
        m_desiredTextWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        if (!isInEditMode()) {
            CharSequence text = getText();
            UiUtils.fitTextSizeWithScale(this, m_allCaps ? text.toString().toUpperCase() : text, m_desiredTextWidth, m_minTextSizeDip, m_maxLines);

        }

        // Runs after fitting, so the framework measures with the fitted text size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (m_countStat) m_stat.measureExtra.stop();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        CharSequence privacyModeFormattedText = getPrivacyModeFormattedText(text);
        if (m_countStat) m_stat.setTextCounter.start();
        if (getPaint() != null && m_textSize != 0) {
            getPaint().setTextSize(m_textSize);
        }

        // Fitting is skipped in the layout editor preview.
        if (!isInEditMode()) {
            UiUtils.fitTextSizeWithScale(this, m_allCaps ? privacyModeFormattedText.toString().toUpperCase() : privacyModeFormattedText, m_desiredTextWidth, m_minTextSizeDip, m_maxLines);
        }

        // The privacy-formatted text is shown, with its last m_pips characters passed through
        // shrinkTrailingChars.
        super.setText(UiUtils.shrinkTrailingChars(privacyModeFormattedText, m_pips), type);
        if (m_countStat) m_stat.setTextCounter.stop();
        int width;
        // getWidth is the width from the last layout, before the new text is measured.
        if (m_neverShrink && ((width = getWidth()) > getMinWidth())) {
            setMinWidth(width);
        }
    }

    public static void setAdjustableTextParams(View view, float textSize, TextView textView) {
        // Only an AdjustableTextView takes the base size; other TextViews are left unchanged.
        if (textView instanceof AdjustableTextView) {
            ((AdjustableTextView) textView).textSize(textSize);
        }
    }

    @Override
    public float textWidth() {
        CharSequence text = getText();
        // Measures the whole current text at the current paint size as one run, ignoring line
        // breaks.
        return getPaint().measureText(text, 0, text.length());
    }

    /**
     * Fix baseline value for cases, when text does not fit control, getBaseline called on
     * measure phase and returns value larger then parent height
     * Use setIncludeFontPadding and setPadding for fine tuning, if needed
     */
    @Override
    public int getBaseline() {
        int baseLine = super.getBaseline();
        return baseLine >= getMeasuredHeight() ? (int) -getPaint().getFontMetrics().ascent : baseLine;
    }

    @Override
    public void draw(Canvas canvas) {
        if (m_countStat) m_stat.drawCounter.start();
        super.draw(canvas);
        if (m_countStat) m_stat.drawCounter.stop();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Statistics are drawn after the content, so they appear on top of it.
        super.dispatchDraw(canvas);
        if (m_countStat) {
            m_stat.drawStats(canvas, this, false);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (m_countStat) m_stat.layoutExtra.start();
        super.onLayout(changed, left, top, right, bottom);
        if (m_countStat) m_stat.layoutExtra.stop();
    }

    @Override
    public void invalidate() {
        if (m_countStat) m_stat.invalidateExtra.start();
        super.invalidate();
        if (m_countStat) m_stat.invalidateExtra.stop();
    }

    private static boolean isNull(int i) {
        return i == 0 || i == Integer.MAX_VALUE;
    }

    private static String notNull(String s) {
        return s == null ? "" : s;
    }

    @Override
    public TextView getTextViewForBg() {
        // The view hosts its own TextBackgroundDrawable.
        return this;
    }

}
