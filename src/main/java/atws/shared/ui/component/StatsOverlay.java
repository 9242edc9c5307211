/*
 * Collects draw, measure, layout and invalidate counters for one view and draws them as a line of
 * text. A static flag gates creation: create returns null while it is off. Each instance registers
 * a reset listener in a static list. resetAllStats runs every registered listener. toggleStats
 * flips the flag and empties the list, so overlays created before a toggle are no longer reset by
 * resetAllStats.
 */
package atws.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.core.AppLog;
import atws.shared.util.UiUtils;
import com.connection.util.Counter;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects and draws view update counters (draw, measure, layout, invalidate)
 */
public class StatsOverlay {

    public static boolean enabled = false;
    /**
     * Holds one reset callback per overlay created since the last toggle. Each callback refers to
     * its overlay, which keeps those overlays reachable from this static list.
     */
    private static List<Runnable> listeners = new ArrayList<Runnable>();

    public Counter drawCounter = new Counter();
    public Counter measureCounter = new Counter();
    public Counter layoutCounter = new Counter();
    public Counter invalidateCounter = new Counter();
    public Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static StatsOverlay create(int color) {
        return enabled ? new StatsOverlay(color) : null;
    }

    public StatsOverlay(int color) {
        textPaint.setColor(color);
        // A base size of 7 is multiplied by the UI scale factor, so the text keeps a similar
        // physical size across screen densities.
        textPaint.setTextSize(7 * UiUtils.getScaleFactor());
        listeners.add(new Runnable() {
            @Override
            public void run() {
                reset();
            }
        });
    }

    public void reset() {
        drawCounter.reset();
        measureCounter.reset();
        layoutCounter.reset();
        invalidateCounter.reset();
    }

    public void draw2(Canvas aCanvas, View aView) {
        drawStats(aCanvas, aView, true);
    }

    public void drawStats(Canvas aCanvas, View aView, boolean bottom) {
        int left = aView.getScrollX() + 1;
        // Adding the scroll offsets keeps the text inside the visible area. With bottom set, the
        // baseline is 5 px above the bottom edge; otherwise it is 10 scaled units below the top.
        int top = bottom ? aView.getScrollY() + aView.getHeight() - 5 : aView.getScrollY() + (int) (10 * UiUtils.getScaleFactor());
        aCanvas.drawText(describe(), left, top, textPaint);
    }

    public String describe() {
        // For example, this produces "d:3 m:2 l:1 i:4".
        return "d:" + drawCounter.count + describeMeasure() + " l:" + layoutCounter.count + " i:" + invalidateCounter.count;
    }

    /**
     * Kept separate so subclasses can extend only the measure part of the text.
     */
    protected String describeMeasure() {
        return " m:" + measureCounter.count;
    }

    public static void resetAllStats() {
        for (Runnable listener : listeners) {
            listener.run();
        }
        // The logged count is the number of overlays registered since the last toggle.
        AppLog.logAlert("UiStatDataNano.reset done for " + listeners.size() + " listeners");
    }

    public static void toggleStats() {
        enabled = !enabled;
        listeners.clear();
    }
}
