/*
 * A text view that, when given a nonzero color, draws a 2-pixel line under its first text line
 * before the normal drawing runs; a color of 0 switches the line off.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;

public class UnderlinedTextView extends AdjustableTextView {
    private int m_underlineColor = 0;

    public UnderlinedTextView(Context context) {
        super(context);
    }

    public UnderlinedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnderlinedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void underlineColor(int color) {
        m_underlineColor = color;
    }

    @Override
    public void draw(Canvas canvas) {
        // Zero means no underline, so the color value 0 itself can never be used to draw one.
        if (m_underlineColor != 0) {
            Paint underlinePaint = new Paint();
            underlinePaint.setStrokeWidth( 2 );
            underlinePaint.setColor(m_underlineColor);

            Rect bounds = new Rect();
            int baseLine = getLineBounds(0, bounds);

            float lineHeight = getLineHeight();
            // The line sits 15% of a line height below the baseline: with a baseline of 40 and a
            // line height of 20, y is 43.
            float y = baseLine + (lineHeight * 0.15f);

            Layout layout = getLayout();
            if (layout != null) {
                // Layout positions start at the text area, so the left padding is added to place
                // the line under the text.
                float xStart = layout.getLineLeft(0);
                float xEnd = layout.getLineRight(0);
                float paddingLeft = getPaddingLeft();
                canvas.drawLine(paddingLeft + xStart, y, paddingLeft + xEnd, y, underlinePaint);
            }
        }
        // The underline is drawn before super.draw, so everything the view draws itself goes on
        // top of it.
        super.draw(canvas);
    }
}
