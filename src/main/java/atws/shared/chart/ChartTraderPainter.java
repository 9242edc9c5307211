/*
 * Draws the chart-trader lines of a ChartTraderModel onto a chart canvas and widens the price axis
 * so that every line fits. paint updates each line's bounds and groups order lines that overlap
 * vertically into group lines. It then draws orders, other lines and the focused line in that
 * order, and stores the drawn list as the model's visible lines. The next paint uses that stored
 * list to carry the touched state of group lines over, so each paint depends on the result of the
 * one before it. adjustYScaler rebuilds the zoomed scaler and the grid step when a line's price
 * falls outside the padded visible range.
 */
package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import app.core.AppLog;
import atws.shared.util.UiUtils;
import chart.AxisLayout;
import chart.BaseBarRenderer;
import chart.ChartLine;
import chart.SeriesStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("AccessStaticViaInstance")
class ChartTraderPainter {
    private final ChartTraderModel chart;
    /**
     * The three paints are set up once and reused on every paint call; the text size is reset on
     * each call.
     */
    private final Paint textPaint = new Paint();
    private final Paint shadowPaint = new Paint();
    private final Paint glowPaint = new Paint();

    ChartTraderPainter(ChartTraderModel chart) {
        this.chart = chart;
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        shadowPaint.setAntiAlias(true);
        shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Gives a soft drop shadow offset 2px right and down, with radius 5 and black at alpha
        // 128.
        shadowPaint.setShadowLayer(5f, 2f, 2f, UiUtils.makeColorWithAlpha(Color.BLACK, 128));

        glowPaint.setAntiAlias(true);
        glowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Gives a wider glow with no offset, centred on the shape, with radius 13 and black at
        // alpha 110.
        glowPaint.setShadowLayer(13f, 0f, 0f, UiUtils.makeColorWithAlpha(Color.BLACK, 110));
    }

    public void paint(Canvas canvas, SeriesStyle s, AxisLayout yScale, float paddings, ChartStyle style) {
        List<ChartTraderLine> lines = chart.getLines();
        final int len = lines.size();
        // Even with no lines, the model still receives the current zoomed scaler.
        if (len == 0) {
            chart.setYScaler(yScale.getZoomedScaler());
            return;
        }

        if (ChartTraderModel.isDebug()) {
            AppLog.warn("ChartTraderPainter.paint() lines.num=" + len);
        }

        // Text size follows the axis padding, so labels grow or shrink with it.
        textPaint.setTextSize(paddings);

        final int startX = yScale.getMin();
        final int endX = s.getFinish();
        final int startY = yScale.getBottom();
        final int endY = yScale.getTop();

        // The save and clip sit inside try/finally, so the canvas is restored even if a line
        // throws while painting.
        canvas.save();
        try {
            canvas.clipRect(startX, endY, endX, startY);

            ChartTraderLine focused = null;

            List<ChartTraderLine> orders = new ArrayList<ChartTraderLine>();
            List<ChartTraderLine> others = new ArrayList<ChartTraderLine>();

            for (ChartTraderLine line : lines) {
                // Bounds must be updated before grouping, because grouping compares these bounds.
                line.updateBounds(s, yScale, paddings, chart);

                if (line.isFocused()) {
                    focused = line;
                } else if (line.getType() == LineType.order) {
                    orders.add(line);
                } else {
                    others.add(line);
                }
            }

            // Grouping reads the previous paint's visible lines before setVisibleLines below
            // replaces them.
            if (orders.size() > 1) {
                // group lines if needed
                orders = groupOverlappingLines(orders, chart.getVisibleLines());
            }

            List<ChartTraderLine> list = new ArrayList<ChartTraderLine>();
            list.addAll(orders);
            list.addAll(others);
            // The focused line is added last so that it is drawn on top of all other lines.
            if (focused != null) {
                list.add(focused);
            }

            for (ChartTraderLine atomicCTL : list) {
                atomicCTL.paint(canvas, textPaint, shadowPaint, glowPaint, s, yScale, paddings, style, chart);
            }
            chart.setVisibleLines(list);
        } finally {
            canvas.restore();
        }

        final ChartLine zoomedScaler = yScale.getZoomedScaler();
        chart.setYScaler(zoomedScaler);
        chart.refreshAutoPlace();
    }

    /**
     * Sorts by price from highest to lowest, then walks the lines and merges each line whose
     * bounds intersect the running rectangle into the current group. Groups with one line pass
     * through unchanged, and larger groups become group lines.
     */
    private List<ChartTraderLine> groupOverlappingLines(List<ChartTraderLine> lines, List<ChartTraderLine> currentLines) {
        Collections.sort(
                lines,
                new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareLines((ChartTraderLine) o1, (ChartTraderLine) o2);
                    }

                    public int compareLines(ChartTraderLine line1, ChartTraderLine line2) {
                        // The arguments are reversed, so prices 12.5, 10.0 and 11.0 come out as
                        // 12.5, 11.0, 10.0.
                        return Double.compare(line2.getCurrentPrice(), line1.getCurrentPrice());
                    }
                }
        );

        ArrayList<ChartTraderLine> output = new ArrayList<ChartTraderLine>();
        List<ChartTraderLine> currentGroup = new ArrayList<ChartTraderLine>();
        RectF intersectRect = new RectF();

        for (ChartTraderLine line : lines) {
            RectF lineRect = line.getBounds();
            // The running rectangle is recentred after each added line, so the next line is tested
            // against the group's average position.
            if (lineRect.intersect(intersectRect)) {
                currentGroup.add(line);
                centerRectOnLines(currentGroup, intersectRect);
            } else {
                // At the start the running group is empty, and flushGroup ignores an empty group.
                flushGroup(output, currentGroup, intersectRect, currentLines);

                currentGroup = new ArrayList<ChartTraderLine>();
                currentGroup.add(line);
                intersectRect.set(lineRect);
            }
        }
        // Flushes the last group, which the loop leaves pending.
        flushGroup(output, currentGroup, intersectRect, currentLines);

        return output;
    }

    private void flushGroup(List<ChartTraderLine> output, List<ChartTraderLine> currentGroup, RectF intersect, List<ChartTraderLine> currentLines) {
        if (!currentGroup.isEmpty()) {
            final ChartTraderLine groupHead = currentGroup.get(0);
            if (currentGroup.size() > 1) {
                // The id comes from the group's position in the output, as -1, -2 and so on. For
                // example, after two single lines the next group gets -3, so the same position
                // across repaints gives the same id.
                final long ordersGroupId = -(output.size() + 1);
                ChartTraderLine.OrdersGroupLine groupLine = new ChartTraderLine.OrdersGroupLine(
                        currentGroup,
                        ordersGroupId);
                groupLine.getBounds().set(intersect);
                groupLine.setTouchable(groupHead.isTouchable());
                groupLine.setFaded(groupHead.isFaded());
                output.add(groupLine);
                if (currentLines != null) {
                    for (ChartTraderLine line : currentLines) {
                        if (line.getType() == LineType.orders_group &&
                                line instanceof ChartTraderLine.OrdersGroupLine) {

                            Long groupLineId = line.getOrderId();
                            // The touched state is copied only when the id matches and the
                            // previous group had the same number of children; otherwise the new
                            // group starts with the default.
                            if (groupLineId != null && groupLineId == ordersGroupId) {
                                ChartTraderLine.OrdersGroupLine realGroupLine = (ChartTraderLine.OrdersGroupLine) line;
                                List<ChartTraderLine> prevGroupChildren = realGroupLine.getOrders();
                                if (currentGroup.size() == prevGroupChildren.size()) {
                                    boolean touched = realGroupLine.isTouched();
                                    groupLine.setTouched(touched);
                                    if (ChartTraderModel.isDebug()) {
                                        AppLog.warn("     copy touched state=" + touched + " to line " + groupLine);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                output.add(groupHead);
            }
        }
    }

    /**
     * Moves the rectangle vertically so its centre equals the average centre of the lines. For
     * example, centres at 100 and 120 move it to a centre of 110. The list is never empty here, so
     * count is never zero.
     */
    private void centerRectOnLines(List<ChartTraderLine> list, RectF intersect) {
        float averageCenterY = 0;
        int count = 0;
        for (ChartTraderLine listElement : list) {
            averageCenterY += listElement.getBounds().centerY();
            count++;
        }

        intersect.offset(0, averageCenterY / count - intersect.centerY());
    }


    boolean handleTouch(MotionEvent event, PointF touch) {
        return chart.onTouchEvent(event, touch);
    }

    boolean hasSelectedLine(boolean checkTouched) {
        ChartTraderLine selectedLine = chart.getFocusedLine();
        // Without checkTouched, any focused line counts; with it, a focused line that is already
        // touched does not.
        return selectedLine != null && !(checkTouched && selectedLine.isTouched());
    }

    /**
     * Finds the prices that fit inside the axis after an inset of 1.8 times the padding at top and
     * bottom, then widens that range to take in every line's current price. For example, a padding
     * of 10 gives an 18px inset.
     */
    public void adjustYScaler(AxisLayout yScale, float paddings) {
        final List<ChartTraderLine> lines = chart.getLines();

        final int len = lines.size();
        if (len == 0) {
            return;
        }

        final int topY = yScale.getTop();
        final int bottomY = yScale.getBottom();

        boolean debug = ChartTraderModel.isDebug();
        if (debug) {
            AppLog.warn("ChartTraderPainter.adjustYScaler() lines.num=" + len + "; topY=" + topY + "; bottomY=" + bottomY);
        }

        float yPaddings = paddings * 1.8f;
        long priceScale = chart.getPriceScale();
        double minPrice;
        double maxPrice;
        ChartLine yScaler = yScale.getZoomedScaler();
        // The scaler works in scaled long values, so the results are divided by priceScale to get
        // prices.
        double maxFitPrice = (double) yScaler.toValue(topY + yPaddings) / (double) priceScale;
        double minFitPrice = (double) yScaler.toValue(bottomY - yPaddings) / (double) priceScale;

        if (debug) {
            AppLog.warn(" maxFitPrice=" + maxFitPrice + "; minFitPrice=" + minFitPrice);
        }
        minPrice = minFitPrice;
        maxPrice = maxFitPrice;

        for (int i = 0; i < len; i++) {
            ChartTraderLine ctl = lines.get(i);
            final double val = ctl.getCurrentPrice();
            if (debug) AppLog.warn("  [" + i + "] getPriceOrChanged=" + val);

            // Lines whose price is Double.MAX_VALUE do not count toward the range.
            if (val != Double.MAX_VALUE) {
                if (val > maxPrice) {
                    maxPrice = val;
                }

                if (val < minPrice) {
                    minPrice = val;
                }
            }
        }

        if (debug) AppLog.warn(" maxPrice=" + maxPrice + "; minPrice=" + minPrice);
        // The scaler is rebuilt only when some line lies outside the fitting range.
        if (maxPrice != maxFitPrice || minPrice != minFitPrice) {
            if (debug) AppLog.warn("  yScaler need adjustment");

            // Prices go back to scaled longs with rounding; for example, 12.345 with a priceScale
            // of 100 becomes 1235.
            long maxPriceValue = Math.round(maxPrice * priceScale);
            long minPriceValue = Math.round(minPrice * priceScale);
            ChartLine yRange = new ChartLine(minPriceValue, maxPriceValue, (long) (topY + yPaddings), (long) (bottomY - yPaddings), true);

            yScale.setZoomedScaler(yRange);

            long minDifferenceToDraw;
            long topValue = yRange.toValue(topY);
            long bottomValue = yRange.toValue(bottomY);
            int stepsCount = chart.getPriceRule().getPriceRule().getDenominatorValue();
            // The smallest step is one price increment in scaled units, for example 100/4 = 25; a
            // denominator of 0 gives 0 and avoids dividing by zero.
            minDifferenceToDraw = stepsCount != 0 ? priceScale / stepsCount : 0;
            long ySegment = BaseBarRenderer.calculateNiceStep(yScale.getHeight(), topValue, bottomValue, paddings, minDifferenceToDraw);
            // The old step is read only for the debug log; the new nice step then replaces it.
            long oldYSegment = yScale.getTimestamp();
            if (debug) AppLog.warn("   oldYSegment=" + oldYSegment + "; new ySegment=" + ySegment);
            yScale.setTimestamp(ySegment);
        }
    }
}
