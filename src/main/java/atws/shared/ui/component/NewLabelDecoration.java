/*
 * Fills a right-pointing triangle spanning the whole view, from the top-left corner to the middle
 * of the right edge to the bottom-left corner, in a theme color resolved once in the constructor.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import atws.shared.ResourceIds;
import atws.shared.util.UiUtils;

public class NewLabelDecoration extends View {

    private final int yellowColor;

    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NewLabelDecoration(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Resolved once, so a theme change after construction is not picked up.
        yellowColor = UiUtils.resolveThemeColor(getContext(), ResourceIds.ColorIds.simulated_yellow);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int h = getHeight();
        final int w = getWidth();

        // The reused path is cleared each draw; a 20 by 30 view gives the points (0,0), (20,15)
        // and (0,30).
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(w, h / 2);
        path.lineTo(0, h);
        path.close();

        paint.setColor(yellowColor);
        paint.setStyle(Paint.Style.FILL);

        canvas.drawPath(path, paint);
    }
}
