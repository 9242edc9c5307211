/*
 * A NewButton variant that draws an optional right-pointing chevron after the normal button
 * drawing, onto the canvas that NewButton.onDraw stores. Its text layout keeps the right
 * half-height of the content clear for the chevron, and the draw_chevron attribute is read after
 * the parent's attributes.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;

import atws.shared.ResourceIds;
import atws.shared.util.UiUtils;

/**
 * This class tends to have appearance similar to apps links.
 */
public class LinkButton extends NewButton {

    private final ChevronDrawable chevronDrawable = new ChevronDrawable();

    private boolean showChevron;

    public LinkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (showChevron) {
            drawChevron();
        }
    }

    private void drawChevron() {
        // Integer division happens before rounding: for a 48 px high button, angleSize is 9 and
        // the chevron occupies an 18 by 18 box centred 24 px from the right edge and 24 px from
        // the top.
        int angleSize = Math.round(getHeight() / 5);
        int rightArrowStart = Math.round(getWidth() - getHeight() / 2);
        int textMiddleHeight = Math.round(getHeight() / 2);

        if (isEnabled())
            chevronDrawable.setColor(getForegroundColor());
        else
            chevronDrawable.setColor(getDisabledForegroundColor());

        chevronDrawable.setDirection(ChevronDrawable.ChevronDirection.RIGHT);
        chevronDrawable.setBounds(rightArrowStart - angleSize, textMiddleHeight - angleSize,
                rightArrowStart + angleSize, textMiddleHeight + angleSize);
        // getCanvas returns the canvas stored by the current NewButton.onDraw, so this is valid
        // only during drawing.
        chevronDrawable.draw(getCanvas());
    }

    @Override
    protected void updateTextLayout(int contentWidth, int contentHeight) {
        if (getStoredTextSize() == 0) {
            // The first layout captures the paint's original size; later layouts restore it so
            // fitting always starts from that size rather than from an already shrunken one.
            setStoredTextSize(getPaint().getTextSize());
        }
        else {
            getPaint().setTextSize(getStoredTextSize());
        }
        // The chevron space is reserved whether or not showChevron is set.
        setTextWidth(contentWidth - Math.round(contentHeight / 2));

        // Text fitting is skipped in edit mode
        if (!isInEditMode()) {
            // Fits the raw text.
            UiUtils.fitTextSizeForView(this, getText(), getTextWidth(), (int) getMinTextSize(), getMaxLines());
        }
        updateDisplayText();
    }

    @Override
    protected void readAttributes(TypedArray a) {
        super.readAttributes(a);
        // Read after the parent's attributes, from the same NewButton styleable.
        showChevron = a.getBoolean(ResourceIds.Styleable.NewButton_draw_chevron, false);
    }

}
