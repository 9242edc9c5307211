/*
 * Mutable bag of settings for one series. start, end, span, size and reversed are fixed at
 * construction; placement, look and interaction flags are changed through plain setters. Movement
 * goes through the attached ChartMetrics: applyTo copies its state into a ChartLine, while pan and
 * zoom forward amounts to it. applyTo, pan and zoom therefore need setStyle to have run first,
 * because style starts null. copyFrom and copyStyleFrom copy two separate groups of fields between
 * series.
 */
package chart;

import atws.shared.chart.ChartView;

public class SeriesStyle {
    private final int start;
    private final int end;
    private final int span;
    private final int size;
    private final boolean reversed;
    /**
     * Nothing in this class reassigns it after construction, even though it is not final.
     */
    private ChartType chartType;

    private ChartMetrics style;

    /**
     * column, row, layer and anchor all start at -1 until their setters run.
     */
    private int column = -1;
    private int row = -1;
    private int layer = -1;
    private float offset;
    private boolean highlighted = false;
    private boolean visible;
    /**
     * gridShown and autoScale have no setters here, so they keep reporting their initial true.
     */
    private boolean gridShown = true;
    private boolean frozen = false;
    private int padding = 0;
    private int step = 1;
    private boolean autoScale = true;
    private boolean enabled;
    private int gap = 0;
    private int startIndex = 0;
    private boolean selected;
    private boolean hovered;
    private boolean locked;
    private int anchor = -1;
    private double scale;
    private float lineWidth;
    private boolean filled;
    private boolean outlined;
    private ChartView.ChartMode renderer;
    private PaintTarget target;
    private int[] indices;

    public SeriesStyle(int start, int end, int span, int size, boolean reversed, ChartType chartType) {
        this.start = start;
        this.end = end;
        this.span = span;
        this.size = size;
        this.reversed = reversed;
        this.chartType = chartType;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getSpan() {
        return span;
    }

    public int getSize() {
        return size;
    }

    public boolean isReversed() {
        return reversed;
    }

    public ChartType getChartType() {
        return chartType;
    }

    public ChartMetrics getStyle() {
        return style;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    public int getLayer() {
        return layer;
    }

    public float getOffset() {
        return offset;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isGridShown() {
        return gridShown;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public int getPadding() {
        return padding;
    }

    public int getStep() {
        return step;
    }

    public boolean isAutoScale() {
        return autoScale;
    }

    public int getAnchor() {
        return anchor;
    }

    /**
     * Starts at 2, and setDepth is the only thing that changes it.
     */
    private int depth = 2;

    public int getDepth() {
        return depth;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getGap() {
        return gap;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isHovered() {
        return hovered;
    }

    public boolean isLocked() {
        return locked;
    }

    public double getScale() {
        return scale;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public boolean isFilled() {
        return filled;
    }

    public boolean isOutlined() {
        return outlined;
    }

    public ChartView.ChartMode getRenderer() {
        return renderer;
    }
    public PaintTarget getTarget() {
        return target;
    }
    public int[] getIndices() {
        return indices;
    }




    /**
     * start + span, computed each call; it is independent of end.
     */
    public int getFinish() {
        return start + span;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setGap(int gap) {
        this.gap = gap;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setHovered(boolean hovered) {
        this.hovered = hovered;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    public void setOutlined(boolean outlined) {
        this.outlined = outlined;
    }

    public void setStyle(ChartMetrics style) {
        this.style = style;
    }

    public void setRenderer(ChartView.ChartMode renderer) {
        this.renderer = renderer;
    }
    public void setTarget(PaintTarget target) {
        this.target = target;
    }
    /**
     * Keeps the array itself: individual ints arrive in a fresh array, but an array passed in
     * directly is stored by reference, so later changes to it show through getIndices.
     */
    public void setIndices(int... values) {
        this.indices = values;
    }

    /**
     * Copies only highlight state and grid placement (column, row, layer, offset); style, flags
     * and geometry stay as they were.
     */
    public void copyFrom(SeriesStyle other) {
        highlighted = other.isHighlighted();
        column = other.getColumn();
        row = other.getRow();
        layer = other.getLayer();
        offset = other.getOffset();
    }

    /**
     * Both series then hold the same ChartMetrics object, so a pan or zoom through either one
     * reaches that single object.
     */
    public void copyStyleFrom(SeriesStyle other) {
        style = other.style;
        filled = other.filled;
    }

    /**
     * Sets the line's drag offset and zoom from style; see ChartLine.applyState for which style
     * fields are read.
     */
    void applyTo(ChartLine line) {
        line.applyState(style);
    }

    /**
     * Delegates to style.shiftLeft; a null style throws here.
     */
    public void pan(float amount) {
        style.shiftLeft(amount);
    }

    /**
     * Delegates to style.scrollBy rather than to any zoom field of this class.
     */
    public void zoom(float amount) {
        style.scrollBy(amount);
    }
    public enum PaintTarget { BACKGROUND, CHART_AREA }

}
