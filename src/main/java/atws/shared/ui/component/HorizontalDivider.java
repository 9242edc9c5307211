package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import atws.shared.ResourceIds;
import atws.shared.localization.AppResources;

public class HorizontalDivider extends TextView {

    private final static float textMargin = AppResources.getDimensionPixels(ResourceIds.DimenIds.horizontal_divider_text_margin);
    private final static float textSize = AppResources.getDimensionPixels(ResourceIds.DimenIds.horizontal_divider_text_size);
    private final static float lineThickness = AppResources.getDimensionPixels(ResourceIds.DimenIds.horizontal_divider_line_thickness);
    private final static int textColor = AppResources.getColor(ResourceIds.ColorRes.horizontal_divider_text_color);
    private final static int lineColor = AppResources.getColor(ResourceIds.ColorRes.horizontal_divider_line_color);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HorizontalDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        String text = getText().toString();
        // The division is done in integers, so an odd height is rounded down.
        float middleY = getMeasuredHeight() / 2; // Find half the height of the text field
        float halfPageWidth = getMeasuredWidth() / 2.0f; // We need half the page width to center it
        // The text size is set before measuring, so the width matches the drawn text.
        paint.setTextSize(textSize);
        float halfTextWidth = paint.measureText(text) / 2; // We also need half the text width to offset the left
        paint.setColor(lineColor); // Set the line color
        paint.setStrokeWidth(lineThickness);

        // Draw the line
        float startX = 0;
        // The left line ends textMargin before the centred text.
        float stopX = halfPageWidth - halfTextWidth - textMargin;
        canvas.drawLine(startX, middleY, stopX, middleY, paint);

        // The left x value will be half the page width offset by half the width of the text
        startX = halfPageWidth + halfTextWidth + textMargin;
        // The stop will just end on the far right of the page
        stopX = getMeasuredWidth();
        canvas.drawLine(startX, middleY, stopX, middleY, paint);

        paint.setColor(textColor);
        paint.setTextSize(textSize);
        // Actually draw and position the text
        float textY = middleY - ((paint.descent() + paint.ascent()) / 2);
        float leftX = (halfPageWidth - halfTextWidth);
        canvas.drawText(text, leftX, textY, paint);
    }
}
