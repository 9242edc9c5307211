/*
 * Holds one axis's pixel geometry together with two ChartLine scalers: scaler turns an item index
 * into a pixel and zoomedScaler turns an item value into a pixel. computeVisibleRange walks scaler
 * against the min and max pixel bounds and records the first and last visible indices. resized
 * builds a new instance from new geometry and hands over both scaler objects and those indices.
 * zoomedScaler is the only mapping that changes; rescale, setZoomedScaler and fitLabels replace
 * it, so getZoomedScaler returns whichever was set last.
 */
package chart;

import app.core.AppLog;

public class AxisLayout {
    private final int labelStep;
    private final int min;
    private final int max;
    private final int width;
    private final int bottom;
    private final int top;
    private final int height;
    private final int count;
    private final boolean labelsAbove;
    private final int tickCount;
    private final int tickSpacing;
    private final int labelCount;
    private final int labelGap;
    /**
     * Maps item index to pixel; computeVisibleRange and the right-edge stop in fitLabels read it,
     * and it never changes after construction.
     */
    private final ChartLine scaler;
    /**
     * Maps item value to pixel; this is the scaler the other methods swap out.
     */
    private ChartLine zoomedScaler;
    private long timestamp;
    private ValueFormatter formatter;
    private boolean complete;
    /**
     * Inclusive index bounds set by computeVisibleRange or setVisibleRange; both read 0 until one
     * of those runs.
     */
    private int firstVisibleIndex;
    private int lastVisibleIndex;

    public int getLabelStep() {
        return labelStep;
    }

    /**
     * Stores every argument without checks; the scaler objects are kept by reference, so other
     * holders of them share the same instances.
     */
    public AxisLayout(int min, int max, int width, int bottom, int top, int height,
                      long timestamp, int count, boolean labelsAbove,
                      int labelStep, int tickCount, int tickSpacing, int labelCount, int labelGap,
                      ChartLine scaler, ChartLine zoomedScaler) {
        this.min = min;
        this.max = max;
        this.width = width;
        this.bottom = bottom;
        this.top = top;
        this.height = height;
        this.timestamp = timestamp;
        this.count = count;
        this.labelsAbove = labelsAbove;
        this.labelStep = labelStep;
        this.tickCount = tickCount;
        this.tickSpacing = tickSpacing;
        this.labelCount = labelCount;
        this.labelGap = labelGap;
        this.scaler = scaler;
        this.zoomedScaler = zoomedScaler;
    }

    public int getMin() { return min; }
    public int getMax() { return max; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getBottom() { return bottom; }
    public int getTop() { return top; }
    public long getTimestamp() { return timestamp; }
    public int getCount() { return count; }


    public int getTickCount() { return tickCount; }
    public int getTickSpacing() { return tickSpacing; }
    public int getLabelCount() { return labelCount; }
    public int getLabelGap() { return labelGap; }
    public ChartLine getScaler() { return scaler; }
    public ChartLine getZoomedScaler() {
        return zoomedScaler;
    }

    /**
     * enabled starts true, while clipped, complete and formatter start unset; resized carries none
     * of these four into its copy.
     */
    private boolean enabled = true;
    private boolean clipped;

    public boolean isEnabled() { return enabled; }
    public boolean isClipped() { return clipped; }
    public boolean isComplete() { return complete; }
    public int getFirstVisibleIndex() {
        return firstVisibleIndex;
    }
    public int getLastVisibleIndex() {
        return lastVisibleIndex;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setClipped(boolean clipped) {
        this.clipped = clipped;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setFormatter(ValueFormatter formatter) {
        this.formatter = formatter;
    }

    /**
     * The replacement covers the currently visible value range and keeps the old drag offset and
     * zoom, because ChartLine.withRange copies both.
     */
    void rescale(MinMaxValue currVisible) {
        zoomedScaler = zoomedScaler.withRange(currVisible);
    }

    public void setZoomedScaler(ChartLine zoomedScaler) {
        this.zoomedScaler = zoomedScaler;
    }

    // Rebuilds the zoomed scaler to start half a bar past the left edge once an item's value
    // lands left of it; returns true only when the renderer stopped running meanwhile.
    public boolean fitLabels(BaseBarRenderer renderer, ChartType renderType,
                               ResultPage pagination) {
        ChartDataSource data = renderer.chartData;
        // With no page token, as AppLog.isNotEmpty judges it, there is nothing to fit.
        if (!AppLog.isNotEmpty(pagination.getToken())) {
            return false;
        }
        // The page offset and limit serve as the left and right pixel bounds of the scan.
        int left = pagination.getOffset();
        int right = pagination.getLimit();
        int itemCount = data.getCount();
        for (int i = 0; i < itemCount; i++) {
            if (!renderer.isRunning()) {
                return true;
            }
            // Items are walked left to right by index, so the first one whose index pixel is past
            // the right bound ends the scan.
            if (scaler.toPixel(i) > right) {
                return false;
            }
            Tick tick = data.getItem(i);
            // Line and ZBAR charts read the per-index series value; every other type uses the
            // tick's own value.
            long value = (ChartType.LINE == renderType || ChartType.ZBAR == renderType)
                    ? data.getValueAt(i)
                    : tick.getValue();
            // Long.MAX_VALUE marks an absent value, which toPixel would turn into
            // Integer.MAX_VALUE; skipping it keeps it from triggering a refit.
            if (value == Long.MAX_VALUE) {
                continue;
            }
            // Only the first item found left of the bound causes a rebuild. The new scaler keeps
            // srcMin, srcMax and trgMax and moves trgMin to left plus half the bar spacing, so
            // left 40 with spacing 10 gives 45. It is always flipped, and as a fresh object it
            // starts with no drag offset and zoom 1.
            if (zoomedScaler.toPixel(value) < left) {
                double srcMin = zoomedScaler.getSrcMin();
                double srcMax = zoomedScaler.getSrcMax();
                long trgMax = zoomedScaler.getTrgMax();
                long trgMin = (long) (left + renderer.getBarSpacing() / 2F);
                zoomedScaler = new ChartLine(srcMin, srcMax, trgMin, trgMax, true);
                return false;
            }
        }
        return false;
    }

    /**
     * In the copy, min becomes left, max becomes left + width and bottom becomes top + height; for
     * example left 10 and width 200 give 10..210.
     */
    public AxisLayout resized(int left, int top, int width, int height) {
        AxisLayout layout = new AxisLayout(left, left + width, width, top + height, top,
                height, timestamp, count, labelsAbove, labelStep, tickCount,
                tickSpacing, labelCount, labelGap, scaler, zoomedScaler);
        layout.setVisibleRange(firstVisibleIndex, lastVisibleIndex);
        return layout;
    }

    // Finds the first and last item whose half-bar extent reaches into [min, max].
    public void computeVisibleRange(int itemCount) {
        // halfScale is half of one item's zoomed width: scale 10 at zoom 1 gives 5, so an item at
        // pixel 96 reaches 101 and counts as visible for min 100.
        int lastIndex = itemCount - 1;
        float halfScale = scaler.getEffectiveScale() / 2F;
        // If no item reaches min, the first index stays 0; with itemCount 0 the result is 0..-1.
        int firstVisible = 0;
        for (int i = 0; i < itemCount; i++) {
            float pixel = scaler.toPixelFloat(i);
            if (pixel + halfScale >= min) {
                firstVisible = i;
                break;
            }
        }
        this.firstVisibleIndex = firstVisible;
        int lastVisible = lastIndex;
        // Scans back from the end for the first item whose left half-edge is at or below max, and
        // falls back to lastIndex if none is.
        for (int i = lastIndex; i >= 0; i--) {
            float pixel = scaler.toPixelFloat(i);
            if (pixel - halfScale <= max) {
                lastVisible = i;
                break;
            }
        }
        this.lastVisibleIndex = lastVisible;
    }

    public void setVisibleRange(int firstVisibleIndex, int lastVisibleIndex) {
        this.firstVisibleIndex = firstVisibleIndex;
        this.lastVisibleIndex = lastVisibleIndex;
    }

}
