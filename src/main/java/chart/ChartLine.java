/*
 * Maps a source range of values or indices linearly onto a pixel range, with optional flipping, a
 * drag offset and a zoom anchored at trgMax. toPixel and toPixelFloat go forward, and toValue
 * undoes the same steps in reverse order. Long.MAX_VALUE on the source side and Integer.MAX_VALUE
 * on the pixel side stand for an absent value.
 */
package chart;

public class ChartLine {
    private final boolean flipped;
    private final double srcMin;
    private final double srcMax;
    private final long trgMin;
    private final long trgMax;
    private final double scale;
    private float dragOffset;
    private float zoom = 1f;

    public double getSrcMin() {
        return srcMin;
    }

    public double getSrcMax() {
        return srcMax;
    }

    public long getTrgMax() {
        return trgMax;
    }

    public float getZoom() {
        return zoom;
    }

    public ChartLine(double srcMin, double srcMax, long trgMin, long trgMax, boolean flipped) {
        this.flipped = flipped;
        this.srcMin = srcMin;
        this.srcMax = srcMax;
        this.trgMin = trgMin;
        this.trgMax = trgMax;
        // Pixels per source unit; mapping 0..100 onto 0..500 gives 5. Equal source bounds fall
        // back to the whole pixel span, which avoids dividing by zero.
        this.scale = srcMax == srcMin
                ? trgMax - trgMin
                : (trgMax - trgMin) / (srcMax - srcMin);
    }

    public ChartLine(double srcMin, double srcMax, long trgMin, long trgMax) {
        this(srcMin, srcMax, trgMin, trgMax, false);
    }

    public int toPixel(long value) {
        if (value == Long.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        int transformed = (int) toPixelDouble(value);
        // The flip mirrors the truncated pixel inside the target range: with the mapping above,
        // value 20 gives 100, or 400 when flipped.
        return flipped
                ? (int) (trgMax - transformed + trgMin)
                : transformed;
    }

    // Linear mapping plus drag offset, then zoom anchored at trgMax.
    private double toPixelDouble(long value) {
        double pos = ((value - srcMin) * scale + trgMin) + dragOffset;
        if (zoom != 1f) {
            // A pixel at trgMax stays where it is; with trgMax 500 and zoom 2, pixel 100 moves to
            // -300.
            pos = (pos - trgMax)*zoom + trgMax;
        }
        return pos;
    }

    public float toPixelFloat(long value) {
        if (value == Long.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        float transformed = (float) toPixelDouble(value);
        return flipped
                ? trgMax - transformed + trgMin
                : transformed;
    }

    public long toValue(float pos) {
        if (pos == Float.MAX_VALUE || pos == (float) Integer.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        float transformed = flipped ? trgMax - pos + trgMin : pos;
        if (zoom != 1f) {
            transformed = (transformed - trgMax)/zoom + trgMax;
        }
        // Rounds to the nearest source unit; flipped pixel 400 goes back through 100 to value 20.
        return Math.round((transformed - dragOffset - trgMin) / scale + srcMin);
    }

    public String toString() {
        return "Scaler[" +
                "scale=" + scale +
                ", srcMin=" + srcMin +
                ", srcMax=" + srcMax +
                ", trgMin=" + trgMin +
                ", trgMax=" + trgMax +
                ", flip=" + flipped +
                ", dragOffset=" + dragOffset +
                ']';
    }

    public ChartLine withRange(MinMaxValue range) {
        ChartLine scaler = new ChartLine(range.getMin(), range.getMax(), trgMin,
                trgMax, flipped);
        scaler.dragOffset = this.dragOffset;
        scaler.zoom = this.zoom;
        return scaler;
    }

    public void applyState(ChartMetrics state) {
        // Drag offset comes from the state's left and zoom from its top.
        this.dragOffset = state.getLeft();
        this.zoom = state.getTop();
    }

    public void dragBy(float delta) {
        this.dragOffset += delta;
    }

    public float getEffectiveScale() {
        return (float) (scale * zoom);
    }
}
