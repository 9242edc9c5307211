/*
 * Computes chart geometry over a ChartDataSource and drives the drawing of bar, zero-based bar and
 * line series, leaving every canvas operation to subclasses through abstract hooks.
 * computeViewport turns a SeriesStyle and a value range into an AxisLayout holding a column scale
 * corrected for panning, a value scale and the widths of the bar parts, and applyBounds rescales
 * that layout and recomputes its visible range. drawWithViewport then draws ticks, axis rules, the
 * data, optional stacked labels, cursor details and frame lines in that order, stopping as soon as
 * a step reports failure or isRunning turns false. A highlighted series draws only the entry at
 * its column instead. A child renderer shares its parent's primary axis rules and per-column label
 * slots, and drawing the full dataset writes drag, zoom and spacing limits back into the series
 * style.
 */
package chart;

import android.graphics.LinearGradient;
import android.graphics.Shader;

import app.control.Control;
import app.control.PriceRule;
import app.core.AppLog;
import app.core.NumberFormats;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Platform-neutral bar/line chart renderer and bar geometry provider.
 */
public abstract class BaseBarRenderer
{
   /**
    * Remembers where axis lines and labels were already placed so that new ones do not overlap.
    */
   private static class PositionTracker
   {
      /**
       * Pixel positions of markers already drawn; isSpaceFree measures new markers against them.
       */
      private List<Integer> positions = new ArrayList<Integer>();
      /**
       * Start and end pixels of label text already placed; addRange appends to both lists
       * together, so index i of starts pairs with index i of ends.
       */
      private List<Integer> starts = new ArrayList<Integer>();
      private List<Integer> ends = new ArrayList<Integer>();
      
      PositionTracker()
      {}
      
      /**
       * Returns false if xPos equals a stored position, and otherwise true only when the nearest
       * stored positions on both sides lie more than minSpace away. With positions 100 and 200,
       * xPos 150 is 50 from each, so minSpace 30 passes and minSpace 60 fails; an empty tracker
       * leaves both distances at Integer.MAX_VALUE and passes.
       */
      boolean isSpaceFree(final int xPos, final float minSpace)
      {
         final Iterator<Integer> iterator = this.positions.iterator();
         int minLeft = Integer.MAX_VALUE;
         int minRight = Integer.MAX_VALUE;
         while (iterator.hasNext()) {
            final int diff = xPos - iterator.next().intValue();
            if (diff > 0) {
               minLeft = Math.min(minLeft, diff);
            }
            else if (diff < 0) {
               minRight = Math.min(minRight, -diff);
            }
            else {
               // An exact hit is rejected even when minSpace is 0.
               return false;
            }
         }
         
         final boolean hasSpaceLeft = minLeft > minSpace && minRight > minSpace;
         return hasSpaceLeft;
      }
      
      public void addPosition(final int xPos)
      {
         this.positions.add(Integer.valueOf(xPos));
      }
      
      public void addRange(final int start, final int end)
      {
         this.starts.add(Integer.valueOf(start));
         this.ends.add(Integer.valueOf(end));
      }
      
      /**
       * Checks the range start..end against each stored range and fails on any overlap, including
       * ranges that merely touch, and on any gap narrower than minSpace. With a stored range
       * 10..40 and minSpace 5, the range 43..60 fails on its 3-pixel gap while 45..60 fits; an
       * empty tracker accepts everything.
       */
      public boolean canFit(final int start, final int end, final float minSpace)
      {
         final int startsCnt = this.starts.size();
         final int endsCnt = this.ends.size();
         for (int i = 0; i < startsCnt && i < endsCnt; i++) {
            final Integer s = this.starts.get(i);
            final Integer e = this.ends.get(i);
            // The stored range lies wholly to the right of the new one, so only the gap from end
            // to its start matters.
            if (s.intValue() > end) {
               if (s.intValue() - end < minSpace) {
                  return false;
               }
            }
            else {
               // Otherwise the stored range starts at or before end, so it overlaps unless it ends
               // before start.
               if (e.intValue() >= start) {
                  return false;
               }
               else if (start - e.intValue() < minSpace) {
                  return false;
               }
            }
            
         }
         
         return true;
      }
      
   }
   
   /**
    * Mantissas tried by calculateNiceStep within each power of ten, in ascending order so that the
    * first match is the smallest step.
    */
   private static final int[] NICE_STEPS = { 1, 2, 5 };
   protected final ChartDataSource chartData;
   private final boolean dualAxisEnabled;
   /**
    * Rules of the primary axis, reused from the parent renderer when one is given, so both
    * renderers configure and read the same object.
    */
   private final PriceRules primaryAxis;
   /**
    * Secondary axis rules, or null; alignOffset, drawAxes and hasSecondaryAxis test for null
    * before any secondary-axis step.
    */
   private final PriceRules secondaryAxis;
   /**
    * One label slot per column, taken from primaryAxis.nextSlot and possibly -1; shared with the
    * parent renderer and read by drawStackedLabels, which stops at the first -1.
    */
   private final int[] labelSlots;
   /**
    * Rewritten on every run of drawFullDataset from the position of the slot before item 0.
    */
   private boolean overflowing;
   
   /**
    * @return the overflowing
    */
   public boolean isOverflowing()
   {
      // Reflects the last drawFullDataset run and stays false before the first one.
      return this.overflowing;
   }
   
   /**
    * @return the chartData
    */
   public ChartDataSource getChartData()
   {
      return this.chartData;
   }
   
   /**
    * A parent renderer, when given, supplies its primary axis and label slots, so that only the
    * top renderer builds them; the secondary axis is still created per renderer.
    */
   public BaseBarRenderer(final ChartDataSource chartData, final boolean isMainChart, final BaseBarRenderer parent)
   {
      this(chartData, isMainChart, parent == null ? null : parent.primaryAxis, parent != null ? parent.labelSlots : null);
   }
   
   private BaseBarRenderer(final ChartDataSource chartData, final boolean isMainChart, final PriceRules dataCache,
      final int[] toolCache)
   {
      this.chartData = chartData;
      this.primaryAxis = dataCache == null ? new PriceRules(chartData) : dataCache;
      // Non-main charts and charts whose primary axis is disabled get no secondary axis, which
      // hasSecondaryAxis and drawAxes treat as single-axis mode.
      this.secondaryAxis = !isMainChart || !this.primaryAxis.isEnabled() ? null : new PriceRules(chartData, true);
      
      if (toolCache == null) {
         // Slots are computed once for getColumnCount columns, so labelSlots covers every column
         // index that drawStackedLabels visits.
         final int count = this.chartData.getColumnCount();
         this.labelSlots = new int[count];
         int slot = 0;
         for (int i = 0; i < count; i++) {
            // A -1 from the previous column is not fed back as a search hint; the search restarts
            // from slot 0, while the -1 itself stays stored for that column.
            if (slot == -1) {
               slot = 0;
            }
            
            // Each column's slot is looked up from its entry time, starting from the slot found
            // for the column before it.
            slot = this.primaryAxis.nextSlot(this.chartData.getEntry(i).getTime(), slot);
            this.labelSlots[i] = slot;
         }
         
      }
      else {
         this.labelSlots = toolCache;
      }
      
      // Only a main chart may show the secondary axis; hasSecondaryAxis and the accessory width in
      // alignOffset need both this flag and a non-null secondary axis.
      this.dualAxisEnabled = isMainChart;
   }
   
   /**
    * Sets the source's value range so that its step fits the pixels left after the accessory and
    * anchor, with the start rounded to a step multiple at or beyond maxValue. Nothing changes
    * while minValue or maxValue still hold their Long.MIN_VALUE or Long.MAX_VALUE sentinels.
    */
   public void alignOffset(final SeriesStyle elm, final int xPos, final boolean hasAccessory)
   {
      final int barSize = getItemSize();
      // A non-negative anchor sets the reserved width; otherwise half an item size is used.
      final int slopeWidth = elm.getAnchor() > -1 ? elm.getAnchor() : barSize / 2;
      int spacingWidth = 0;
      if (hasAccessory) {
         final boolean hasAxis = this.dualAxisEnabled && this.secondaryAxis != null && this.secondaryAxis.getCount() > 0;
         // Accessory room is one item size, or two when a secondary axis has entries, plus 2
         // pixels; computeViewport and measureWidth reserve the same widths but test only
         // hasSecondaryAxis.
         spacingWidth = (hasAxis ? barSize * 2 : barSize) + 2;
      }
      
      final int targetWidth = xPos - spacingWidth - slopeWidth;
      // calculateNiceStep never returns less than 1, so the loops below always move toward
      // maxValue and end.
      final long newRange = pixelToValue(targetWidth);
      final long maxValue = this.chartData.getMaxValue();
      final long minValue = this.chartData.getMinValue();
      if (minValue != Long.MIN_VALUE && maxValue != Long.MAX_VALUE) {
         long newStart = 0;
         // For a positive maximum newStart becomes the smallest step multiple at or above it: step
         // 5 and maxValue 12 give 15. For zero or a negative maximum it becomes the largest
         // multiple at or below it: maxValue -7 gives -10.
         if (maxValue > 0) {
            while (newStart < maxValue) {
               newStart += newRange;
            }
         }
         else {
            while (newStart > maxValue) {
               newStart -= newRange;
            }
            
         }
         
         this.chartData.setRange(newStart, newRange);
      }
   }
   
   protected boolean drawWithViewport(final SeriesStyle elm, final AxisLayout codec)
   {
      final int left = codec.getMin();
      final int right = codec.getMax();
      final int top = codec.getTop();
      final int bottom = codec.getBottom();
      // The clip is prepared before the range check, so subclasses receive prepareClip even when
      // nothing is drawn.
      prepareClip(left, bottom, right, top);
      // nothing to draw while the value range is not set
      final long maxValue = this.chartData.getMaxValue();
      final long minValue = this.chartData.getMinValue();
      if (minValue == Long.MIN_VALUE || maxValue == Long.MAX_VALUE) {
         return false;
      }
      
      final int size = getItemSize();
      // isRunning is read before and after drawLabels, so a subclass that turns it false during
      // that draw makes this method return false.
      if (elm.isHighlighted()) {
         if (isRunning()) {
            drawLabels(elm, size, codec);
            return isRunning();
         }
         
         return false;
      }
      
      final float sizeWidth = size;
      // The || chain runs left to right and skips the later steps once one fails, so axes are
      // never drawn without ticks, nor data without axes.
      if (!drawTicks(elm, sizeWidth, this.chartData.getSpan(), codec)
         || !drawAxes(elm, sizeWidth, codec)
         || !drawFullDataset(elm, elm.getChartType(), codec)
         || !isRunning()) {
         return false;
      }
      
      // Stacked labels are drawn only for a reversed series, and a -1 label slot aborts the whole
      // pane.
      if (elm.isReversed() && !drawStackedLabels(size, codec)) {
         return false;
      }
      
      // Cursor details follow the data only when the source has label info; drawDataLabels draws
      // the same details with its dataLabels flag set.
      if (this.chartData.getLabelInfo() != null) {
         drawCursorDetails(left, top, false);
      }
      
      // Frame lines are drawn last, after every other step has succeeded.
      if (isRunning()) {
         drawGuideLines(left, right, top, bottom, codec);
         return isRunning();
      }
      
      return false;
   }
   
   /**
    * Draws three frame lines: the left one a pixel outside the plot at left - 1, the right one on
    * right, and the bottom one from left to right; the top stays open.
    */
   protected void drawGuideLines(final int left, final int right, final int top, final int bottom,
      final AxisLayout codec)
   {
      // left, right and bottom frame lines
      drawGradientRect(left - 1, top, left - 1, bottom);
      drawGradientRect(right, top, right, bottom);
      drawGradientRect(left, bottom, right, bottom);
   }
   
   /**
    * Draws cursor details at the layout's top-left corner with the dataLabels flag set, outside
    * the drawWithViewport sequence.
    */
   public void drawDataLabels(final AxisLayout layout)
   {
      drawCursorDetails(layout.getMin(), layout.getTop(), true);
   }
   
   /**
    * Draws the entry under the series column: alignBar first moves the column position away from
    * the plot edges, the loop below finds the bar at that pixel, and its shape, limit line and
    * segment are drawn before renderEntry. The layer returned by renderEntry is written back to
    * the series only when it changes.
    */
   protected void drawLabels(final SeriesStyle elm, final int size, final AxisLayout layout)
   {
      final ChartType type = elm.getChartType();
      final int left = layout.getMin();
      final int right = layout.getMax();
      final int width = layout.getWidth();
      final int top = layout.getTop();
      final int bottom = layout.getBottom();
      final int barSize = layout.getLabelCount();
      final int barWidth = layout.getLabelGap();
      final ChartLine xScale = layout.getScaler();
      final ChartLine yScale = layout.getZoomedScaler();
      // The layout width, not the right edge, is passed as alignBar's range, so edge distances are
      // measured from left across the layout width.
      final int xPos = alignBar(left, width, elm.getColumn());
      final int rowNum = elm.getRow();
      final float barSize_ = xScale.getEffectiveScale();
      final float totalWidth = barSize_ / 2.0f;
      final int layoutNumber = elm.getLayer();
      
      final int length = this.chartData.getCount();
      final long tickSize = this.chartData.getSpan();
      // find the bar below xPos
      int columnIndex = 0;
      // Scans from column 0 and stops at the first column whose right edge, less the layout's
      // label count, lies beyond xPos, or at the last column; an empty source yields -1 at once.
      while (true) {
         if (columnIndex >= length) {
            columnIndex = -1;
            break;
         }
         
         final float itemPosX = xScale.toPixelFloat(columnIndex);
         if (xPos < itemPosX + totalWidth - barSize || columnIndex == length - 1) {
            break;
         }
         
         // A column that starts past the right edge is not visible, so the previous column is
         // taken; at column 0 this gives -1 and nothing is drawn.
         if (itemPosX - totalWidth > right) {
            columnIndex--;
            break;
         }
         
         columnIndex++;
      }
      
      if (columnIndex == -1) { // Out of range
         return;
      }
      
      final Tick item = this.chartData.getItem(columnIndex);
      final float itemLowPosX = xScale.toPixelFloat(columnIndex);
      drawRoundRect(left, right, top, bottom, barSize_);
      // onRender runs in the finally block, so subclasses get it even when one of the drawing
      // hooks throws; renderEntry is called only after that block completes.
      try {
         // Line series draw a limit line at the low value, zero-based bars draw no shape here, and
         // every other type draws the full bar shape; drawSegment runs for all types.
         if (ChartType.LINE == type) {
            drawLimitLine(itemLowPosX, yScale.toPixel(item.getLowValue()));
         }
         else if (ChartType.ZBAR != type) {
            drawEntryLabel(layout, type, barWidth, yScale, item, itemLowPosX, totalWidth);
         }
         drawSegment(xPos, rowNum, left, layout.getMax(), top, bottom);
         
      }
      finally {
         onRender(elm, layout);
      }
      
      // The rule value comes from the primary axis at the same column index as the item.
      final int xPos0 = renderEntry(columnIndex, xPos, item, this.primaryAxis.getValueAt(columnIndex), tickSize, type,
         this.chartData.getNumberFormat(), size, elm, layout);
      
      if (xPos0 != layoutNumber) {
         elm.setLayer(xPos0);
      }
   }
   
   /**
    * Maps the item's first and last index and its high and low value through yScale and passes
    * them, with the bar edges itemLowPosX - totalWidth and itemLowPosX + totalWidth, to
    * drawBarShape; items that are not drawable are skipped.
    */
   private void drawEntryLabel(final AxisLayout layout, final ChartType type, final int animationBarWidth,
      final ChartLine yScale, final Tick item, final float itemLowPosX, final float totalWidth)
   {
      if (item.isDrawable()) {
         final float firstPosX = yScale.toPixelFloat(item.getFirstIndex());
         final float lastPosX = yScale.toPixelFloat(item.getLastIndex());
         final float rightLowPosX = itemLowPosX - totalWidth;
         final float rightHighPosX = itemLowPosX + totalWidth;
         final float line = yScale.toPixelFloat(item.getHighValue());
         final float tempHeight = yScale.toPixelFloat(item.getLowValue());
         drawBarShape(itemLowPosX, firstPosX, lastPosX, rightLowPosX, rightHighPosX, line, tempHeight, animationBarWidth,
            type, item, layout);
      }
   }
   
   /**
    * Draws the text of each column in up to five stacked rows at the bottom, or next to its value
    * for flag "f" columns; returns false when a slot is -1 or isRunning turns false, and
    * restoreCanvas runs in either case. Columns with any other flag draw nothing.
    */
   private boolean drawStackedLabels(final int barWidth, final AxisLayout codec)
   {
      final int columnTotal = this.chartData.getColumnCount();
      
      if (columnTotal > 0) {
         final int left = codec.getMin();
         final int right = codec.getMax();
         final int top = codec.getTop();
         final int bottom = codec.getBottom();
         drawRect(left, right, top, bottom);
         
         try {
            // right edge of the last label placed in each of the five rows
            final float[] positons = new float[5];
            for (int x = 0; x < positons.length; x++) {
               positons[x] = 0;
            }
            
            final ChartLine xScale = codec.getScaler();
            final ChartLine yScale = codec.getZoomedScaler();
            
            for (int i = 0; i < columnTotal; i++) {
               final AnnotationData column = this.chartData.getEntry(i);
               
               final int xPos0 = this.labelSlots[i];
               if (xPos0 == -1) {
                  return false;
               }
               
               final int xPos = xScale.toPixel(xPos0);
               final String label = column.getText();
               final float width = measureText(label);
               // Text is centered by default; text that would cross the left edge starts at the
               // column (alignment 1) and text crossing the right edge ends there (alignment -1).
               // With left 0, a column at 10 and text 40 wide, itemX would be -10, so the text
               // spans 10..50 instead.
               final float lowPosX = width / 2.0f;
               final float centerX = xPos;
               float itemX = centerX - lowPosX;
               float itemRightX = centerX + lowPosX;
               int alignment;
               if (itemX < left) {
                  itemRightX = centerX + width;
                  alignment = 1;
                  itemX = centerX;
               }
               else if (itemRightX > right) {
                  itemX = centerX - width;
                  itemRightX = centerX;
                  alignment = -1;
               }
               else {
                  alignment = 0;
               }
               
               final String flag = column.getFlag();
               // Flag "x" takes the lowest row whose last right edge is unset (0) or lies left of
               // this text, each row barWidth pixels above the one before; when all five rows are
               // busy the text is dropped.
               if ("x".equals(flag)) {
                  for (int t = 0; t < positons.length; t++) {
                     if (positons[t] == 0.0f || positons[t] < itemX) {
                        if (!isRunning()) {
                           return false;
                        }
                        drawTextAt(xPos, bottom - barWidth * t - getPadding(), bottom, alignment, label);
                        positons[t] = itemRightX;
                        break;
                     }
                  }
               }
               else if ("f".equals(flag)) {
                  // Flag "f" reads the value at the slot index, not the column index, and places
                  // the text half a padding above that value's pixel.
                  final long columnValue = this.chartData.getValueAt(xPos0);
                  final int xPos2 = yScale.toPixel(columnValue);
                  
                  if (!isRunning()) {
                     return false;
                  }
                  drawTextAt(xPos, xPos2 - getPadding() / 2, xPos2, alignment, label);
               }
            }
         }
         finally {
            // Runs on every exit from the loop, including the early returns for a -1 slot or a
            // stopped run.
            restoreCanvas();
         }
      }
      return true;
   }
   
   /**
    * Draws each item in the visible index range and, once the layout is complete, updates the
    * series' drag, zoom and spacing limits; returns false only when isRunning turns false.
    * onBeforeDraw precedes the items and onRender always follows in the finally block.
    */
   protected boolean drawFullDataset(final SeriesStyle elm, final ChartType source, final AxisLayout layout)
   {
      // draw bar boxes and labels (data) from left to right
      final int left = layout.getMin();
      final int right = layout.getMax();
      final int top = layout.getTop();
      final int bottom = layout.getBottom();
      final int dist = layout.getTickSpacing();
      final int barSize = layout.getLabelCount();
      final int barWidth = layout.getLabelGap();
      final ChartLine xScale = layout.getScaler();
      final ChartLine yScale = layout.getZoomedScaler();
      // Colored zero-based bars need a label gap of at least 4 with zero tick spacing and zero
      // label count.
      final boolean canDraw = barWidth >= 4 && dist == 0 && barSize == 0;
      final float barSize_ = xScale.getEffectiveScale();
      final float halfSizeWidth = barSize_ / 2.0f;
      final float barSizeChannelOffset = barSize;
      // Under 2 pixels per item after spacing and label count, zero-based bars collapse to a
      // single vertical line at the item center.
      final boolean tightSpace = barSize_ - dist - barSizeChannelOffset < 2.0f;
      
      drawRoundRect(left, right, top, bottom, barSize_);
      try {
         onBeforeDraw(elm, source, layout);
         
         final float factor = xScale.getZoom();
         final boolean isLine = ChartType.LINE == source;
         final float barHalfWidth;
         // Bar types other than LINE and BAR are narrowed by the label count times the zoom, or
         // times its square root from zoom 1 upward: item size 10, label count 2 and zoom 4 give a
         // half width of 5 - 2 * 2 = 1.
         if (!isLine && ChartType.BAR != source) {
            final float itemFactorSizeWidth = factor < 1 ? factor : (float)Math.sqrt(factor);
            barHalfWidth = halfSizeWidth - barSizeChannelOffset * itemFactorSizeWidth;
         }
         else {
            barHalfWidth = halfSizeWidth;
         }
         
         final float firstCenterPosX = xScale.toPixelFloat(-1L);
         final float firstRightPosX = firstCenterPosX + halfSizeWidth;
         final int rectWidth = layout.getWidth();
         final float leftPos = left;
         // The chart counts as overflowing when the center of the slot before item 0 is already
         // inside the plot, or that slot's right edge reaches more than 10% of the layout width
         // past the left edge.
         this.overflowing = firstCenterPosX >= leftPos || firstRightPosX - leftPos > rectWidth * 0.2f / 2.0f;
         
         // calculate first and last item of model to draw
         int firstToDraw = layout.getFirstVisibleIndex();
         int lastToDraw = layout.getLastVisibleIndex();
         // Line charts take one extra item on each side, bounded by the data, so items just
         // outside the view are also passed to drawColumn.
         if (isLine) {
            if (firstToDraw > 0) {
               firstToDraw--;
            }
            
            if (lastToDraw < getChartData().getCount() - 1) {
               lastToDraw++;
            }
         }
         
         // draw all items in visible index range
         for (int i = firstToDraw; i <= lastToDraw; i++) {
            if (!isRunning()) {
               return false;
            }
            
            final float posX = xScale.toPixelFloat(i);
            
            if (isLine) {
               final long value = this.chartData.getValueAt(i);
               // Values equal to Long.MAX_VALUE are skipped for lines and zero-based bars.
               if (value != Long.MAX_VALUE) {
                  drawColumn(posX, bottom, yScale.toPixel(value));
               }
               
            }
            else if (ChartType.ZBAR == source) {
               final long value = this.chartData.getValueAt(i);
               if (value != Long.MAX_VALUE) {
                  final int yPos = yScale.toPixel(value);
                  // Zero-based bars run between the pixel of 0 and the pixel of the value in
                  // either direction, clamped to the plot's top and bottom.
                  final int zeroPos = yScale.toPixel(0L);
                  final int startY = Math.min(yPos, zeroPos);
                  final int endY = Math.max(yPos, zeroPos);
                  final int topY = Math.max(startY, top);
                  final int bottomY = Math.min(endY, bottom);
                  final float startX = tightSpace ? posX : posX - barHalfWidth;
                  final float endX = tightSpace ? posX : posX + barHalfWidth;
                  final float topY0 = topY;
                  final float bottomY0 = bottomY;
                  final boolean drawColor = !tightSpace && canDraw;
                  drawLine(startX, endX, bottomY0, topY0, drawColor, this.chartData.getItem(i));
               }
            }
            else {
               // Remaining types draw the full bar through drawEntryLabel with the narrowed half
               // width.
               drawEntryLabel(layout, source, barWidth, yScale, this.chartData.getItem(i), posX, barHalfWidth);
            }
         }
         
         // Drag and zoom limits use the full item count, not the visible range, and are written
         // back only for a complete layout; the stored line width is the right edge of the slot
         // before item 0.
         if (layout.isComplete()) {
            final int totalCnt = this.chartData.getCount();
            adjustDragLimits(elm, left, right, xScale, barSize_, totalCnt);
            applyRightBound(elm, left, right, xScale, halfSizeWidth, totalCnt);
            elm.setLineWidth(firstRightPosX);
         }
         return true;
      }
      finally {
         onRender(elm, layout);
      }
   }
   
   /**
    * Derives pan and zoom limits from where the first and last bars lie and stores them in the
    * series' ChartMetrics; hovered series measure from the outer bar edges, others from the bar
    * centers.
    */
   private void adjustDragLimits(final SeriesStyle elm, final int left, final int right, final ChartLine xScale,
      final float barSize_, final int totalCnt)
   {
      // check item drag limit
      final boolean isHighlight = elm.isHovered();
      final float halfBar = barSize_ / 2.0f;
      final float firstCenterPosX = xScale.toPixelFloat(0L);
      final float lastCenterPosX = xScale.toPixelFloat(totalCnt - 1);
      
      final float firstLeftX = firstCenterPosX - (isHighlight ? halfBar : 0);
      final float lastRightX = (!isHighlight ? 0 : halfBar) + lastCenterPosX;
      final int plotWidth = right - left;
      
      final boolean canPanBack = elm.isFilled();
      float plotLeftXScaled = left;
      // The left limit moves right by 20% of the plot width, but at least one bar width, when the
      // series is filled or the first bar already sits more than a bar width right of the left
      // edge.
      if (canPanBack || firstLeftX > plotLeftXScaled + barSize_) {
         // 20% of the chart can stay empty at the left side
         plotLeftXScaled += Math.max(plotWidth * 0.2f, barSize_);
      }
      final float plotRightXScaled = right;
      
      // Diagnostic logging below runs only while Control.isAuthenticating() returns true and has
      // no effect on the limits.
      final boolean analyze = Control.isAuthenticating();
      if (analyze) {
         AppLog.info("oneBarWidth=" + barSize_ + "; canPanBack=" + canPanBack + "; plotLeftX=" + left //$NON-NLS-1$ //$NON-NLS-2$
            + "; firstBarX=" + firstCenterPosX + "; lastBarX=" + lastCenterPosX + "; firstBarLeftX=" + firstLeftX //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            + "; lastBarRightX=" + lastRightX + "; plotWidth=" + plotWidth + "; limitLeftX=" + plotLeftXScaled + "; limitRightX=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            + plotRightXScaled);
      }
      final double chartWidthScaleFactor = elm.getScale();
      // A series scale below 1 replaces the left limit: with a plot width of 1000 and scale 0.75
      // it becomes right - 250, whatever the 20% rule gave.
      if (chartWidthScaleFactor < 1.0) {
         final double plotWidthD = plotWidth;
         final float rightExtend = (float)(plotWidthD - chartWidthScaleFactor * plotWidthD);
         plotLeftXScaled = plotRightXScaled - rightExtend;
         if (analyze) {
            AppLog.info(" chartWidthScaleFactor=" + chartWidthScaleFactor + "; rightExtend=" + rightExtend + " => limitLeftX=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
               + plotLeftXScaled);
         }
      }
      // minDrag is negative when the last bar reaches past the right edge and maxDrag positive
      // when the left limit lies right of the first bar; setOffset receives them clamped to at
      // most 0 and at least 0.
      final float minDrag = plotRightXScaled - lastRightX;
      final float maxDrag = plotLeftXScaled - firstLeftX;
      if (analyze) {
         AppLog.info("  drag limits: min=" + minDrag + "; max=" + maxDrag); //$NON-NLS-1$ //$NON-NLS-2$
      }
      
      final ChartMetrics itemStyle = elm.getStyle();
      itemStyle.setOffset(Math.min(0.0f, minDrag), Math.max(0.0f, maxDrag));
      
      // Plot width over the width the bars occupy: 1000 pixels over 2000 gives 0.5, reduced to 0.4
      // for a filled series before it is passed on.
      final float maxWidth = plotWidth / (lastRightX - firstLeftX);
      // limits how far the chart may be zoomed out
      itemStyle.setScale(barSize_, canPanBack ? maxWidth * 0.8f : maxWidth, plotWidth);
      itemStyle.setRatioOnce(barSize_);
   }
   
   /**
    * Stores as style spacing how far the slot after the last bar would reach past the right edge,
    * but only while the last bar overlaps the plot; otherwise the spacing is set to 0. The width0
    * and fullHeight parameters carry the plot's left and right edges.
    */
   private void applyRightBound(final SeriesStyle elm, final int width0, final int fullHeight, final ChartLine xScale,
      final float halfBar, final int totalCnt)
   {
      // space past the right edge needed to show the bar after the last one
      float barScopeOffset = 0.0f;
      if (totalCnt > 0) {
         final float lastCenterX = xScale.toPixelFloat(totalCnt - 1);
         final float rightEdge = fullHeight;
         if (lastCenterX - halfBar < rightEdge && lastCenterX + halfBar >= width0) {
            // With right edge 500, the next slot centered at 510 and a half bar of 5, the spacing
            // becomes 15.
            final float nextRightX = xScale.toPixelFloat(totalCnt) + halfBar;
            if (nextRightX > rightEdge) {
               barScopeOffset = nextRightX - rightEdge;
            }
         }
      }
      
      elm.getStyle().setSpacing(barScopeOffset);
   }
   
   /**
    * Configures the primary axis for the widths at the visible ends and draws its labels and
    * markers, then does the same for the secondary axis with its own PositionTracker; returns
    * false if isRunning is false before or after the primary labels.
    */
   protected boolean drawAxes(final SeriesStyle elm, final float barSize_, final AxisLayout rectElement)
   {
      final int fullHeight = rectElement.getBottom();
      final boolean hasSecondary = this.secondaryAxis != null;
      // One item size of room per axis row, so two when a secondary axis exists.
      final float lastOffset = hasSecondary ? barSize_ * 2.0f : barSize_;
      final float startY = fullHeight - rectElement.getTop() - lastOffset;
      final float endY = startY / 2.0f;
      
      if (isRunning()) {
         final int firstIndex = rectElement.getFirstVisibleIndex();
         final int lastIndex = rectElement.getLastVisibleIndex();
         
         final long fullStartWidth = this.chartData.getWidthAt(firstIndex);
         final long fullEndWidth = this.chartData.getWidthAt(lastIndex);
         final boolean methodCall = elm.isOutlined();
         // Sparse primary rules use ALL regardless of the secondary axis; otherwise the mode
         // depends on whether a secondary axis exists.
         final PriceRules.Mode[] strategy = this.primaryAxis.isSparse() ? PriceRules.Mode.ALL
            : hasSecondary ? PriceRules.Mode.DUAL : PriceRules.Mode.PLAIN;
         this.primaryAxis.configure(strategy, fullStartWidth, fullEndWidth, methodCall);
         
         final int numX = this.primaryAxis.getCount();
         
         final PositionTracker tracker = new PositionTracker();
         // The label baseline is the vertical middle moved up by half of lastOffset: top 0, bottom
         // 200 and lastOffset 20 give endX = 200 - 20 - 90 = 90; secondary labels sit one item
         // size further down.
         final float endX = fullHeight - lastOffset - endY;
         final float rightWidth = measureText(" ");
         // Markers after the first must keep half the width of a sample time label away from
         // earlier ones, and label text must keep one space width between ranges.
         final float callerWidth = measureText("20:00") / 2.0f;
         // Label text is drawn only for clipped layouts; the secondary axis also needs
         // hasSecondaryAxis.
         final boolean showLine = rectElement.isClipped();
         
         for (int x = 0; x < numX; x++) {
            drawAxisLabel(false, this.primaryAxis, x, showLine, tracker, endX, rectElement, rightWidth, callerWidth);
         }
         
         if (!isRunning()) {
            return false;
         }
         
         if (hasSecondary) {
            final PositionTracker tracker2 = new PositionTracker();
            final float endY2 = endX + barSize_;
            this.secondaryAxis.configure(PriceRules.Mode.SECONDARY, fullStartWidth, fullEndWidth, methodCall);
            final int width = this.secondaryAxis.getCount();
            
            final boolean showLine2 = hasSecondaryAxis() && showLine;
            
            for (int x = 0; x < width; x++) {
               drawAxisLabel(true, this.secondaryAxis, x, showLine2, tracker2, endY2, rectElement, rightWidth,
                  callerWidth);
            }
         }
      }
      else {
         return false;
      }
      
      return true;
   }
   
   /**
    * Draws a horizontal rule at each multiple of the layout step across the zoomed scale's source
    * range, with formatted values beside them when the grid is shown; the chosen formatter is
    * stored on the layout. Returns false if isRunning turns false.
    */
   protected boolean drawTicks(final SeriesStyle elm, final float barSize, final long span, final AxisLayout layout)
   {
      final int left = layout.getMin();
      final int right = layout.getMax();
      final int bottom = layout.getBottom();
      final int width = layout.getCount();
      // The step must be positive: with zero or a negative step the loops below would not end.
      final long width1 = layout.getTimestamp();
      
      final ChartLine frame = layout.getZoomedScaler();
      final double min = frame.getSrcMin();
      // first tick: a multiple of the step at the start of the visible range
      long firstTick = 0;
      // Positive minima start at the smallest multiple at or above min: step 5 and min 12 give 15.
      // Otherwise the walk stops at the first multiple whose lower neighbour is at or below min,
      // so min -7 gives -5 and min -10 also gives -5.
      if (min > 0) {
         while (firstTick < min) {
            firstTick += width1;
         }
      }
      else {
         while (firstTick - width1 > min) {
            firstTick -= width1;
         }
      }
      
      final ValueFormatter tl = createAxisRange(width1, span);
      layout.setFormatter(tl);
      
      // Auto-scaled series place their labels at the right edge and center them; others use the
      // series start position.
      final int labelRight = elm.isAutoScale() ? right : elm.getStart();
      final int y = width - 2;
      final boolean center = elm.isAutoScale();
      final double max = frame.getSrcMax();
      // Rules extend by the layout count past the right edge, and the label's third coordinate is
      // that count minus 2.
      final int leftX = right + width;
      for (long x = firstTick; x <= max; x += width1) {
         final int xPos = frame.toPixel(x);
         if (!isRunning()) {
            return false;
         }
         drawMarker(left, xPos, leftX, xPos, false, false);
         
         // without 'Auto Scale' labels outside of the visible area are hidden
         if (elm.isGridShown() && (elm.isAutoScale() || xPos + barSize < bottom)) {
            drawStringAt(labelRight, xPos, y, tl.format(x, span), center);
         }
      }
      
      return true;
   }
   
   /**
    * valueToPixel measures labels with this same formatter, so any override changes both drawn and
    * measured label widths.
    */
   protected ValueFormatter createAxisRange(final long step, final long span)
   {
      return ValueFormats.chooseSmallFormat(step, span, this.chartData.getNumberFormat());
   }
   
   /**
    * Uses the source's own min and max, no accessory, and the series size as the available width.
    */
   public AxisLayout computeAxis(final SeriesStyle elm)
   {
      return computeViewport(elm, this.chartData.getMaxValue(), this.chartData.getMinValue(), false, elm.getSize());
   }
   
   /**
    * Builds the AxisLayout for a series, or returns null when the accessory and anchor leave no
    * width or the value-label room leaves no plot width. Pan corrections applied to the column
    * scale are mirrored into the series through pan and zoom, so a call changes the series state
    * as well as returning a layout.
    */
   public AxisLayout computeViewport(final SeriesStyle elm, final long maxValue, final long minValue,
      final boolean hasAccessory, final int fullRight)
   {
      // Accessory room is zero without an accessory, otherwise the item size, doubled with a
      // secondary axis, plus 2: item size 12 gives 26 with both axes.
      int accessoryWidth = getItemSize();
      final int slopeWidth = elm.getAnchor() > -1 ? elm.getAnchor() : 0;
      
      if (hasAccessory) {
         if (hasSecondaryAxis()) {
            accessoryWidth *= 2;
         }
         
         accessoryWidth += 2;
      }
      else {
         accessoryWidth = 0;
      }
      
      // The span from leftX0 to rightX1 is the one the step and the value scale below are built
      // on.
      final int leftX0 = elm.getEnd() + slopeWidth;
      final int rightX = fullRight - accessoryWidth - slopeWidth;
      if (rightX <= 0) {
         return null;
      }
      
      final int rightX1 = leftX0 + rightX;
      // rightW is the nice step for that span between minValue and maxValue, and sizes the label
      // room of a frozen series.
      final long rightW = computeStepSize(rightX, minValue, maxValue);
      // room for the value labels
      int width0 = 0;
      // Label room is the measured width for that step when frozen, the series padding or
      // getMinimumWidth otherwise, and 0 without a grid.
      if (elm.isGridShown()) {
         if (elm.isFrozen()) {
            width0 = valueToPixel(rightW);
         }
         else {
            width0 = elm.getPadding() > 0 ? elm.getPadding() : getMinimumWidth();
         }
      }
      
      // Auto-scaled series use their depth as left inset, others reserve the label room on the
      // left; the plot width subtracts both label room and depth from the series span in either
      // case.
      final int leftX1 = elm.getStart() + (elm.isAutoScale() ? elm.getDepth() : width0);
      final int rightX2 = elm.getSpan() - width0 - elm.getDepth();
      final int rightX3 = leftX1 + rightX2;
      // The pixel width of the columns is the plot width times the source scale, at least 1 pixel:
      // width 500 and scale 0.5 put the right end at leftX1 + 250.
      final double range = rightX2 * this.chartData.getScale();
      
      int rightX0Scaled = (int)(leftX1 + range);
      if (rightX0Scaled <= leftX1) {
         rightX0Scaled = leftX1 + 1;
      }
      
      // Checked after range is derived but before any scale is built, so a non-positive plot width
      // still returns null.
      if (rightX2 <= 0) {
         return null;
      }
      
      final ChartMetrics style = elm.getStyle();
      final int cols = style.getColumns();
      // The column scale covers rows .. rows + columns - 1 of the series style; a hovered series
      // gets half a column of margin on each side.
      double minZoom1F = style.getRows();
      double maxZoom1F = cols - 1 + minZoom1F;
      if (elm.isHovered()) {
         minZoom1F -= 0.5;
         maxZoom1F += 0.5;
      }
      final ChartLine xScale = new ChartLine(minZoom1F, maxZoom1F, leftX1, rightX0Scaled);
      elm.applyTo(xScale);
      final double barSize__ = xScale.getEffectiveScale();
      
      // keep the bars from leaving the plotting area on the left and right side
      final double halfBar = barSize__ / 2.0;
      // Edge corrections compare the outer edges of item 0 and of the last item with the plot's
      // pixel bounds.
      final float firstCenterPosX = xScale.toPixelFloat(0L);
      final float lastCenterPosX = xScale.toPixelFloat(this.chartData.getCount() - 1);
      final float firstLeftX = (float)(firstCenterPosX - halfBar);
      final float lastRightX = (float)(lastCenterPosX + halfBar);
      final boolean analyze = Control.isAuthenticating();
      if (analyze) {
         AppLog.info(" plotLeftX=" + leftX1 + "; leftBarLeft=" + firstLeftX + "; leftBarCenter=" + firstCenterPosX //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            + "; rightBarCenter=" + lastCenterPosX + "; rightBarRight=" //$NON-NLS-1$ //$NON-NLS-2$
            + lastRightX + "; plotRightXScaled=" + rightX0Scaled + "; barSize=" + barSize__); //$NON-NLS-1$ //$NON-NLS-2$
      }
      final float plotRightX = rightX0Scaled;
      final float wantZoomFixRight = plotRightX - lastRightX;
      final float plotLeftX = leftX1;
      final float haveZoomFixRight = plotLeftX - firstLeftX;
      final float factor = xScale.getZoom();
      if (analyze) {
         AppLog.info("  wantZoomFixRight=" + wantZoomFixRight + "; haveZoomFixRight=" + haveZoomFixRight + " | scaleFactor=" + factor); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }
      boolean panCompleted = false;
      // A gap right of the last bar is closed first, converted from pixels to scale units by the
      // zoom, and shifts of 0.1 or less are ignored: a 30-pixel gap at zoom 2 drags the scale by
      // 15 and pans the series by -15.
      if (wantZoomFixRight > 0) {
         final float zoomFixRightScaled = wantZoomFixRight / factor;
         
         if (analyze) {
            AppLog.info("   zoomPanFixRightScaled=" + zoomFixRightScaled); //$NON-NLS-1$
         }
         
         if (zoomFixRightScaled > 0.1) {
            xScale.dragBy(zoomFixRightScaled);
            elm.pan(-zoomFixRightScaled);
            panCompleted = true;
         }
      }
      
      // Only without a right correction: the space left of the first bar, less 20% of the plot
      // width for a filled series, is closed by at most the amount the last bar sticks out past
      // the right edge, so the shift cannot open a gap on the right.
      if (!panCompleted) {
         final boolean canPanBack = elm.isFilled();
         float wantZoomFixLeft = firstLeftX - plotLeftX;
         if (canPanBack) {
            wantZoomFixLeft -= rightX2 * 0.2f;
         }
         
         final float haveZoomFixLeft = lastRightX - plotRightX;
         if (analyze) {
            AppLog.info("  wantZoomFixLeft=" + wantZoomFixLeft + "; haveZoomFixLeft=" + haveZoomFixLeft + " | canPanBack=" + canPanBack); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
         }
         
         if (wantZoomFixLeft > 0 && haveZoomFixLeft > 0) {
            final float zoomFixLeft = Math.min(wantZoomFixLeft, haveZoomFixLeft);
            final float zoomFixLeftScaled = zoomFixLeft / factor;
            
            if (analyze) {
               AppLog.info("   zoomPanFixLeft=" + zoomFixLeft + "; zoomPanFixLeftScaled=" + zoomFixLeftScaled); //$NON-NLS-1$ //$NON-NLS-2$
            }
            
            if (zoomFixLeftScaled > 0.1) {
               xScale.dragBy(-zoomFixLeftScaled);
               elm.pan(zoomFixLeftScaled);
            }
         }
      }
      
      // A non-zero style padding drags the scale by that share of the plot width and passes the
      // same pixel amount to zoom: padding 0.1 on a 500-pixel plot gives 50.
      final float initDrag = elm.getStyle().getPadding();
      if (initDrag != 0) {
         // initial drag as a share of the plot width
         final float initDragDx = rightX2 * initDrag;
         if (Control.isAuthenticating()) {
            AppLog.info("apply initDragRate=" + initDrag + "; plotWidth=" + rightX2 + " => apply initDragDx=" + initDragDx); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
         }
         
         xScale.dragBy(initDragDx);
         elm.zoom(initDragDx);
      }
      
      final ChartType type = elm.getChartType();
      int animationBarWidth = elm.getStep();
      // Line series, or a step of 1, get one-pixel bars; a step of 1 or less is replaced by range
      // / columns, at least 1.
      final boolean lineCharts = type == ChartType.LINE || animationBarWidth == 1;
      if (animationBarWidth <= 1) {
         animationBarWidth = clampCount(cols, (int)range);
      }
      
      final int barLength = lineCharts ? 1 : animationBarWidth;
      // mod is 1 for an even bar length and 0 for an odd one, so bar2Length is the largest odd
      // length not above barLength.
      final int mod = Math.abs(barLength % 2 - 1);
      final int bar2Length = barLength - mod;
      final boolean notLine = ChartType.LINE != type;
      
      int bar4Length;
      int bar4Margin;
      int bar3Length;
      // Non-line bars of at least 7 pixels split into a middle of bar3Length and outer parts of
      // about 14% each, dropped when the middle would fall under 5 pixels: length 7 gives outer 1,
      // middle 5 and margin 1.
      if (!lineCharts && notLine && bar2Length >= 7) {
         bar4Length = (int)NumberFormats.roundHalfUp(bar2Length * 0.14);
         if (bar2Length - bar4Length * 2 < 5) {
            bar4Length = 0;
         }
         
         bar3Length = bar2Length - bar4Length * 2;
         bar4Margin = bar4Length;
      }
      else {
         bar3Length = barLength;
         bar4Length = 0;
         bar4Margin = 0;
      }
      
      // An even bar length moves one pixel from the middle to the outer part: length 10 first
      // gives outer 1 and middle 7 from 9, then outer 2, middle 6 and margin 1.
      if (!lineCharts && notLine && mod > 0 && barLength > 1) {
         bar4Length++;
         bar3Length--;
      }
      
      // The value scale is inset at both ends by the series start index plus half the bar spacing,
      // with maxValue given alongside the first bound.
      final float right0 = getBarSpacing() / 2.0f;
      final long left1 = (long)(leftX0 + elm.getStartIndex() + right0);
      final long right1 = (long)(rightX1 - elm.getStartIndex() - right0);
      final ChartLine yValueScale = new ChartLine(maxValue, minValue, left1, right1, true);
      return new AxisLayout(
         leftX1,
         rightX3,
         rightX2,
         rightX1,
         leftX0,
         rightX,
         rightW,
         width0,
         lineCharts,
         barLength,
         animationBarWidth,
         bar4Length,
         bar4Margin,
         bar3Length,
         xScale,
         yValueScale);
   }
   
   /**
    * Rescales the layout to the given totals before recomputing its visible range for the current
    * item count.
    */
   public void applyBounds(final AxisLayout layout, final MinMaxValue totalValue)
   {
      layout.rescale(totalValue);
      layout.computeVisibleRange(this.chartData.getCount());
   }
   
   /**
    * Width of the widest value label for a pane of the given height: the step is the one that
    * computeViewport picks for the height less the accessory.
    */
   public int measureWidth(final int height, final boolean hasAccessory)
   {
      // The accessory room matches computeViewport; a non-positive remainder returns 0 instead of
      // measuring.
      int accessoryWidth = 0;
      if (hasAccessory) {
         accessoryWidth = (hasSecondaryAxis() ? getItemSize() * 2 : getItemSize()) + 2;
      }
      
      final int span = height - accessoryWidth;
      if (span <= 0) {
         return 0;
      }
      
      return valueToPixel(computeStepSize(span, this.chartData.getMinValue(), this.chartData.getMaxValue()));
   }
   
   /**
    * Both the main-chart flag and an existing secondary axis are required.
    */
   public boolean hasSecondaryAxis()
   {
      return this.dualAxisEnabled && this.secondaryAxis != null;
   }

   /**
    * Width of a sample numeric label plus 3 pixels, used by computeViewport when a series has no
    * padding of its own.
    */
   public int getMinimumWidth()
   {
      return (int)(measureText("8.8888") + 3.0f);
   }
   
   /**
    * Pushes a bar position near either edge further toward that edge and leaves positions in the
    * middle alone: with minimum spacing 100 and width 400, distance 80 from left becomes 60,
    * distance 320 becomes 360, and 200 stays.
    */
   private int alignBar(final int left, final int right, final int bar)
   {
      final int leftDist = bar - left;
      final int minXSpace = getMinSpacing(right);
      
      final int newLeftDist;
      if (leftDist < minXSpace) {
         // The shift binds looser than the subtraction, so this is (minXSpace - leftDist) * 2.
         final int diff = minXSpace - leftDist << 1;
         newLeftDist = minXSpace - diff;
      }
      else {
         final int maxLeft = right - minXSpace;
         if (leftDist > maxLeft) {
            final int diff = leftDist - maxLeft << 1;
            newLeftDist = leftDist + diff;
         }
         else {
            newLeftDist = leftDist;
         }
      }
      
      final int newBarPos = left + newLeftDist;
      return newBarPos;
   }
   
   /**
    * At least a quarter of the width and 50 density-scaled pixels: width 400 at density 1 gives
    * 100.
    */
   private int getMinSpacing(final int right)
   {
      final float density50 = getDensity() * 50.0f;
      return Math.max(right >> 2, (int)density50);
   }
   
   /**
    * Draws one axis label and its marker when the entry falls within the plot; text and marker are
    * checked against the tracker separately, so a marker can be drawn where its text did not fit.
    * The first entry is placed with no spacing requirement against earlier ones.
    */
   private void drawAxisLabel(final boolean sec, final PriceRules axis, final int x, final boolean showLine,
      final PositionTracker tracker, final float verticalPaddingX, final AxisLayout layout, final float rightWidth,
      final float callerWidth)
   {
      final PriceRules.Entry elm = axis.getEntry(x);
      
      final int leftDist = elm.getValue();
      final int xPos3 = layout.getScaler().toPixel(leftDist);
      // Entries mapped outside min..max are skipped before any tracker check.
      if (xPos3 > layout.getMax()) {
         return;
      }
      
      if (xPos3 < layout.getMin()) {
         return;
      }
      
      // A marker too close to an earlier one suppresses both the text and the marker for this
      // entry.
      if (!tracker.isSpaceFree(xPos3, x == 0 ? 0.0f : callerWidth)) {
         return;
      }
      
      final String label = elm.getLabel();
      final int vertSize = (int)measureText(label);
      final float spaceFactor = x != 0 ? rightWidth : 0.0f;
      final int left = vertSize / 2;
      final int leftX1 = xPos3 - left;
      final int rightX = left + xPos3;
      final int width = layout.getWidth();
      // Text must stay within 0 .. width + 1 and keep one space width from earlier label ranges;
      // its range is recorded even when showLine hides the text, so hidden labels still reserve
      // room.
      if (leftX1 >= 0 && rightX <= width + 1 && tracker.canFit(leftX1, rightX, spaceFactor)) {
         if (showLine) {
            drawLabelText(xPos3, verticalPaddingX, label, vertSize, false, elm.isHighlighted(), elm.getStyle());
         }
         tracker.addRange(leftX1, rightX);
      }
      
      // Markers are drawn only for enabled layouts: the secondary axis uses drawMarker directly,
      // and the primary one goes through drawSeparator, which subclasses may extend.
      if (layout.isEnabled()) {
         final int bottom = layout.getBottom();
         if (sec) {
            drawMarker(xPos3, layout.getTop(), xPos3, bottom, sec, true);
         }
         else {
            drawSeparator(layout.getMin(), xPos3, layout.getTop(), bottom, layout);
         }
         tracker.addPosition(xPos3);
      }
   }
   
   /**
    * Subtracts half an item size, plus a full one with an accessory, from xPos and returns -1 when
    * nothing is left; otherwise it returns the measured width of the longest label for the step
    * that fits the remaining pixels, which is a pixel width rather than a column index.
    */
   public int getIndexAt(final int xPos, final boolean hasAccessory)
   {
      final int barSize = getItemSize();
      float numDays = barSize;
      
      numDays /= 2;
      numDays += hasAccessory ? getItemSize() : 0;
      final int xPos2 = xPos - (int)numDays;
      if (xPos2 <= 0) {
         return -1;
      }
      
      final long diff = pixelToValue(xPos2);
      return valueToPixel(diff);
   }
   
   /**
    * Width of the widest axis label for the given step.
    * 
    * @param diff 
    * @return -
    */
   protected int valueToPixel(final long diff)
   {
      // Formats the source total, max and min with the step's formatter and returns the floored
      // pixel width of the longest string.
      final String lstr = getLongestLabel(diff, this.chartData);
      int textLen1 = (int)Math.floor(measureText(lstr));
      
      return textLen1;
   }
   
   /**
    * Length is compared in characters, not pixels; ties keep the earlier string, so the total wins
    * over max and min labels of equal length.
    */
   private String getLongestLabel(final long diff, final ChartDataSource tm)
   {
      final long duration = tm.getSpan();
      final ValueFormatter tl = createAxisRange(diff, duration);
      
      String lstr = tl.format(tm.getTotal(), duration);
      String longDate = tl.format(tm.getMaxValue(), duration);
      if (longDate.length() > lstr.length()) {
         lstr = longDate;
      }
      
      longDate = tl.format(tm.getMinValue(), duration);
      if (longDate.length() > lstr.length()) {
         lstr = longDate;
      }
      
      return lstr;
   }
   
   /**
    * Step size for xPos pixels over the source's current min and max.
    */
   private long pixelToValue(final int xPos)
   {
      final long minValue = this.chartData.getMinValue();
      final long maxValue = this.chartData.getMaxValue();
      return computeStepSize(xPos, minValue, maxValue);
   }
   
   /**
    * The smallest allowed step is the span divided by the format's decimals, or 0 with no format
    * or zero decimals: span 100 and 2 decimals give 50.
    */
   private long computeStepSize(final int xPos, final long minValue, final long maxValue)
   {
      final long duration = this.chartData.getSpan();
      final PriceRule fn = this.chartData.getNumberFormat();
      final int decimals = fn == null ? 0 : fn.getDecimals();
      final long minRate = decimals != 0 ? duration / decimals : 0;
      return calculateNiceStep(xPos, minValue, maxValue, getItemSize(), minRate);
   }
   
   /**
    * Picks the smallest step of the form {1, 2, 5} * 10^n that is at least minStep and splits the range
    * into few enough parts for labels of the given size.
    * 
    * @param dim - available pixels
    * @param start - first value of the range
    * @param stop - second value of the range
    * @param textSize - size of the sample axis label text
    * @param minStep - smallest allowed step
    * @return a suitable step size
    */
   public static long calculateNiceStep(final int dim, final long start, final long stop, final double textSize, final long minStep)
   {
      long ns = 1;
      
      if (dim <= 0 || textSize <= 0) {
         return 1;
      }
      
      // The allowed label count is dim / 1.5 / textSize, truncated: 300 pixels at size 20 allow
      // 10, so a range of 1234 skips 1 to 100 (100 needs 12 parts) and returns 200, which needs 6.
      final int steps = (int)(dim / 1.5 / textSize);
      final long ws = Math.abs(start - stop);
      int[] steppings = NICE_STEPS;
      do {
         for (final int step : steppings) {
            final long value = step * ns;
            // When steps is 0 a step must exceed the whole range, and a zero range accepts the
            // first step at or above minStep.
            if (value >= minStep && ws / value <= steps) {
               return value;
            }
         }
         
         ns *= 10;
      } while (true);
   }
   
   /**
    * Pixels left after dh and rightX, scaled by frm, divided into slots of the given size:
    * fullRight 200, dh 50, rightX 50 and frm 1 with size 10 give 10.
    */
   public static int calculateLabelCount(final int dh, final int rightX, final int fullRight, final int size, final double frm)
   {
      final int barSize = (int)((fullRight - dh - rightX) * frm);

      return clampCount(size, barSize);
   }
   
   /**
    * A size of 0 is treated as 1 and the result is never below 1, so 5 pixels at size 10 still
    * give 1.
    */
   private static int clampCount(final int size, final int barSize)
   {
      int retVal = barSize / (size == 0 ? 1 : size);
      if (retVal < 1) {
         retVal = 1;
      }
      return retVal;
   }
   
   /**
    * Builds a vertical gradient at the layout's horizontal center from top to bottom, the integer
    * halving dropping any half pixel. Android's LinearGradient needs one color per stop, so
    * elm.getIndices() must supply exactly two colors for the 0 and 1 stops.
    */
   public static LinearGradient createGradient(final SeriesStyle elm, final AxisLayout layout, final Shader.TileMode tileMode)
   {
      final float[] points = { 0f, 1f };
      final LinearGradient shader = new LinearGradient((layout.getMin() + layout.getMax()) / 2,
         layout.getTop(),
         (layout.getMin() + layout.getMax()) / 2,
         layout.getBottom(),
         elm.getIndices(),
         points,
         tileMode);
      return shader;
      
   }
   
   /**
    * Pixel width of text; axis label spacing, stacked label alignment and every label width
    * measure in this class depend on it.
    */
   protected abstract float measureText(String text);
   protected abstract int renderEntry(int columnIndex, int xPos, Tick item, long ruleValue, long timeStep,
      ChartType drawMode, PriceRule format, int size, SeriesStyle elm, AxisLayout layout);
   protected abstract void drawBarShape(float xPos, float firstPosX, float lastPosX, float rightLowPosX, float rightHighPosX, float maxYPos, float y2, int animationBarWidth,
      final ChartType type, final Tick item, final AxisLayout layout);
   protected abstract int getItemSize();
   protected abstract int getOffset();
   protected abstract void drawLine(float startX, float endX, float bottomY, float topY, boolean drawColor, Tick item);
   protected abstract void drawLimitLine(float referenceX, int yPos);
   protected abstract void drawColumn(float xPos, int bottom, int yPos);
   protected abstract void drawLabelText(int xPos, float yPos, String label, int labelWidth, boolean secondary, boolean highlighted, LabelStyle.Width labelStyle);
   /**
    * Scale applied to the 50-pixel minimum in getMinSpacing; 1 unless overridden.
    */
   protected float getDensity()
   {
      return 1.0f;
   }
   protected abstract void drawRect(int left, int right, int top, int bottom);
   protected abstract void drawRoundRect(int left, int right, int top, int bottom, float barSize);
   protected abstract void drawSegment(int xPos, int rowNum, int left, int right, int top, int bottom);
   protected abstract void drawTextAt(int xPos, int yPos, int baseY, int alignment, String text);
   protected abstract void drawMarker(int x1, int y1, int x2, int y2, boolean secondary, boolean axisLabel);
   /**
    * Draws the vertical separator at a primary axis label; subclasses may add to it.
    */
   protected void drawSeparator(final int anchor, final int x1, final int y1, final int y2, final AxisLayout layout)
   {
      // The base version draws only a vertical axis marker at x1 from y1 to y2.
      drawMarker(x1, y1, x1, y2, false, true);
   }
   protected abstract void drawStringAt(int x, int yPos, int y, String label, boolean center);
   protected abstract void drawCursorDetails(int left, int top, boolean dataLabels);
   protected abstract void drawGradientRect(int x1, int y1, int x2, int y2);
   protected abstract int getPadding();
   protected abstract void onRender(SeriesStyle elm, AxisLayout layout);
   protected void onBeforeDraw(SeriesStyle elm, ChartType source, AxisLayout layout)
   {}
   protected boolean supportsZoom() {return false;}
   /**
    * An override returning false stops each drawing loop in this class at its next check, and the
    * draw methods then report false.
    */
   protected boolean isRunning() {return true;}
   /**
    * Called first by drawWithViewport with the layout bounds, before the range check.
    */
   protected void prepareClip(final int left, final int bottom, final int right, final int top)
   {}
   protected abstract void restoreCanvas();
   /**
    * Half of this spacing insets each end of the value scale in computeViewport.
    */
   protected float getBarSpacing()
   {
      return 1.0f;
   }
}
