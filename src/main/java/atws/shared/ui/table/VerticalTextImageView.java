/*
 * An image view that also draws a single string turned on its side so it reads from bottom to top,
 * centered in the width left after a scroll inset. The text, size, inset and color come from
 * styled attributes, falling back to resource defaults such as the MORE string. init then sets up
 * the paint and measures the text bounds once, and onDraw builds a vertical path through the
 * center and draws the text along it.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import atws.shared.localization.AppResources.ColorIds;
import atws.shared.localization.AppResources.DimenIds;
import atws.shared.localization.AppResources.FormattedTextAttrs;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

public class VerticalTextImageView extends AppCompatImageView {
    private String m_text;
    private float m_textSize;
    private int m_textColor;
    private float m_scrollInset;
    private final Paint m_paint = new Paint();
    private final Path m_path = new Path();
    private float m_textHeight;
    private float m_textWidth;

    public VerticalTextImageView(Context context) {
        super(context);
        // With no attributes the text, size, inset and color fall back to their defaults.
        initAttrs(context, null);
        init();
    }

    public VerticalTextImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // initAttrs must run before init, because init reads the text, size and color it sets.
        initAttrs(context, attrs);
        init();
    }

    public VerticalTextImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
        init();
    }

    private void init() {
        m_paint.setColor(m_textColor);
        m_paint.setTextSize(m_textSize);
        m_paint.setAntiAlias(true);
        m_paint.setStyle(Paint.Style.FILL);
        Rect bounds = new Rect();
        // Measured once here; once the text is turned, its height is the width it takes across the
        // view and its width is the length it takes up and down.
        m_paint.getTextBounds(m_text, 0, m_text.length(), bounds);

        m_textHeight = bounds.height();
        m_textWidth = bounds.width();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        // With null attrs, each lookup below returns the default passed to it.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, FormattedTextAttrs.VerticalTextImageView, 0, 0);

        try {
            CharSequence cs = typedArray.getText(FormattedTextAttrs.VerticalTextImageView_text);

            m_text = cs != null ? cs.toString() : AppResources.getString(StringIds.MORE);
            m_textSize = typedArray.getDimension(FormattedTextAttrs.VerticalTextImageView_textSize,
                    AppResources.getDimensionPixels(DimenIds.extended_cd_more_button_font));
            m_scrollInset = typedArray.getDimension(FormattedTextAttrs.VerticalTextImageView_scrollInset,
                    AppResources.getDimensionPixels(DimenIds.standart_scroll_inset));
            m_textColor = typedArray.getInt(FormattedTextAttrs.VerticalTextImageView_textColor,
                    UiUtils.getThemeColorForView(this, ColorIds.secondary_text));
        } finally {
            // Recycled in finally so the typed array is released even if a lookup throws.
            typedArray.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float insetWidth = getWidth() - m_scrollInset;
        // Text drawn upward along the path lies to the left of it, so adding the text height
        // centers the glyphs: with width 60, inset 10 and text height 12, xText is 19 + 12 = 31
        // and the glyphs span 19 to 31 around the center at 25.
        float xText = ((insetWidth - m_textHeight) / 2) + m_textHeight;
        int yText = getHeight() / 2;
        float halfWidth = m_textWidth / 2;

        m_path.reset();
        // The path runs upward from yText + halfWidth to yText - halfWidth, so it is exactly as
        // long as the text and centered on the view's middle height.
        m_path.moveTo(xText, yText + halfWidth);
        m_path.lineTo(xText, yText - halfWidth);

        canvas.drawTextOnPath(m_text, m_path, 0, 0, m_paint);
    }
}
