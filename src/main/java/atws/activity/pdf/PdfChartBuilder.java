/*
 * Turns a ChartData series of strike and performance strings into a polyline of Segments and
 * paints it into an ARGB_8888 bitmap through BarChartRenderer subclasses. ChartView2 clears the
 * canvas and adds the title. PerfAxis labels the horizontal axis and StrikeAxis the vertical one.
 * ChartPlot draws each segment green or red by the sign of its values. findZeroCrossing finds the
 * first change of direction, which both StrikeAxis and ChartPlot mark. renderLabel and
 * drawWrappedText draw centred white text and split it at a space when it is wider than the
 * bitmap.
 */
package atws.activity.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import app.core.AppLog;

import atws.app.R;
import atws.shared.localization.AppResources;

import pdf.ChartData;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Renders PDF performance charts into bitmaps.
 */
public class PdfChartBuilder {
    /**
     * GREEN and RED colour segment parts above and below zero. DARK_GRAY draws the zero baseline,
     * the crossing markers and the turning-point line, and LIGHT_GRAY draws the title.
     */
    public static final int GREEN = PdfChartView.rgb(0x0, 0xD8, 0x7);
    public static final int DARK_GRAY = PdfChartView.rgb(64, 64, 64);
    public static final int RED = PdfChartView.rgb(252, 0, 51);
    public static final int LIGHT_GRAY = PdfChartView.rgb(155, 155, 155);
    public static final int ORANGE = PdfChartView.rgb(255, 127, 39);

    /**
     * Read once when the class loads. It sizes the title, the axis labels and the renderLabel
     * text, and drawWrappedText offsets its two lines by half of it.
     */
    private static int fontSize = AppResources.getDimensionPixels(R.dimen.pdf_perf_chart_font_size);

    /**
     * Parses each point with a US locale, so "1,234.5" reads as 1234.5 whatever the device locale.
     * Points with an empty strike or performance are skipped, and a point that fails to parse is
     * logged and dropped. Consecutive kept points become segments, so n points give n - 1
     * segments, and the extremes seen feed the two axes.
     */
    public static Bitmap renderChart(int width, int height, ChartData chart) {
        String title = chart.getMeta().getTitle();
        List<ChartData.ChartPoint> points = chart.getPoints();
        List<Double> x = new ArrayList<Double>(points.size());
        List<Double> y = new ArrayList<Double>(points.size());
        Double minX = Double.MAX_VALUE;
        Double maxX = Double.MIN_VALUE;
        Double minY = Double.MAX_VALUE;
        Double maxY = -4.4942328371557893E307;

        NumberFormat format = NumberFormat.getInstance(Locale.US);

        for (int i = 0; i < points.size(); i++) {
            ChartData.ChartPoint point = points.get(i);
            String pointX = point.getStrike();
            String pointY = point.getPerf();

            if ( !AppLog.isNotEmpty( pointX ) || !AppLog.isNotEmpty( pointY ) ) {
                continue;
            }

            try {
                double xValue = format.parse(pointX).doubleValue();
                // both values are parsed before adding so the lists keep the same length
                double yValue = format.parse(pointY).doubleValue();
                x.add(xValue);
                minX = Math.min(minX, xValue);
                maxX = Math.max(maxX, xValue);

                y.add(yValue);
                minY = Math.min(minY, yValue);
                maxY = Math.max(maxY, yValue);
            } catch (ParseException e) {
                AppLog.logAlert("unable parse strike='" + pointX + "' or perf='" + pointY + "'");
            }
        }

        // Segment i joins point i to point i + 1. For example, points (100, -2), (105, 1) and
        // (110, 3) give two segments.
        int segCount = x.size() - 1;
        Segment[] segments = new Segment[segCount];
        int i = 0;
        while (i < segCount) {
            segments[i] = new Segment(x.get(i), y.get(i), x.get(i + 1), y.get(i + 1));
            i++;
        }

        PerfAxis xAxis = new PerfAxis(minX, maxX);
        StrikeAxis yAxis = new StrikeAxis(minY, maxY);
        ChartPlot plot = new ChartPlot(xAxis, yAxis, segments);
        final BarChartRenderer view = new ChartView2(title, plot);
        // The new bitmap starts fully transparent, and the view draws onto it at exactly the
        // requested size.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap), width, height);
        return bitmap;
    }

    /**
     * Draws white anti-aliased text centred horizontally. The baseline starts at (height -
     * fontSize) / 2, so height 100 and font 20 give 40, before wrapping shifts the lines up and
     * down.
     */
    public static Bitmap renderLabel(int width, int height, String text) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint zLabelPaint = new Paint();
        zLabelPaint.setAntiAlias(true);
        zLabelPaint.setColor(PdfChartView.COLOR_WHITE);
        zLabelPaint.setStyle(Paint.Style.FILL);
        zLabelPaint.setTextSize(fontSize);
        int y = (height - fontSize) / 2;
        drawWrappedText(width, text, canvas, zLabelPaint, y);
        return bitmap;
    }

    /**
     * Keeps the base chart rendering but clears the background to transparent, draws the plot
     * bounds rectangle in black, and writes the title over the top-left corner after everything
     * else.
     */
    private static class ChartView2 extends BarChartRenderer {
        private final Paint bgPaint = new Paint();
        private final String title;

        protected ChartView2(String title, BarChartRenderer.ChartSeries<?>... series) {
            super(false, null, series);
            bgPaint.setAntiAlias(true);
            bgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            bgPaint.setColor(0x80FF6464);
            bgPaint.setStyle(Paint.Style.FILL);
            this.title = title;
        }

        // clear everything to transparent
        @Override
        protected void drawExtras(Canvas canvas, int width, int height) {
            canvas.drawRect(0, 0, width, height, bgPaint);
        }

        @Override
        protected void drawForeground(Canvas canvas) {
            // Uses the shared paint, so the paint's style at this point decides whether the bounds
            // rectangle is filled or outlined.
            paint.setColor(PdfChartView.COLOR_BLACK);
            canvas.drawRect(bounds, paint);
        }

        @Override
        public void drawAll(Canvas canvas, int width, int height) {
            // The title is drawn after the base pass so it sits on top of the plot. Its baseline
            // is one text height below bounds.top, and it is indented by 30% of the font size,
            // e.g. 6 px for a 20 px font.
            super.drawAll(canvas, width, height);
            if (AppLog.isNotEmpty(title)) {
                paint.setTextSize(fontSize);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(LIGHT_GRAY);
                int top = bounds.top;
                float x = bounds.left;
                int y = top + (int) paint.getTextSize();
                float margin = (fontSize * 0.3f);
                x += margin;
                canvas.drawText(title, x, y, paint);
            }
        }

        @Override
        protected void drawElement(Canvas canvas, BarChartRenderer.ChartSeries<?> values, Set<BarChartRenderer.ChartAxis<?>> axis, int width, int height) {
            // Resets the shared paint's text size to the renderer's textSize before each element,
            // because title drawing and StrikeAxis.measureOverlap set it to fontSize.
            paint.setTextSize(textSize);
            super.drawElement(canvas, values, axis, width, height);
        }

        @Override
        public int getFontSizeResId() {
            return R.dimen.pdf_perf_chart_font_size;
        }
    }

    /**
     * Horizontal axis over the segment x values. It labels sign changes, the outer ends and
     * segment starts, and a label that overlaps one already placed is dropped.
     */
    private static class PerfAxis extends BarChartRenderer.ChartAxis<Segment> {
        private DecimalFormat formatter;

        protected PerfAxis(double min, double max) {
            super(min, max, 5.0, "0");
        }

        @Override
        public void setPattern(String pattern) {
            super.setPattern(pattern);
            // Labels use a copy of the base format that allows two more fraction digits than its
            // minimum. With a minimum of 0, a value like 104.5 prints as 104.5 instead of being
            // rounded to a whole number.
            formatter = (DecimalFormat) format.clone();
            formatter.setMaximumFractionDigits(formatter.getMinimumFractionDigits() + 2);
        }

        @Override
        public int measureBottom(Rect bounds, Paint paint) {
            // Reserves room under the plot for one label line plus the 4 px tick, e.g. 26 px for a
            // 20 px font.
            return (int) (fontSize * 1.1f + 4);
        }

        @Override
        public void drawAxisAt(Paint paint, Canvas canvas, Segment[] values,
                             Rect groupRect, int width) {

            // The label baseline sits 4 px below the plot, clearing the tick marks, plus one text
            // height.
            float y = groupRect.bottom + 4 + paint.getTextSize();
            int count = values.length;
            ArrayList<RectF> labeledRect = new ArrayList<RectF>();

            // Order sets priority, since drawLabel drops any label that overlaps one already
            // placed: sign-change points come first, then the two outer ends, then every segment
            // start.
            for (int i = 0; i < count; i++) {
                Segment segment = values[i];
                double yStart = segment.yStart;
                double yEnd = segment.yEnd;
                // Only strict sign changes count here; a segment whose end lies exactly on zero
                // gets no label from this loop.
                if ((yStart > 0 && yEnd < 0) || (yStart < 0 && yEnd > 0)) {
                    double xMid = midpointValue(segment);
                    drawLabel(paint, canvas, y, labeledRect, groupRect, width, xMid, false);
                }
            }
            if (count > 1) {
                Segment firstSegment = values[0];
                Segment lastSegment = values[count - 1];
                double xStart = firstSegment.xStart;
                double xEnd = lastSegment.xEnd;
                // When x falls across the segments, the outer ends are swapped so the lower one
                // is labelled first.
                if (xStart > xEnd) {
                    xStart = lastSegment.xEnd;
                    xEnd = firstSegment.xStart;
                }
                drawLabel(paint, canvas, y, labeledRect, groupRect, width, xStart, true);
                drawLabel(paint, canvas, y, labeledRect, groupRect, width, xEnd, true);
            }
            for (int i = 0; i < count; i++) {
                double value = values[i].xStart;
                drawLabel(paint, canvas, y, labeledRect, groupRect, width, value, false);
            }
        }

        /**
         * Maps value to a pixel across the group width and centres the label on it. With
         * requireBoundsCheck, the label is pushed inside a margin of a quarter text size at both
         * edges. For example, text size 20 and a 40 px label at x = 10 give a start of -10, which
         * is clamped to 5. Without the check, a label starting at or left of 0, or ending at or
         * past width, is not drawn. A drawn label records its box, widened by a third of text size
         * on each side, and gets a 4 px tick.
         */
        public void drawLabel(Paint paint, Canvas canvas, float yPos, List<RectF> labeledRect,
                              Rect groupRect, int width, double value, boolean requireBoundsCheck) {

            double xMax = groupRect.width();
            int left = groupRect.left;
            int top = groupRect.bottom;
            int x = left + toPixel(value, (int) Math.round(xMax));
            String label = formatter.format(value);
            float textWidth = paint.measureText(label);
            float startX = x - textWidth / 2;
            float minX = paint.getTextSize() / 4f;
            if (startX < minX && requireBoundsCheck) {
                startX = minX;
            }
            if (startX > 0) {
                float endX = startX + textWidth;
                float maxX = width - minX;
                if (endX > maxX && requireBoundsCheck) {
                    float diff = endX - maxX;
                    startX -= diff;
                    endX -= diff;
                }
                if (endX < width) {
                    // default margin to avoid adjacent labels intersection
                    float margin = paint.getTextSize() / 3f;
                    RectF rect = new RectF(startX - margin, top, endX + margin, yPos);
                    boolean overlap = false;
                    for (RectF labeled : labeledRect) {
                        if (RectF.intersects(labeled, rect)) {
                            overlap = true;
                            break;
                        }
                    }
                    if (!overlap) {
                        labeledRect.add(rect);
                        paint.setColor(PdfChartView.COLOR_WHITE);
                        canvas.drawText(label, startX, yPos, paint);
                        x = Math.round(x);
                        canvas.drawLine(x, top, x, top + 4, paint);
                    }
                }
            }
        }

        /**
         * Linear interpolation of the x where the segment crosses y = 0. For x 100 to 110 and y 2
         * to -3 it returns 100 + 10 * 2 / 5 = 104.
         */
        public static double midpointValue(Segment segment) {
            double xStart = segment.xStart;
            double xEnd = segment.xEnd;
            double yStart = segment.yStart;
            double yEnd = segment.yEnd;
            double yStartAbs = Math.abs(yStart);
            double yEndAbs = Math.abs(yEnd);
            return xStart + (xEnd - xStart) * (yStartAbs / (yStartAbs + yEndAbs));
        }
    }

    /**
     * Vertical axis over segment y values. Its labels sit to the right of the plot and are drawn
     * only at the few levels from buildLevels.
     */
    private static class StrikeAxis extends BarChartRenderer.ChartAxis<Segment> {
        private List<Double> levels;
        private int padding;
        /**
         * Fraction of the widest label's width left as a gap between the plot's right edge and the
         * labels.
         */
        private static float GAP_RATIO = 0.25f;
        private int labelGap;

        public StrikeAxis(double min, double max) {
            super(min, max, 1.0, "0");
        }

        @Override
        public int measureOverlap(Rect group, Paint paint, Segment[] values) {
            // Levels are rebuilt here, so drawAxis depends on measureOverlap having run first.
            levels = buildLevels(values);
            // Measures labels at fontSize and sets padding to half that text size, which toPixel
            // and interpolate keep clear at each end of the axis. For example, a widest label of
            // 40 px gives a gap of 10, so 50 px is reserved.
            paint.setTextSize(fontSize);
            padding = (int) paint.getTextSize() / 2;
            int maxWidth = 0;
            for (Double y : levels) {
                maxWidth = Math.max(maxWidth, (int) paint.measureText(formatValue(y)));
            }
            labelGap = (int) (maxWidth * GAP_RATIO);
            return maxWidth + labelGap;
        }

        /**
         * Builds the levels in priority order for drawAxis: the turning-point value, then zero,
         * then min and max when not already in the list. For y values -2, 1, 5, 3 this gives 5,
         * 0.0 and -2; max 5 is skipped because it is already present.
         */
        public List<Double> buildLevels(Segment[] values) {
            List<Double> levels = new ArrayList<Double>();
            Segment breakPoint = findZeroCrossing(values);
            if (breakPoint != null) {
                levels.add(breakPoint.yEnd);
            }
            levels.add(0.0);
            if (!levels.contains(min)) {
                levels.add(min);
            }
            if (!levels.contains(max)) {
                levels.add(max);
            }
            return levels;
        }

        @Override
        public int toPixel(Double value, int width) {
            // Insets both ends by padding, so height 200 with padding 10 maps values into the 180
            // px between 10 and 190.
            int padding = this.padding;
            return padding + super.toPixel(value, width - padding * 2);
        }

        /**
         * Inverse of toPixel, using the same inset at both ends.
         */
        @Override
        public double interpolate(int pixel, int width) {
            int padding = this.padding;
            return super.interpolate(pixel - padding, width - padding * 2);
        }

        @Override
        public void drawAxis(Paint paint, Canvas canvas, Segment[] values,
                               Rect area) {
            // Each label box is centred on its level's y, one text height tall and a fixed 100 px
            // wide. A level whose box intersects an earlier drawn box is skipped, so the
            // buildLevels order decides which labels survive. Each drawn label gets a 4 px tick to
            // the right of the area.
            float h = paint.getTextSize();
            float textPos = h / 2;
            int right = area.right;
            int bottom = area.bottom;
            int height = area.height();
            int labelX = right + labelGap;

            List<Rect> drawnLabels = new ArrayList<Rect>();
            paint.setColor(PdfChartView.COLOR_WHITE);
            for (Double q : levels) {
                String label = formatValue(q);
                int off = toPixel(q, height);
                int y = bottom - off;
                boolean found = false;
                Rect rect = new Rect(labelX, (int) (y - textPos), labelX + 100, (int) (y + textPos));
                for (Rect drawn : drawnLabels) {
                    if (drawn.intersect(rect)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    drawnLabels.add(rect);
                    float inset = h * 0.2f;
                    // The baseline is half a text height below the level, raised by 20% of the
                    // text height, which puts the glyphs roughly level with the tick.
                    canvas.drawText(label, labelX, y + textPos - inset, paint);
                    canvas.drawLine(right, y, right + 4, y, paint);
                }
            }
        }

        @Override
        public boolean isLeading() {
            return false;
        }
    }

    /**
     * Series that draws the segments, the zero baseline, the crossing markers and the
     * turning-point line.
     */
    private static class ChartPlot extends BarChartRenderer.ChartSeries<Segment> {

        protected ChartPlot(BarChartRenderer.ChartAxis<Segment> xAxis, BarChartRenderer.ChartAxis<Segment> yAxis, Segment[] values) {
            super(xAxis, yAxis, values);
        }

        @Override
        public void layoutAxes(Rect bounds, Set<BarChartRenderer.ChartAxis<?>> sides, Paint paint) {
            // Adds an extra left inset of the row padding before the base layout places the axes.
            int padding = AppResources.getDimensionPixels(R.dimen.pdf_row_padding);
            bounds.left += padding;
            super.layoutAxes(bounds, sides, paint);
        }

        @Override
        public void drawAll(Canvas canvas, Paint paint, Rect groupRect, int width, int x) {
            // Segments are drawn with a 2 px stroke between save and restore; the guide lines
            // after that use 1 px.
            canvas.save();
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.STROKE);
            super.drawAll(canvas, paint, groupRect, width, x);
            paint.setStrokeWidth(1);
            canvas.restore();
            int height = groupRect.height();
            int left = groupRect.left;
            paint.setColor(PdfChartBuilder.DARK_GRAY);
            // Draws the zero baseline across the whole group, then a horizontal line at the
            // turning point's y, running from that point to the right edge.
            int zeroY = groupRect.bottom - yAxis.toPixel(0.0, height);
            canvas.drawLine(left, zeroY, groupRect.right, zeroY, paint);
            Segment segment = PdfChartBuilder.findZeroCrossing(values);
            if (segment != null) {
                double x1 = segment.xEnd;
                double y1 = segment.yEnd;
                int w2 = groupRect.width();
                int y2 = groupRect.bottom;
                int x2 = left + xAxis.toPixel(x1, w2);
                int y3 = y2 - yAxis.toPixel(y1, height);
                int right = groupRect.right;
                canvas.drawLine(x2, y3, right, y3, paint);
            }
        }

        @Override
        public void drawItem(Canvas canvas, Paint paint, int index, Segment point, Rect groupRect, Rect bounds) {
            int left = bounds.left;
            int bottom = bounds.bottom;
            int width = bounds.width();
            int height = bounds.height();
            double xStart = point.xStart;
            double xEnd = point.xEnd;
            double yStart = point.yStart;
            double yEnd = point.yEnd;

            if ((yStart > 0 && yEnd > 0) || (yStart < 0 && yEnd < 0)) {
                drawSegmentPart(canvas, paint, bounds, xStart, xEnd, yStart, yEnd);
            } else {
                double yStartAbs = Math.abs(yStart);
                double yEndAbs = Math.abs(yEnd);
                double crossX = xStart + (xEnd - xStart) * (yStartAbs / (yStartAbs + yEndAbs));
                drawSegmentPart(canvas, paint, bounds, xStart, crossX, yStart, 0);
                drawSegmentPart(canvas, paint, bounds, crossX, xEnd, 0, yEnd);
                paint.setColor(PdfChartBuilder.DARK_GRAY);
                int crossPixelX = left + xAxis.toPixel(crossX, width);
                int zeroPixelY = bottom - yAxis.toPixel(0.0, height);
                crossPixelX = Math.round(crossPixelX);
                canvas.drawLine(crossPixelX, zeroPixelY, crossPixelX, bottom, paint);
            }
        }

        public void drawSegmentPart(Canvas canvas, Paint paint, Rect bounds, double xStart, double xEnd, double yStart, double yEnd) {
            int width = bounds.width();
            int x1 = bounds.left + xAxis.toPixel(xStart, width);
            int x2 = bounds.left + xAxis.toPixel(xEnd, width);
            int height = bounds.height();
            int y1 = bounds.bottom - yAxis.toPixel(yStart, height);
            int y2 = bounds.bottom - yAxis.toPixel(yEnd, height);
            double yMid = (yStart + yEnd) / 2;
            // Colour follows the mean y. A part from 0 to -3 is red, and a part whose mean is
            // exactly 0 is green.
            paint.setColor(yMid < 0 ? RED : GREEN);
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
    }

    /**
     * One straight piece of the polyline between two consecutive parsed points.
     */
    private static class Segment {
        private double xStart;
        private double yStart;
        private double xEnd;
        private double yEnd;

        protected Segment(double xStart, double yStart, double xEnd, double yEnd) {
            this.xStart = xStart;
            this.yStart = yStart;
            this.xEnd = xEnd;
            this.yEnd = yEnd;
        }
    }

    /**
     * Centres text at baseline y. When the text is wider than width, it splits at the first space
     * at or after the middle character, or else the last space before it. The two halves are drawn
     * half a font size above and below, and each half is wrapped again the same way. For example,
     * "Long strategy name" (18 chars, middle 9) splits at the space at index 13 into "Long
     * strategy" and "name". Text with no space is drawn centred and runs past both edges.
     */
    public static void drawWrappedText(int width, String text, Canvas canvas, Paint paint, int y) {
        int textWidth = (int) paint.measureText(text);
        if (textWidth > width) {
            int mid = text.length() / 2;
            int offset = text.indexOf(' ', mid);
            if (offset == -1) {
                offset = text.lastIndexOf(' ', mid);
            }
            if (offset == -1) {
                int x = (width - textWidth) / 2;
                canvas.drawText(text, x, y, paint);
            } else {
                // split into two lines
                String part1 = text.substring(0, offset);
                drawWrappedText(width, part1, canvas, paint, y - fontSize / 2);
                String part2 = text.substring(offset + 1);
                drawWrappedText(width, part2, canvas, paint, y + fontSize / 2);
            }
        } else {
            int x = (width - textWidth) / 2;
            canvas.drawText(text, x, y, paint);
        }
    }

    /**
     * Ignores flat segments, then returns the first segment whose direction (rising or not)
     * differs from the next one's, so its yEnd is the first peak or trough. It returns null when
     * there are fewer than two sloped segments or the direction never changes. For y -2, 1, 5, 3
     * it returns the segment from 1 to 5.
     */
    static Segment findZeroCrossing(Segment[] values) {
        int count = values.length;
        List<Segment> segments = new ArrayList<Segment>(count);
        for (int i = 0; i < count; i++) {
            Segment segment = values[i];
            if (segment.yStart != segment.yEnd) {
                segments.add(segment);
            }
        }
        count = segments.size();
        Segment crossSegment = null;
        for (int i = 0; i < count - 1; i++) {
            Segment first = segments.get(i);
            boolean sign1 = first.yEnd > first.yStart;
            Segment second = segments.get(i + 1);
            boolean sign2 = second.yEnd > second.yStart;
            if (sign1 != sign2) {
                crossSegment = first;
                break;
            }
        }
        return crossSegment;
    }
}
