/*
 * Adds optional profiling to the table-row cell container. When StatsOverlay.create yields an
 * overlay, draw, measure, layout and invalidate are each wrapped in start and stop calls on their
 * own counter, and the overlay is painted after the children.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

public class UiStatTableRowCellContainerLayout extends TableRowCellContainerLayout {

    /**
     * May be null; tracerEnabled caches that check, so each hook tests a final boolean.
     */
    private final StatsOverlay tracer = StatsOverlay.create(Color.RED);

    private final boolean tracerEnabled;

    public UiStatTableRowCellContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        tracerEnabled = tracer != null;
    }

    @Override
    public void draw(Canvas c) {
        if (tracerEnabled) tracer.drawCounter.start();
        super.draw(c);
        if (tracerEnabled) tracer.drawCounter.stop();
    }

    @Override
    protected void dispatchDraw(Canvas c) {
        super.dispatchDraw(c);
        // Painted after super.dispatchDraw, so the overlay lies above the child cells.
        if (tracerEnabled) tracer.draw2(c, this);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (tracerEnabled) tracer.measureCounter.start();
        super.onMeasure(widthSpec, heightSpec);
        if (tracerEnabled) tracer.measureCounter.stop();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (tracerEnabled) tracer.layoutCounter.start();
        super.onLayout(changed, l, t, r, b);
        if (tracerEnabled) tracer.layoutCounter.stop();
    }

    @Override
    public void invalidate() {
        if (tracerEnabled) tracer.invalidateCounter.start();
        super.invalidate();
        if (tracerEnabled) tracer.invalidateCounter.stop();
    }
}
