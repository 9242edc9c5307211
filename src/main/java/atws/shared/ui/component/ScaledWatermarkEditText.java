/*
 * While empty, this edit text shrinks its text size so the hint fits the available width, and it
 * returns to the original size once text is typed. The original size is captured on the first
 * measure and reapplied at the start of every later measure. Text and focus changes request a new
 * layout so the size is worked out again.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.View;

import atws.shared.util.UiUtils;

public class ScaledWatermarkEditText extends AppCompatEditText {

    private float m_textSize;

    /**
     * Lower bound, in dip, for the shrunk hint size.
     */
    private float m_minTextSizeDip = 7.0F;

    public ScaledWatermarkEditText(Context context) {
        super(context);
    }

    public ScaledWatermarkEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaledWatermarkEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Re-measuring makes the first typed character restore the full size and makes clearing
        // the text shrink it again.
        requestLayout();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //When text is empty, scale text size so the hint fits into the available width.
        if (m_textSize == 0) {
            // The first measure captures the styled size as the baseline, and later measures reset
            // to it before scaling, so shrinking never compounds.
            m_textSize = getPaint().getTextSize();
        } else {
            getPaint().setTextSize(m_textSize);
        }
        if(getText().length() == 0) {
            int widthMeasureSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
            // Skipped in the layout editor preview; the width left for the hint is the spec size
            // minus the horizontal padding.
            if (!isInEditMode()) {
                int textWidth = widthMeasureSpecSize - getPaddingLeft() - getPaddingRight();
                UiUtils.fitTextSizeScaled(this, getHint(), textWidth, m_minTextSizeDip);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
