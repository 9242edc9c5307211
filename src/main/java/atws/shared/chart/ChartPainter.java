/*
 * Lays out and paints one chart frame onto a canvas. The frame can hold a main series, an optional
 * tail pane below it, studies drawn over the chart and in separate panes, a bottom range band, a
 * loading label and an overlay. The constructor snapshots the data source and builds the
 * renderers. paintChart splits the available height into areas, builds an AxisLayout from the
 * combined time and value ranges, and draws each area in turn, returning early when a step reports
 * failure. computeRange merges the visible values of several renderers into one non-empty
 * MinMaxValue. invalidatePainters disables the renderers and sets redrawPending, which
 * ChartPaintData reads to request another pass.
 */
package atws.shared.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.support.v4.graphics.ColorUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import app.core.AppLog;
import atws.shared.R;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;
import chart.AxisLayout;
import chart.BaseBarRenderer;
import chart.ChartData;
import chart.ChartMetrics;
import chart.ChartType;
import chart.MinMaxValue;
import chart.ResultPage;
import chart.SeriesStyle;
import chart.TimeSeriesKey;
import study.ChartDataSource;
import study.TimeSeriesManager;

/**
 * Paints all charting staff like chart itself, studies, horizontal lines or range.
 */
public class ChartPainter {

    /**
     * Null when the constructor gets no data source; paintChart then never reaches the drawing
     * code because dataSize stays 0.
     */
    private ChartRenderer mainPainter;
    /**
     * Study renderers. Created only for non-nested charts whose data source supplies studies data.
     */
    private ChartSeriesList indicatorPainter;
    /**
     * Renderer for the tail pane, created only when hasTail is true.
     */
    private ChartRenderer secondaryPainter;
    /**
     * Renders the bottom band; it receives mainPainter as its third constructor argument.
     */
    private ChartRenderer rangePainter;
    private ChartType chartType;
    private Paint paint = new Paint();
    private double scale;
    private final boolean nested;
    private ChartTraderPainter overlayPainter;
    /**
     * These dimension and string constants are read from resources once, when the class loads.
     */
    static final int optimalBarWidth = AppResources.getDimensionPixels(AppResources.DimenIds.chart_bar_optimal_width);
    static final int leftBorder = AppResources.getDimensionPixels(AppResources.DimenIds.chart_left_border);
    private static final int verticalPadding = AppResources.getDimensionPixels(AppResources.DimenIds.chart_vertical_padding);
    private static final int extraStudyTopGap = AppResources.getDimensionPixels(AppResources.DimenIds.chart_extra_study_top_gap);
    /**
     * Shared by all instances. It is -1 until the first computeMaxBars call and is then reused for
     * every later call.
     */
    private static int maxBarsCount = -1;
    private static final String loadingText = AppResources.getString(AppResources.StringIds.LOADING);
    private long timestamp;
    private int pointCount;
    private int dataSize;
    private boolean complete;
    private TimeSeriesKey settings;
    private TimeSeriesManager.UpdateType ranges;
    /**
     * Pixel height given to the tail pane. It is -1 until the first paintChart call and 0 when no
     * tail pane is laid out.
     */
    private int studyHeight = -1;
    /**
     * Set only by invalidatePainters, and only when at least one renderer exists.
     */
    private boolean redrawPending;

    public TimeSeriesKey getSettings() {
        return settings;
    }

    public boolean isRedrawPending() {
        return redrawPending;
    }

    public boolean isNested() {
        return nested;
    }

    public int getStudyHeight() {
        return studyHeight;
    }

    public ChartType getChartType() {
        return chartType;
    }

    public ChartRenderer getMainPainter() {
        return mainPainter;
    }

    public int getPointCount() {
        return pointCount;
    }


    public long getTimestamp() {
        return timestamp;
    }

    public boolean isComplete() {
        return complete;
    }

    public TimeSeriesManager.UpdateType getRanges() {
        return ranges;
    }

    public void markIncomplete() {
        complete = false;
    }

    protected void invalidatePainters() {
        if (mainPainter != null) {
            mainPainter.disableDrawing();
            redrawPending = true;
        }

        if (secondaryPainter != null) {
            secondaryPainter.disableDrawing();
            redrawPending = true;
        }

        if (indicatorPainter != null) {
            indicatorPainter.recycle();
            redrawPending = true;
        }

        if (rangePainter != null) {
            rangePainter.disableDrawing();
            redrawPending = true;
        }
    }

    public void setDrawingEnabled(boolean drawingEnabled) {
        // Needs a painter built with a data source, because mainPainter is dereferenced directly.
        mainPainter.setCursorEnabled(drawingEnabled);
    }

    /**
     * With a null data source, only nested is assigned. The renderers and chartType stay null and
     * dataSize stays 0, so paintChart returns at once.
     */
    public ChartPainter(ChartDataSource cd, boolean hasTail, ChartType chartType, boolean nested, ChartTraderModel cubModel) {
        if (cd != null) {
            settings = cd.getKey();
            dataSize = cd.getDataSize();
            pointCount = cd.getPointCount();
            timestamp = cd.getStartBar().getTimeMillis();
            complete = cd.isComplete();
            ranges = cd.getRanges();
            chart.ChartDataSource dataSeries = cd.getDataModel();

            // LINE charts use PriceLinePainter; every other type uses a plain ChartRenderer. Both
            // draw separators as a vertical marker at x1 from y1 to y2. The non-line variant
            // allows zoom only when the series key reports bid/ask.
            mainPainter = chartType == ChartType.LINE ?
                    new PriceLinePainter(dataSeries, !nested, nested) {
                        @Override
                        protected void drawSeparator(int anchor, int x1, int y1, int y2, AxisLayout axisLayout) {
                            drawMarker(x1, y1, x1, y2, false, true);
                        }
                    } :
                    new ChartRenderer(dataSeries, !nested, null) {
                        @Override
                        protected void drawSeparator(int anchor, int x1, int y1, int y2, AxisLayout axisLayout) {
                            drawMarker(x1, y1, x1, y2, false, true);
                        }

                        @Override
                        protected boolean supportsZoom() {
                            return ChartPainter.this.isExpanded();
                        }
                    };
            rangePainter = new ChartRenderer(dataSeries, !nested, mainPainter);

            // Studies and the overlay exist only for top-level charts. The trader model receives
            // the current quote before its painter is built.
            if (!nested) {
                ChartData.StudiesData studiesData = cd.getStudiesData();
                if (studiesData != null) {
                    indicatorPainter = ChartSeriesList.create(studiesData);
                }

                if (cubModel != null) {
                    cubModel.setQuote(cd.getQuote());
                    overlayPainter = new ChartTraderPainter(cubModel);
                }
            }

            if (hasTail) {
                secondaryPainter = new TailPainter(cd, nested);
            }
            this.chartType = chartType;

            scale = dataSeries.getScale();
        }
        this.nested = nested;
    }

    /**
     * Method to paint financial instrument chart.
     *
     * @param canvas          canvas where method will draw
     * @param style           the position of chart within parent view (screen)
     * @param textHeight      the text height used to calculate sizes of fonts by
     * @param withSecondChart true to paint the secondary chart as well
     */
    public void paintChart(Canvas canvas, SeriesStyle style, float textHeight, ChartStyle chartStyle, boolean withSecondChart) {
        if (dataSize == 0) {
            AppLog.info("ChartPainter.paint() nothing to paint - dataSize=0");
            return; // we can skip painting for empty data
        }

        // The style is marked outlined for nested charts and filled for complete data.
        style.setOutlined(nested);
        style.setFilled(complete);
        int left = style.getStart();
        int top = style.getEnd();
        int length = style.getSpan();
        int width = style.getSize();

        // The background is filled only when the style is neither highlighted nor visible. With
        // fill enabled the colour is 0, so the area stays transparent.
        if (!style.isHighlighted() && !style.isVisible()) {
            paint.setColor(chartStyle.isFillEnabled() ? 0 : chartStyle.getBackground());
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(left, top, left + length, top + width, paint);
        }
        style.setDepth(leftBorder);
        style.setGap(0);

        if (mainPainter != null) {
            mainPainter.initTextSize(textHeight);
            List<ChartRenderer> tsl = getSubPainters();
            boolean locked = style.isLocked();
            // Band height is 1.3 text heights, doubled when the range renderer has a secondary
            // axis; textHeight 20 gives 26 or 52 pixels.
            int bandHeight = (int) (textHeight * 1.3 * (rangePainter.hasSecondaryAxis() ? 2 : 1));
            boolean withSecondGraph = withSecondChart && secondaryPainter != null;
            studyHeight = computeStudyHeight(locked, width, withSecondGraph);
            if (withSecondGraph && locked) {
                width -= 2;
            }
            // Separate study panes take a quarter of the height whenever the pane list exists,
            // even if it is empty. A height of 800 gives 200.
            int separatedHeight = tsl != null ? (int) (width * 0.25) : 0;
            // The main chart gets what is left. For example, with height 800, an unlocked portrait
            // tail of 160, panes of 200 and a band of 26, the main chart gets 800-160-200-26 =
            // 414.
            int chartHeight = width - studyHeight - separatedHeight - bandHeight;
            SeriesStyle localStyle = new SeriesStyle(left, top, length, width, style.isReversed(), chartType);
            localStyle.copyStyleFrom(style);
            localStyle.setScale(scale);
            localStyle.setFilled(complete);
            localStyle.setLocked(locked);
            localStyle.setRenderer(style.getRenderer());
            localStyle.setVisible(style.isVisible());
            mainPainter.alignOffset(style, chartHeight, false);
            ChartType visibleChartType = style.getChartType();
            // The style is hovered for known chart types, when a tail is drawn, or when a study
            // has an active item.
            localStyle.setHovered(ChartType.isKnownType(visibleChartType) || withSecondGraph ||
                    (indicatorPainter != null && indicatorPainter.hasActiveItem()));

            int endGradient = chartStyle.getGradientEnd();
            if (withSecondGraph) {
                // For line charts the background gradient is split at the boundary between the
                // main chart and the tail pane. With 414 and 160 pixels the fraction is 414/574,
                // about 0.72. The main area ends at that blend and the tail continues from it to
                // the gradient end, so the colour runs on without a jump.
                if (visibleChartType == ChartType.LINE) {
                    float fraction = (float) chartHeight / (chartHeight + studyHeight); // 0 <= fraction <= 1
                    endGradient = ColorUtils.blendARGB(chartStyle.getGradientStart(), chartStyle.getGradientEnd(), fraction);
                    localStyle.setTarget(SeriesStyle.PaintTarget.BACKGROUND);
                    localStyle.setIndices(endGradient, chartStyle.getGradientEnd());
                }
                // The returned height includes the tail's height when the tail could not be drawn.
                chartHeight = paintSecondary(canvas, style, textHeight, chartStyle, localStyle, left, top, length, chartHeight);
            } else {
                localStyle.setStep(0);
                int mainWidth = mainPainter.measureWidth(chartHeight, false);
                if (tsl != null && !tsl.isEmpty()) {
                    for (ChartRenderer subPainter : tsl) {
                        subPainter.initTextSize(textHeight);
                        mainWidth = Math.max(mainWidth, subPainter.measureWidth(separatedHeight, false));
                    }
                }
                // Without a tail, the left padding becomes the widest label width among the main
                // and separate-pane renderers. This happens only if no padding was set yet and the
                // main renderer's minimum width is smaller.
                if (localStyle.getPadding() == 0 && mainPainter.getMinimumWidth() < mainWidth) {
                    localStyle.setPadding(mainWidth);
                }
                if (nested) {
                    localStyle.setEnabled(true);
                }
            }
            localStyle.setDepth(style.getDepth());
            localStyle.setGap(style.getGap());
            localStyle.copyFrom(style);
            // The main area's gradient runs from the start colour to endGradient, which equals the
            // gradient end unless the tail split it.
            if (visibleChartType == ChartType.LINE) {
                localStyle.setSelected(false);
                localStyle.setTarget(SeriesStyle.PaintTarget.CHART_AREA);
                localStyle.setIndices(chartStyle.getGradientStart(), endGradient);
            }
            if (!nested) {
                localStyle.setStartIndex(verticalPadding);
            }

            chart.ChartDataSource dataSeries = mainPainter.getChartData();
            // The axis spans the time range of the data and the studies, with values taken from
            // what is visible in it.
            AxisLayout indexer = buildIndex(localStyle, dataSeries, chartHeight);
            if (indexer == null) {
                return;
            }
            indexer.computeVisibleRange(dataSeries.getCount());
            // A false result ends the frame: studies, band and label are not drawn.
            if (!paintItem(canvas, textHeight, chartStyle, localStyle, indexer, dataSeries.getLabelInfo())) {
                return;
            }

            if (!style.isHighlighted() && !style.isVisible()) {
                // Separate panes sit directly above the band, pushed down by extraStudyTopGap, and
                // their height shrinks by the same gap.
                int studiesStart = top + width - separatedHeight - bandHeight + extraStudyTopGap;
                if (!paintIndicators(canvas, style, textHeight, chartStyle, localStyle, indexer, left, studiesStart, length, separatedHeight - extraStudyTopGap)) {
                    return;
                }
                // The band occupies the bottom strip of the chart, starting at offset width -
                // bandHeight.
                if (!paintBand(canvas, style, textHeight, chartStyle, left, length, bandHeight, indexer, width - bandHeight)) {
                    return;
                }

                if (style.getStyle().isVisible()) {
                    paintLabel(canvas, textHeight, chartStyle, localStyle);
                }
            }
            // The layer chosen while painting is copied back to the caller's style.
            style.setLayer(localStyle.getLayer());
        }
    }

    private void paintOverlay(Canvas c, SeriesStyle style, AxisLayout indexer, float textHeight, ChartStyle chartStyle) {
        if (overlayPainter != null) {
            overlayPainter.paint(c, style, indexer, textHeight, chartStyle);
        }
    }

    public boolean hasStudies() {
        // True whenever an overlay painter exists, which requires a non-nested chart built with a
        // trader model.
        return overlayPainter != null;
    }

    /**
     * Draws the loading text rotated a quarter turn counter-clockwise and centred on the area's
     * vertical middle, at x equal to the style's line width. Halving the measured width centres
     * the text on that point. The restore sits in finally so the clip and transform never leak to
     * later drawing.
     */
    private void paintLabel(Canvas canvas, float textHeight, ChartStyle chartStyle, SeriesStyle seriesStyle) {
        int left = seriesStyle.getStart();
        int top = seriesStyle.getEnd();
        int length = seriesStyle.getSpan();
        int width = seriesStyle.getSize();

        canvas.save();
        int lastX = left + length;
        int lastY = top + width;
        try {
            canvas.clipRect(left, top, lastX, lastY);

            float labelX = seriesStyle.getLineWidth();
            int labelY = top + width / 2;

            paint.setAntiAlias(true);
            paint.setColor(chartStyle.getLabelText());
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setTextSize(textHeight);
            float textWidth = paint.measureText(loadingText) / 2;

            canvas.translate(labelX, labelY);
            canvas.rotate(-90);

            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            canvas.drawText(loadingText, -textWidth, -2 * fontMetrics.descent, paint);
        } finally {
            canvas.restore();
        }
    }

    private boolean paintBand(Canvas canvas, SeriesStyle style, float textHeight, ChartStyle chartStyle, int left, int length, int bandHeight,
                              AxisLayout indexer, int global) {
        // The band uses a copy of the main axis resized to the band strip, with drawing of the
        // axis disabled and clipping on. Bars therefore line up with the main chart horizontally.
        AxisLayout indexLayout = indexer.resized(indexer.getMin(), global, indexer.getWidth(), bandHeight);
        indexLayout.setEnabled(false);
        indexLayout.setClipped(true);

        SeriesStyle localStyle = new SeriesStyle(left, global, length, bandHeight, style.isReversed(), chartType);
        localStyle.setRenderer(style.getRenderer());
        localStyle.copyStyleFrom(style);
        return rangePainter.drawChart(canvas, textHeight, chartStyle, localStyle, indexLayout);
    }

    private int paintSecondary(Canvas canvas, SeriesStyle style, float textHeight, ChartStyle chartStyle,
                               SeriesStyle localStyle, int left, int top, int length, int chartHeight) {
        boolean needToDraw;
        int paddingWidth;

        // The tail pane starts right below the main chart area.
        top = top + chartHeight;

        secondaryPainter.initTextSize(textHeight);
        int tailWidth = secondaryPainter.measureWidth(studyHeight, true);
        int mainWidth = mainPainter.measureWidth(chartHeight, false);
        // Both panes share the wider of the two label widths as padding, so their plot areas line
        // up.
        paddingWidth = Math.max(mainWidth, tailWidth);
        // Line charts label every point; for other types the step comes from how many labels fit
        // in the width, given the point count and the scale.
        int step = chartType == ChartType.LINE ? 1 : BaseBarRenderer.calculateLabelCount(paddingWidth, leftBorder, length, pointCount, scale);

        if (!style.isHighlighted() && !style.isVisible()) {
            SeriesStyle tailStyle = new SeriesStyle(left, top, length, studyHeight, false, ChartType.ZBAR);
            tailStyle.copyStyleFrom(style);
            tailStyle.setStep(0);
            tailStyle.setPadding(paddingWidth);
            tailStyle.setAnchor(1);
            tailStyle.setDepth(style.getDepth());
            tailStyle.setGap(style.getGap());
            tailStyle.setSelected(style.getChartType() == ChartType.LINE);
            tailStyle.setHovered(true);
            tailStyle.setRenderer(style.getRenderer());
            tailStyle.setTarget(localStyle.getTarget());
            tailStyle.setIndices(localStyle.getIndices());

            AxisLayout indexLayout = secondaryPainter.computeAxis(tailStyle);
            if (indexLayout != null) {
                indexLayout.computeVisibleRange(dataSize);
                // The tail's value range comes from its own renderer only, with the minimum forced
                // to 0 so values are measured from zero.
                MinMaxValue numberRange = computeRange(indexLayout, secondaryPainter, null);
                numberRange.setMin(0);
                secondaryPainter.applyBounds(indexLayout, numberRange);
                needToDraw = secondaryPainter.drawChart(canvas, textHeight, chartStyle, tailStyle, indexLayout);
            } else {
                needToDraw = false;
            }

            // When the tail cannot be drawn, its height goes back to the main chart, and the
            // padding and label step are dropped.
            if (!needToDraw) {
                chartHeight += studyHeight;
                paddingWidth = 0;
                step = 0;
            }
        } else {
            // A highlighted or visible style skips tail drawing but keeps the computed padding and
            // step.
            needToDraw = true;
        }
        localStyle.setStep(step);
        localStyle.setPadding(paddingWidth);
        // The main style is frozen only when the tail was expected but not drawn.
        localStyle.setFrozen(!needToDraw);
        return chartHeight;
    }

    /**
     * The tail takes 20% of the height, or 30% when unlocked in landscape; for example, 800 pixels
     * in landscape gives 240. Without a tail it takes 0.
     */
    private static int computeStudyHeight(boolean locked, int width, boolean withSecondChart) {
        int studyHeight;
        if (withSecondChart) {
            DisplayMetrics displayMetrics = UiUtils.getDisplayMetrics2();
            double aproxStudyHeight = 0.2;
            if (!locked && displayMetrics.widthPixels > displayMetrics.heightPixels) {
                // bigger paint for vertical in landscape mode
                aproxStudyHeight = 0.3;
            }
            studyHeight = (int) (width * aproxStudyHeight);
        } else {
            studyHeight = 0;
        }
        return studyHeight;
    }

    private boolean paintItem(Canvas canvas, float textHeight, ChartStyle chartStyle,
                              SeriesStyle style, AxisLayout inx, ResultPage resultPage) {
        //init constant for default renderer to recalculate texts
        if (resultPage.getLimit() == 0) {
            mainPainter.initTextSize(textHeight);
            mainPainter.setAxis(inx);
        }

        // make additional recalculation to check if labels fits to screen
        ChartType chartType = style.getChartType();
        // A true result from fitLabels or from the study hitTest ends this pass with false, before
        // anything is drawn.
        if (inx.fitLabels(mainPainter, chartType, resultPage)) {
            return false;
        }
        if (indicatorPainter != null && indicatorPainter.hitTest(inx, ChartType.LINE, resultPage)) {
            return false;
        }

        if (overlayPainter != null) {
            overlayPainter.adjustYScaler(inx, textHeight);
        }
        inx.setComplete(true);
        boolean result;
        // A visible style draws only the overlay on top of the axis; otherwise the main series is
        // drawn and its result is returned.
        if (style.isVisible()) {
            paintOverlay(canvas, style, inx, textHeight, chartStyle);
            result = true;
        } else {
            result = mainPainter.drawChart(canvas, textHeight, chartStyle, style, inx);
        }

        if (ChartSubscription.debugEnabled) {
            paintDebugInfo(canvas, chartStyle, style, inx);
        }
        return result;
    }

    /**
     * Writes the scale, left and top metrics in 11-pixel text near the bottom-left of the axis,
     * then restores the shared paint's text size.
     */
    private void paintDebugInfo(Canvas canvas, ChartStyle chartStyle, SeriesStyle style, AxisLayout inx) {
        ChartMetrics ci = style.getStyle();
        float bs = ci.getScaleX();
        float lo = ci.getLeft();
        float sf = ci.getTop();
        paint.setColor(chartStyle.getFillBottom());
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        float oldTextSize = paint.getTextSize();
        paint.setTextSize(11);
        float bottom = inx.getBottom() - 11;
        float x = inx.getMin() + 10;
        canvas.drawText("bs=" + bs + "; do=" + lo + "; sf=" + sf, x, bottom, paint);
        paint.setTextSize(oldTextSize);
    }

    private AxisLayout buildIndex(SeriesStyle style, chart.ChartDataSource ds, int height) {
        long minValue = ds.getMinValue();
        long maxValue = ds.getMaxValue();
        // Study times widen the time span so studies that extend past the price data still fit on
        // the axis.
        if (indicatorPainter != null) {
            minValue = Math.min(minValue, indicatorPainter.getMinTime());
            maxValue = Math.max(maxValue, indicatorPainter.getMaxTime());
        }
        AxisLayout indexer = mainPainter.computeViewport(style, minValue, maxValue, false, height);
        indexer.computeVisibleRange(ds.getCount());
        MinMaxValue numberRange = buildRange(indexer);
        mainPainter.applyBounds(indexer, numberRange);
        return indexer;
    }

    private MinMaxValue buildRange(AxisLayout indexer) {
        List<? extends ChartRenderer> other = indicatorPainter == null ? null : indicatorPainter.getItems();
        return computeRange(indexer, mainPainter, other);
    }

    /**
     * Combines the visible values of the given renderers. A side that no renderer touched keeps
     * its sentinel and is filled from the other side; if both are untouched the range becomes
     * 0..1.
     */
    private static MinMaxValue computeRange(AxisLayout indexer, ChartRenderer firstRenderer, List<? extends ChartRenderer> otherRenderers) {
        MinMaxValue range = new MinMaxValue();

        if (firstRenderer != null) {
            accumulateRange(range, firstRenderer, indexer);
        }

        if (otherRenderers != null) {
            for (ChartRenderer item : otherRenderers) {
                accumulateRange(range, item, indexer);
            }
        }

        // normalize range
        if (range.getMin() == Long.MAX_VALUE && range.getMax() == Long.MIN_VALUE) {
            range.setMin(0);
            range.setMax(1);
        } else if (range.getMin() == Long.MAX_VALUE) {
            range.setMin(range.getMax());
        } else if (range.getMax() == Long.MIN_VALUE) {
            range.setMax(range.getMin());
        }

        // again normalize range
        if (range.getMin() == range.getMax()) { // minimum range can be empty. We have to paint something
            double v = range.getMin();
            range.setMin(Math.round(Math.min(v * 0.9, v * 1.1)));  // even if v == 0 result still be zero
            range.setMax(Math.round(Math.max(v * 0.9, v * 1.1)));
        }
        return range;
    }

    /**
     * Walks the visible indices, stopping at the data count. ZBAR values extend the range to
     * include 0, line values add a single point, and other types add the whole item through
     * applyTickRange.
     */
    private static void accumulateRange(MinMaxValue range, ChartRenderer renderer, AxisLayout inx) {
        int start = inx.getFirstVisibleIndex();
        int end = inx.getLastVisibleIndex();
        chart.ChartDataSource ds = renderer.getChartData();
        ChartType renderedType = ds.getChartType();
        int count = ds.getCount();
        while (start <= end && start < count) {
            if (renderedType == ChartType.ZBAR) {
                range.expand(0, ds.getValueAt(start));
            } else if (renderedType == ChartType.LINE) {
                long value = ds.getValueAt(start);
                range.expand(value, value);
            } else {
                ChartData.applyTickRange(ds.getItem(start), range);
            }
            start++;
        }
    }

    private boolean paintIndicators(Canvas canvas, SeriesStyle style, float textHeight, ChartStyle chartStyle,
                                    SeriesStyle localStyle, AxisLayout inx, int left, int top, int length, int height) {
        if (indicatorPainter != null) {
            // Studies drawn over the main chart are painted unselected. The separate panes are
            // painted only when that succeeds.
            localStyle.setSelected(false);
            boolean result = indicatorPainter.drawItems(canvas, textHeight, chartStyle, localStyle, inx);
            if (!result) {
                return false;
            }
            if (!paintSubPainters(canvas, style, textHeight, chartStyle, localStyle, left, top, length, height, inx)) {
                return false;
            }
        }
        return true;
    }

    private boolean paintSubPainters(Canvas canvas, SeriesStyle style, float textHeight, ChartStyle chartStyle,
                                     SeriesStyle localStyle, int left, int top, int length, int height, AxisLayout inx) {
        List<ChartRenderer> series = getSubPainters();
        // Nothing is drawn for a highlighted style or when there is no pane list. This still
        // counts as success.
        if (style.isHighlighted() || series == null) {
            return true;
        }

        long startTime = indicatorPainter.getMinSeparateTime();
        long finishTime = indicatorPainter.getMaxSeparateTime();
        // If the separate-pane time bounds still hold a sentinel, no pane has data and drawing is
        // skipped.
        if (startTime == Long.MIN_VALUE || startTime == Long.MAX_VALUE ||
                finishTime == Long.MIN_VALUE || finishTime == Long.MAX_VALUE) {
            return true;
        }

        int size = series.size();
        if (size > 0) {
            ChartType chartType = style.getChartType();
            int step = inx.getLabelStep();
            int visibleStart = inx.getFirstVisibleIndex();
            int visibleEnd = inx.getLastVisibleIndex();

            List<SeriesStyle> styleList = new ArrayList<SeriesStyle>();
            List<AxisLayout> indexList = new ArrayList<AxisLayout>();
            // Each pane reuses the main padding and label step so the panes align with the chart
            // above. Each gets the main visible index range, and only the first pane has its axis
            // enabled. Panes share the whole pane area height.
            for (int i = 0; i < size; i++) {
                ChartRenderer subPainter = series.get(i);
                chart.ChartDataSource dataSeries = subPainter.getChartData();
                ChartType subType = dataSeries.getChartType();
                if (subType == null) {
                    subType = chartType;
                }
                SeriesStyle subStyle = new SeriesStyle(left, top, length, height, false, subType);
                subStyle.copyStyleFrom(style);
                subStyle.setPadding(localStyle.getPadding());
                subStyle.setStep(step);
                subStyle.setDepth(style.getDepth());
                subStyle.setGap(style.getGap());
                subStyle.setHovered(localStyle.isHovered());
                subStyle.setAnchor(1);

                subPainter.initTextSize(textHeight);
                AxisLayout subInx = subPainter.computeViewport(subStyle, startTime, finishTime, false, height);
                subInx.setEnabled(i == 0);
                subInx.setVisibleRange(visibleStart, visibleEnd);

                styleList.add(subStyle);
                indexList.add(subInx);
            }

            // All panes share one value range, built from every pane renderer over the first
            // pane's visible range. Bounds are applied to all panes before any of them is drawn.
            MinMaxValue numberRange = computeRange(indexList.get(0), null, series);

            for (int i = 0; i < size; i++) {
                ChartRenderer subPainter = series.get(i);
                subPainter.applyBounds(indexList.get(i), numberRange);
            }
            for (int i = 0; i < size; i++) {
                ChartRenderer subPainter = series.get(i);
                // The first pane that fails stops the remaining ones and the rest of the frame.
                boolean result = subPainter.drawChart(canvas, textHeight, chartStyle, styleList.get(i), indexList.get(i));
                if (!result) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    private List<ChartRenderer> getSubPainters() {
        return indicatorPainter == null ? null : indicatorPainter.getSeparatePanes();
    }

    /**
     * Computed once: the shorter screen side, minus the width of a sample label plus 3 pixels and
     * the left border, divided by the optimal bar width, times 0.95. For example, 1080 minus 83
     * minus 20 is 977, integer division by 18 gives 54, and 0.95 of that truncates to 51. Later
     * calls with a different font height reuse the cached value.
     */
    public static int computeMaxBars(Context context, int fontHeight, String series) {
        if (maxBarsCount < 0) {
            int minSide = UiUtils.getShorterScreenSide(context);
            int printWidth = ChartRenderer.measureTextWidth("8.8888", fontHeight);
            int startLabels = printWidth + 3;
            int width = minSide - startLabels - leftBorder;
            maxBarsCount = (int) (width / optimalBarWidth * 0.95);
            AppLog.warn("minSide=" + minSide +
                    "; fontHeight=" + fontHeight +
                    "; fontWidth=" + printWidth +
                    "; leftGap=" + startLabels +
                    "; width=" + width +
                    "; chartBarOptimalWidth(6dp)=" + optimalBarWidth +
                    " => MAX_BARS_COUNT=" + maxBarsCount);
        }

        int result;
        // An empty series text in debug mode doubles the count.
        if (AppLog.isEmptyText(series) && ChartDataSource.debugEnabled) {
            // debug mode doubles the bars amount
            result = maxBarsCount * 2;
        } else {
            result = maxBarsCount;
        }

        return result;
    }

    public String getTouchText(MotionEvent e, PointF pointerLocation) {
        return mainPainter.getTouchInfo(e, pointerLocation);
    }

    boolean onTouch(MotionEvent e, PointF pointerLocation) {
        // Needs an overlay painter, because overlayPainter is dereferenced directly.
        return overlayPainter.handleTouch(e, pointerLocation);
    }

    boolean setVisibleAll(boolean selected) {
        return overlayPainter != null && overlayPainter.hasSelectedLine(selected);
    }

    boolean isTouchable() {
        return mainPainter.isOverflowing();
    }

    private boolean isExpanded() {
        // Needs settings, which are only set when a data source was given.
        return settings.isBidAsk();
    }

    /**
     * Renders the tail data series. The separator is a horizontal line at y0 from the anchor to x1
     * plus the axis count, then a vertical line at x1 from y0 to y1.
     */
    private class TailPainter extends ChartRenderer {

        TailPainter(ChartDataSource cd, boolean nested) {
            super(cd.getDataSeries(), !nested, mainPainter);
        }

        @Override
        protected void drawSeparator(int anchor, int x1, int y0, int y1, AxisLayout inx) {
            drawMarker(anchor, y0, x1 + inx.getCount(), y0, false, false);
            drawMarker(x1, y0, x1, y1, false, true);
        }
    }
}
