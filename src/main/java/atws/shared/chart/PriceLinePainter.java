/*
 * Draws a price series as a line path, with an optional filled area that runs from the line down
 * to the bottom of the chart. drawRoundRect resets both paths and the stroke at the start of each
 * pass. drawColumn then adds one point per column, and onRender closes the area, fills it and
 * strokes the line. The calls must come in that order.
 */
package atws.shared.chart;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import atws.shared.ResourceIds;
import atws.shared.localization.AppResources;
import chart.AxisLayout;
import chart.BaseBarRenderer;
import chart.ChartDataSource;
import chart.SeriesStyle;

/**
 * Paints the price line and, when needed, the filled area below it.
 */
public class PriceLinePainter extends ChartRenderer {
    final Paint linePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reset to true each pass, so the first column starts new subpaths instead of joining the
     * previous pass.
     */
    boolean first = true;
    protected Path linePath = new Path();
    private Path areaPath = new Path();


    /* Cache the line widths */
    private float baseWidth = AppResources.getDimension(ResourceIds.DimenIds.chart_priceline_size_base);
    private float thinWidth = AppResources.getDimension(ResourceIds.DimenIds.chart_priceline_size_thin);
    protected float startX, endX;
    protected int bottomY;
    protected boolean useParentWidth;

    PriceLinePainter(ChartDataSource data, boolean axisVisible, boolean isParentUseWidth) {
        super(data, axisVisible, null);
        useParentWidth = isParentUseWidth;
        fillPaint.setStyle(Paint.Style.FILL);
        linePaint2.setStyle(Paint.Style.STROKE);
    }

    PriceLinePainter(ChartDataSource data, boolean axisVisible) {
        this(data, axisVisible, false);
    }


    @Override
    protected void drawRoundRect(int begin, int clipStart, int clipEnd, int end, float pixelsPerDay) {
        // The end value is kept as the baseline that the filled area is closed down to.
        bottomY = end;
        super.drawRoundRect(begin, clipStart, clipEnd, end, pixelsPerDay);
        first = true;
        linePath.reset();
        areaPath.reset();

        linePaint2.setColor(getChartModel().getGraphLine());
        float lineSize = getBarSpacing();
        // The stroke width is the bar spacing only when columns are wider than it; for example, a
        // spacing of 3 gives 3 at 5 pixels per day but the thin width at 2.
        float adjusted = pixelsPerDay > lineSize ? lineSize : thinWidth;
        linePaint2.setStrokeWidth(adjusted);
    }

    /**
     * Adds the next point to the line path and to the area path.
     */
    @Override
    protected void drawColumn(float pos, int topColor, int bottomColor) {
        if (first) {
            startX = pos;
            // The area starts on the baseline below the first point, so its left edge is a
            // vertical drop.
            areaPath.moveTo(startX, bottomY);
            linePath.moveTo(pos, bottomColor);
            first = false;
        } else {
            linePath.lineTo(pos, bottomColor);
        }
        // The value passed as bottomColor serves as each point's y in both paths.
        areaPath.lineTo(pos, bottomColor);
        endX = pos;
    }

    @Override
    protected void onRender(SeriesStyle ss, AxisLayout yAxis) {
        if (!areaPath.isEmpty()) {
            // Closes the area back down to the baseline and across to the first x.
            areaPath.lineTo(endX, bottomY);
            areaPath.lineTo(startX, bottomY);
            final boolean fillFill = ss.getTarget() == SeriesStyle.PaintTarget.CHART_AREA;
            if (fillFill) {
                LinearGradient gradient = BaseBarRenderer.createGradient(ss, yAxis, Shader.TileMode.REPEAT);
                fillPaint.setShader(gradient);
            }
            // Selected series are filled with the plain paint; chart-area targets get the
            // gradient, which is cleared afterwards so it does not reach later fills.
            if (ss.isSelected() || fillFill)
                getCanvas().drawPath(areaPath, fillPaint);
            if (fillFill)
                fillPaint.setShader(null);
        }

        if (!linePath.isEmpty()) {
            // The line is stroked after the fill so it stays visible above the area.
            getCanvas().drawPath(linePath, linePaint2);
        }

        super.onRender(ss, yAxis);
    }

    void clearChartData() {
        super.onRender((SeriesStyle) null, (AxisLayout) null);
    }

    @Override
    protected float getBarSpacing() {
        if (useParentWidth)
            return super.getBarSpacing();

        // Without the parent width, the line size is set to the base width, truncated to an int,
        // and the full float value is returned.
        setLineSize((int) baseWidth);
        return baseWidth;
    }
}
