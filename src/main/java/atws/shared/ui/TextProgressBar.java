/*
 * Draws a text label over a progress bar that is set to 50 at construction, placing it by the
 * measured text bounds.
 */
package atws.shared.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import app.color.Color2;
import atws.shared.R;
import atws.shared.localization.AppResources;
import com.connection.util.BaseUtils;

public class TextProgressBar extends ProgressBar {

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        setProgress(50);
        m_text = "Please m_wait while connecting";
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        m_paint.setAntiAlias(true);
        m_paint.setColor(m_textColor);
        m_paint.setTextSize(m_textSize);
        final Typeface font = Typeface.create((String)null, m_typefaceStyle);
        m_paint.setTypeface(font);

        // draw text to the Canvas center
        m_paint.getTextBounds(m_text, 0, m_text.length(), m_bounds);

        int x = AppResources.getDimensionPixels(AppResources.DimenIds.text_progress_left_padding);
        if (m_centered) {
                // Centres the text box horizontally: width 400 with bounds centerX 60 gives x 140.
                x = (getWidth() / 2) - m_bounds.centerX();
        }
        // Bounds are relative to the baseline, so centerY is usually negative; bounds from -20 to
        // 4 give centerY -8, and height 40 puts the baseline at 28.
        final int y = (getHeight() / 2) - m_bounds.centerY();
        canvas.drawText(m_text, x, y, m_paint);
    }

    private String m_text = "";
    private float m_textSize = AppResources.getDimensionPixels(AppResources.DimenIds.text_progress_font_size);
    private int m_textColor = Color2.WHITE;
    private int m_typefaceStyle = Typeface.NORMAL;
    private boolean m_centered = true;
    private final Paint m_paint = new Paint();
    private final Rect m_bounds = new Rect();

    public synchronized void setText(final String text) {
        // Null or empty input becomes an empty string; postInvalidate allows the call off the UI
        // thread, and the lock shared with onDraw keeps m_text steady during a draw.
        m_text = BaseUtils.isEmpty((CharSequence) text) ? "" : text;
        postInvalidate();
    }
}
