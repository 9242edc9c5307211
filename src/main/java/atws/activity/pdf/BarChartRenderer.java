/*
 * Paints bar charts on a PDF canvas painter. The renderer reads its colours and text size from
 * resources and sets that size on the inherited paint before the inherited drawing runs. Each
 * ChartSeries pairs an x and a y ChartAxis with an array of data points. layoutAxes shrinks a
 * shared plot rectangle by the space each axis reports, and drawAll passes every point to
 * drawItem. Here the axis and item hooks draw nothing and measure zero until a subclass overrides
 * them. Axes map linearly between pixels and values over [min, max] and format numbers with US
 * symbols.
 */
package atws.activity.pdf;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import atws.app.R;

import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Set;

public class BarChartRenderer extends PdfCanvasPainter {
    protected int positiveColor;
    protected int negativeColor;
    protected float textSize;

    public BarChartRenderer(boolean landscapeMode, Resources res, ChartSeries<?>... chartItems) {
        super(landscapeMode, res);
        addElements(chartItems);
    }

    @Override
    protected void initColors(boolean landscapeMode, Resources res) {
        super.initColors(landscapeMode, res);
        positiveColor = getColor(res, R.color.GREEN);
        negativeColor = getColor(res, R.color.GRAY);
        // Landscape mode uses a fixed size of 20. Otherwise the size is the dimension named by
        // getFontSizeResId, which a subclass can override to pick another resource.
        textSize = landscapeMode ? 20 : getDimension(res, getFontSizeResId());
    }

    @Override
    public void drawAll(Canvas canvas, int w, int h) {
        // The size is set here on the inherited paint, so all text measured or drawn in the
        // inherited pass uses this renderer's size.
        paint.setTextSize(textSize);
        super.drawAll(canvas, w, h);
    }

    public int getFontSizeResId() {
        return R.dimen.pdf_font_size;
    }

    public static class ChartAxis<DP> {
        protected final double min;
        protected final double max;
        protected double step;
        protected java.text.DecimalFormat format;
        private java.text.DecimalFormat labelFormat;

        public ChartAxis(double min, double max, double step, String format) {
            this.min = min;
            this.max = max;
            this.step = step;
            setPattern(format);
        }

        public void setPattern(String format) {
            // US symbols keep '.' as the decimal separator whatever the device locale. The label
            // format is a copy that allows one more fraction digit than the pattern's minimum. For
            // example, with pattern "0.00" the value 0.125 formats as "0.12" but labels as
            // "0.125".
            this.format = new java.text.DecimalFormat(format, new DecimalFormatSymbols(Locale.US));
            this.labelFormat = (java.text.DecimalFormat) this.format.clone();
            this.labelFormat.setMaximumFractionDigits(this.labelFormat.getMinimumFractionDigits() + 1);
        }

        /**
         * Maps a pixel offset in [0, width] linearly onto [min, max]. With min 0, max 100 and
         * width 200, p 50 gives 25.
         */
        public double interpolate(int p, int width) {
            return min + (double) p / (double) width * (max - min);
        }

        public int toPixel(Double value, int width) {
            if (value == null)
                return (int) min;
            // Inverse of interpolate, with the result truncated toward zero. On the same axis,
            // value 25 gives pixel 50, and values outside [min, max] give offsets outside [0,
            // width].
            return (int) (width / (max - min) * (value - min));
        }

        protected String formatValue(double value) {
            return format.format(value);
        }

        public String formatLabel(double value) {
            return labelFormat.format(value);
        }

        public int measureBottom(Rect rect, Paint paint) {
            return 0;
        }

        public int measureOverlap(Rect rect, Paint paint, DP[] items) {
            return 0;
        }

        public void drawAxis(Paint paint, Canvas canvas, DP[] items, Rect clipRect) {
        }

        public void drawAxisAt(Paint paint, Canvas canvas, DP[] items, Rect clipRect, int x) {
        }

        /**
         * True places an x axis along the bottom and a y axis along the left in layoutAxes; false
         * moves them to the top and the right.
         */
        public boolean isLeading() {
            return true;
        }
    }

    public static class ChartSeries<DP> {
        protected ChartAxis<DP> xAxis;
        protected ChartAxis<DP> yAxis;
        protected DP[] values;

        public ChartAxis<DP> getXAxis() {
            return xAxis;
        }

        public ChartAxis<DP> getYAxis() {
            return yAxis;
        }

        public DP[] getValues() {
            return values;
        }

        public ChartSeries(ChartAxis<DP> xAxis, ChartAxis<DP> yAxis, DP[] values) {
            this.xAxis = xAxis;
            this.yAxis = yAxis;
            this.values = values;
        }

        public void drawXAxis(Canvas canvas, Paint paint, Rect clipRect, int x0) {
            xAxis.drawAxisAt(paint, canvas, values, clipRect, x0);
        }

        public void drawYAxis(Canvas canvas, Paint paint, Rect clipRect) {
            yAxis.drawAxis(paint, canvas, values, clipRect);
        }

        public void drawAll(Canvas canvas, Paint paint, Rect clipRect, int w, int h) {
            Rect rect = new Rect();
            int n = values.length;
            for (int i = 0; i < n; ++i) {
                DP value = values[i];
                drawItem(canvas, paint, i, value, rect, clipRect);
            }
        }

        public static void fillRect(Canvas canvas, Paint paint, int left, int top, int right, int bottom, int color) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(left, top, right, bottom, paint);
        }

        /**
         * Fills a band 3 pixels tall centred on y rather than stroking a line, so its thickness
         * does not depend on the paint's stroke width.
         */
        public static void drawHorizontalLine(Canvas canvas, Paint paint, int left, int y, int right, int bottom, int color) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawRect(left, (float) y - 1.5f, right, (float) y + 1.5f, paint);
        }

        public void drawItem(Canvas canvas, Paint paint, int i, DP value, Rect itemRect, Rect clipRect) {
        }

        /**
         * The done set lets several series share one axis while reserving its space only once; an
         * axis already in the set leaves rect untouched. The x axis is handled first, so
         * measureOverlap sees a rectangle already reduced by the x axis.
         */
        public void layoutAxes(Rect rect, Set<ChartAxis<?>> done, Paint paint) {
            if (!done.contains(xAxis)) {
                int other = xAxis.measureBottom(rect, paint);
                if (xAxis.isLeading()) {
                    rect.bottom -= other;
                } else {
                    rect.top += other;
                }
                done.add(xAxis);
            }
            if (!done.contains(yAxis)) {
                int other = yAxis.measureOverlap(rect, paint, values);
                if (yAxis.isLeading()) {
                    rect.left += other;
                } else {
                    rect.right -= other;
                }
                done.add(yAxis);
            }
        }
   }

}
