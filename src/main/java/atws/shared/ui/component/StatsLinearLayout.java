/*
 * A linear layout that times its own draw, measure, layout and invalidate calls with a stats
 * overlay's counters. It paints the resulting counts over its children. All of this happens only
 * when stats were enabled at the moment the layout was constructed.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import atws.shared.ui.table.MeasurableLinearLayout;

public class StatsLinearLayout extends MeasurableLinearLayout {

    /**
     * create returns null while stats are disabled. statsEnabled records that result once, so
     * toggling stats later does not change this instance.
     */
    private final StatsOverlay stats = StatsOverlay.create(Color.RED);
    private final boolean statsEnabled = stats != null;

    public StatsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onDraw(Canvas canvas) {
        // Each counter is started before the superclass call and stopped after it, so it covers
        // exactly that call.
        if (statsEnabled) {
            stats.drawCounter.start();
        }
        super.onDraw(canvas);
        if (statsEnabled) {
            stats.drawCounter.stop();
        }
    }

    protected void dispatchDraw(Canvas canvas) {
        // The overlay is drawn after the children, so the text sits on top of them.
        super.dispatchDraw(canvas);
        if (statsEnabled) {
            stats.draw2(canvas, this);
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (statsEnabled) {
            stats.measureCounter.start();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (statsEnabled) {
            stats.measureCounter.stop();
        }
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (statsEnabled) {
            stats.layoutCounter.start();
        }
        super.onLayout(changed, l, t, r, b);
        if (statsEnabled) {
            stats.layoutCounter.stop();
        }
    }

    /**
     * Times only the invalidate request itself, not the redraw it schedules.
     */
    @Override
    public void invalidate() {
        if (statsEnabled) {
            stats.invalidateCounter.start();
        }
        super.invalidate();
        if (statsEnabled) {
            stats.invalidateCounter.stop();
        }
    }
}
