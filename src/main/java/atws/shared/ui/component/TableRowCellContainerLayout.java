/*
 * Caches this linear layout's measured size for each pair of measure specs, so repeated measure
 * passes with the same specs reuse the result instead of measuring the children again. Adding or
 * removing a child clears the cache, and so does invalidateMeasureCache for callers whose children
 * change size in other ways. When PerfStatsLogger.enabled is set, static counters shared by all
 * instances record measure timings, cache hits and whether the measured size changed.
 * resetMeasureStats sets them back to zero.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.ui.table.MeasurableLinearLayout;
import com.connection.util.Counter;

import java.util.HashMap;
import java.util.Map;

/**
 * Get rid of EXACTLY equal successive layouts requests.
 */
public class TableRowCellContainerLayout extends MeasurableLinearLayout implements MeasureCacheInvalidator {

    /**
     * Caching runs only when measureCacheEnabled is true and measureCacheDisabled is false; both
     * flags are shared by all instances.
     */
    public static boolean measureCacheEnabled = true;
    public static boolean measureCacheDisabled = false;

    /**
     * Timers for the whole onMeasure and for only the uncached base measure.
     */
    public static Counter measureStats = new Counter();
    public static Counter baseMeasureStats = new Counter();
    /**
     * Counters that are updated only on the caching path while stats are enabled.
     */
    public static int sameSizeMeasures;
    public static int changedSizeMeasures;
    public static int cacheHits;

    /**
     * -1 until the first counted measure, so that measure always counts as a changed size.
     */
    private int lastMeasuredWidth = -1;
    private int lastMeasuredHeight = -1;
    private Map<String, Point> measureCache = new HashMap<>();

    public TableRowCellContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (PerfStatsLogger.enabled) {
            measureStats.start();
        }

        if (!measureCacheEnabled || measureCacheDisabled) {
            measureUncached(widthMeasureSpec, heightMeasureSpec);
        } else {
            String measureCacheKey = measureCacheKey(widthMeasureSpec, heightMeasureSpec);
            // Without a cache map, the layout measures directly.
            if (measureCache == null) {
                measureUncached(widthMeasureSpec, heightMeasureSpec);
            } else {
                Point cached = measureCache.get(measureCacheKey);
                // On a miss the layout measures normally and stores the result. For example, specs
                // 720 and 0 form the key "720_0", and a later measure with the same two values
                // sets the stored size.
                if (cached == null) {
                    measureUncached(widthMeasureSpec, heightMeasureSpec);
                    cached = new Point(getMeasuredWidth(), getMeasuredHeight());
                    measureCache.put(measureCacheKey, cached);
                } else {
                    // On a hit the children are not measured on this pass; only this layout's size
                    // is set.
                    setMeasuredDimension(cached.x, cached.y);
                    if (PerfStatsLogger.enabled) {
                        cacheHits++;
                    }
                }
            }
            if (PerfStatsLogger.enabled) {
                int newWidth = getMeasuredWidth();
                int newHeight = getMeasuredHeight();
                // Compares against this instance's previous counted measure.
                if (newWidth == lastMeasuredWidth && newHeight == lastMeasuredHeight) {
                    sameSizeMeasures++;
                } else {
                    changedSizeMeasures++;
                    lastMeasuredWidth = newWidth;
                    lastMeasuredHeight = newHeight;
                }
            }
        }
        if (PerfStatsLogger.enabled) {
            measureStats.stop();
        }
    }

    protected void measureUncached(int widthMeasureSpec, int heightMeasureSpec) {
        if (PerfStatsLogger.enabled) {
            baseMeasureStats.start();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (PerfStatsLogger.enabled) {
            baseMeasureStats.stop();
        }
    }

    /**
     * Joins the raw spec integers, such as "720_0"; the mode bits are part of each value, so the
     * same size under another mode gives a different key.
     */
    private static String measureCacheKey(int widthMeasureSpec, int heightMeasureSpec) {
        return widthMeasureSpec + "_" + heightMeasureSpec;
    }


    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Any change to the set of children invalidates all cached sizes.
        super.addView(child, index, params);
        measureCache.clear();
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params) {
        measureCache.clear();
        return super.addViewInLayout(child, index, params);
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        measureCache.clear();
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    @Override
    public void removeView(View view) {
        measureCache.clear();
        super.removeView(view);
    }

    @Override
    public void removeViewInLayout(View view) {
        measureCache.clear();
        super.removeViewInLayout(view);
    }

    @Override
    public void removeViewsInLayout(int start, int count) {
        measureCache.clear();
        super.removeViewsInLayout(start, count);
    }

    @Override
    public void removeViews(int start, int count) {
        measureCache.clear();
        super.removeViews(start, count);
    }

    @Override
    public void removeViewAt(int index) {
        measureCache.clear();
        super.removeViewAt(index);
    }

    @Override
    public void removeAllViewsInLayout() {
        measureCache.clear();
        super.removeAllViewsInLayout();
    }

    @Override
    public void invalidateMeasureCache() {
        measureCache.clear();
    }

    /**
     * Clears the static counters, which are shared by every instance.
     */
    public static void resetMeasureStats() {
        measureStats.reset();
        baseMeasureStats.reset();
        sameSizeMeasures = 0;
        changedSizeMeasures = 0;
        cacheHits = 0;
    }
}
