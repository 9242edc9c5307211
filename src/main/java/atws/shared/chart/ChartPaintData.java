/*
 * Holds what is needed to paint one chart item: an optional bitmap, a ChartPainter, an error text
 * and a partial flag. Touch, selection and completion queries are forwarded to the painter. In the
 * base class, paint only reports whether the painter still has a redraw pending, and merge, drawTo
 * and onDetached do nothing. FullChartPaintData keeps a dirty flag, which is set on construction,
 * merge, touch, new chart metrics, resetReady and detach. Its drawTo renders through paint into a
 * bitmap sized to the chart, hands that bitmap to the ChartView and clears the flag; getBitmap
 * returns null while the flag is set.
 */
package atws.shared.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.view.MotionEvent;

import chart.ChartMetrics;
import chart.ChartType;
import chart.SeriesStyle;

/**
 * Data used to paint an item of the chart.
 */
public class ChartPaintData {

    /**
     * Metrics passed to SeriesStyle.setStyle by applyTo. The field stays null until setChartInfo
     * is called, and applyTo passes it on even when null.
     */
    private ChartMetrics m_chartInfo;
    /**
     * Null for instances built from the error-text constructors. getTouchText, onTouch,
     * setSelected, isScrolling and isCompleted call it directly, so they need an instance that was
     * built with a painter.
     */
    final ChartPainter m_p;
    protected Bitmap m_bitmap;
    private boolean m_partial;
    private final String m_errorText;

    public ChartPainter getPainter() {
        return m_p;
    }

    public String getErrorText() {
        return m_errorText;
    }

    public boolean isPartial() {
        return m_partial;
    }

    public void setChartInfo(ChartMetrics chartInfo) {
        m_chartInfo = chartInfo;
    }

    public ChartPaintData(String errorText) {
        this(errorText, false);
    }


    /**
     * Chains to the three-argument constructor with a null bitmap and a null painter, then stores
     * the partial flag, which only isPartial reads.
     */
    public ChartPaintData(String errorText, boolean partial) {
        this(null, null, errorText);
        m_partial = partial;
    }

    public ChartPaintData(Bitmap bmp, ChartPainter p, String errStr) {
        m_bitmap = bmp;
        m_p = p;
        m_errorText = errStr;
    }

    public Bitmap getBitmap() {
        return m_bitmap;
    }

    /**
     * invalidatePainters disables drawing in each existing renderer and raises the painter's
     * redrawPending flag, so a later paint call reports that more painting is needed.
     */
    void detachPainter() {
        if (m_p != null) {
            m_p.invalidatePainters();
        }
    }

    /**
     * @return true when more painting needed to complete the chart
     */
    public boolean paint(Canvas canvas, int chartWidth, int chartHeight, ChartStyle chartStyle, float textHeight) {
        // Returns true only when a painter exists and its redrawPending flag is set, for example
        // after detachPainter.
        return m_p != null && m_p.isRedrawPending();
    }

    public boolean hasBitmap() {
        return m_bitmap != null;
    }

    public String describe() {
        return "ChartPaintData[" +
                "bitmap=" + m_bitmap +
                "; errorText=" + m_errorText +
                "]";
    }

    public String getTouchText(MotionEvent event, PointF pointerLocation) {
        return m_p.getTouchText(event, pointerLocation);
    }

    boolean onTouch(MotionEvent event, PointF pointerLocation) {
        return m_p.onTouch(event, pointerLocation);
    }

    boolean setSelected(boolean selected) {
        return m_p.setVisibleAll(selected);
    }

    boolean isScrolling() {
        // Goes through ChartPainter.isTouchable, which returns the main renderer's isOverflowing
        // result.
        return m_p.isTouchable();
    }

    void applyTo(SeriesStyle seriesStyle) {
        seriesStyle.setStyle(m_chartInfo);
    }

    boolean isCompleted() {
        return m_p.isComplete();
    }

    public void drawTo(ChartView chartView, int chartWidth, int chartHeight, ChartStyle chartStyle, float textHeight) {
    }

    public void resetReady() {
        if (m_p != null) {
            m_p.markIncomplete();
        }
    }

    public boolean merge(ChartPaintData paintData) {
        return false;
    }

    public boolean isSuperseded() {
        return false;
    }

    public void onDetached() {
    }

    /**
     * Full-size chart that caches its rendering in a bitmap and repaints only after something
     * marks it dirty.
     */
    public static class FullChartPaintData extends ChartPaintData {
        private boolean m_reversed;
        private boolean m_locked;
        private boolean m_superseded;
        private boolean m_dirty;
        private final ChartView.ChartMode m_renderer;

        @Override
        public boolean isSuperseded() {
            return m_superseded;
        }

        public FullChartPaintData(ChartPainter p, boolean superseded, boolean locked, boolean reversed, ChartView.ChartMode renderer) {
            super(null, p, null);
            m_superseded = superseded;
            m_reversed = reversed;
            m_locked = locked;
            // Starts dirty so that the first drawTo call renders.
            m_dirty = true;
            m_renderer = renderer;
        }

        @Override
        public boolean paint(Canvas canvas, int chartWidth, int chartHeight, ChartStyle chartStyle, float textHeight) {
            // Paints only while dirty. The style spans the whole chart from origin 0,0 and takes
            // the reversed flag and the painter's chart type. The renderer, the metrics from
            // setChartInfo and the lock are then applied. m_superseded is passed as paintChart's
            // withSecondChart argument, so the tail pane is painted only for superseded data.
            if (m_dirty) {
                ChartType chartType = m_p.getChartType();
                SeriesStyle seriesStyle = new SeriesStyle(0, 0, chartWidth, chartHeight, m_reversed, chartType);
                seriesStyle.setRenderer(m_renderer);
                applyTo(seriesStyle);
                seriesStyle.setLocked(m_locked);
                m_p.paintChart(canvas, seriesStyle, textHeight, chartStyle, m_superseded);
                return m_p.isRedrawPending();
            }
            return false;

        }

        @Override
        public boolean merge(ChartPaintData paintData) {
            // Marks this item dirty and adopts the other item's bitmap only when it is non-null
            // and not recycled; otherwise the current bitmap is kept. The result is true for every
            // argument.
            m_dirty = true;
            if (paintData.m_bitmap != null) {
                if (!paintData.m_bitmap.isRecycled()) {
                    m_bitmap = paintData.m_bitmap;
                }
            }
            return true; // for full chart always return true;

        }

        @Override
        public Bitmap getBitmap() {
            // Returns null while dirty, so callers never get a bitmap that predates the latest
            // change.
            return m_dirty ? null : m_bitmap;
        }

        @Override
        public void drawTo(ChartView chartView, int chartWidth, int chartHeight, ChartStyle chartStyle, float textHeight) {
            if (m_dirty) {
                Canvas canvas;
                // The bitmap is reused only when it exists, is not recycled and matches the
                // requested width and height exactly; a 400x300 bitmap asked for 400x301 is
                // replaced.
                if (m_bitmap == null ||
                        m_bitmap.isRecycled() ||
                        m_bitmap.getWidth() != chartWidth ||
                        m_bitmap.getHeight() != chartHeight) {

                    // Uses ARGB_8888 when fill is enabled or on the JELLY_BEAN API level;
                    // otherwise it uses RGB_565, which has no alpha channel.
                    Bitmap.Config bitmapConfig = (chartStyle.isFillEnabled() || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) ?
                            Bitmap.Config.ARGB_8888 :
                            Bitmap.Config.RGB_565;
                    m_bitmap = Bitmap.createBitmap(chartWidth, chartHeight, bitmapConfig);
                    canvas = new Canvas(m_bitmap);
                } else {
                    Paint paint = new Paint();
                    paint.setColor(chartStyle.isFillEnabled() ? 0 : chartStyle.getBackground());
                    paint.setStyle(Paint.Style.FILL);
                    // With the CLEAR transfer mode the colour is ignored and every pixel of the
                    // reused bitmap is wiped, so nothing from the previous frame shows through the
                    // new painting.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    canvas = new Canvas(m_bitmap);
                    canvas.drawRect(0, 0, m_bitmap.getWidth(), m_bitmap.getHeight(), paint);
                }

                // The redraw-pending result is not used here; m_dirty is cleared regardless.
                paint(canvas, chartWidth, chartHeight, chartStyle, textHeight);
                chartView.setImageBitmap(m_bitmap);
                m_dirty = false;
            }
        }

        @Override
        boolean onTouch(MotionEvent event, PointF pointerLocation) {
            boolean result = super.onTouch(event, pointerLocation);
            // A touch can change what the overlay shows, so the next drawTo repaints.
            m_dirty = true;
            return result;
        }

        @Override
        public void setChartInfo(ChartMetrics chartInfo) {
            super.setChartInfo(chartInfo);
            m_dirty = true;
        }

        @Override
        public void resetReady() {
            super.resetReady();
            m_dirty = true;
        }

        @Override
        public void onDetached() {
            super.onDetached();
            m_dirty = true;
        }

        @Override
        public boolean hasBitmap() {
            // Returns true even before the first drawTo has created a bitmap.
            return true;
        }

        @Override
        public String describe() {
            return "ChartPaintData.Full[]";
        }
    }

}
