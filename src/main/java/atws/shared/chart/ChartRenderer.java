/*
 * Draws one chart series onto an Android Canvas for BaseBarRenderer. The base class calls the
 * overridden hooks here for background, bars, lines, markers, labels, crosshair and tooltip, and
 * this class supplies the paints, the ChartStyle colors and the text metrics. drawChart binds the
 * canvas and style for the length of one render and then hands off to drawWithViewport, so every
 * hook may only run inside that call. Every hook shares the one textPaint and sets the color,
 * style and antialiasing it needs before drawing. Text metrics are measured once and then cached.
 * Tooltip building also records the latest date and price as a CursorLabel.
 */
package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;

import app.color.Color2;
import app.control.PriceRule;
import atws.shared.localization.AppResources.DimenIds;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.localization.AppResources;
import atws.shared.util.CanvasTextUtils;
import atws.shared.util.UiUtils;
import chart.AxisLayout;
import chart.BaseBarRenderer;
import chart.CalendarFormat;
import chart.ChartDataSource;
import chart.ChartType;
import chart.ChartData.Annotation;
import chart.LabelStyle;
import chart.ChartLine;
import chart.SeriesStyle;
import chart.Tick;
import chart.ValueFormats;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class ChartRenderer extends BaseBarRenderer {

   /**
    * Radii of the two concentric circles that drawLimitLine paints, big first and small on top.
    */
   private static final int cursorRadiusSmall = AppResources.getDimensionPixels(DimenIds.chart_cursor_radius_small);
   private static final int cursorRadiusBig = AppResources.getDimensionPixels(DimenIds.chart_cursor_radius_big);
   /**
    * Dash pattern of 1 pixel on and 2 off, used by drawMarker for dashed markers.
    */
   private static final DashPathEffect dashEffect = new DashPathEffect(new float[]{1, 2}, 0);
   /**
    * Four density units in pixels; it pads label text and is added twice to every pixel from
    * valueToPixel.
    */
   private static final float textPadding = UiUtils.getScaleFactor() * 4f;
   /**
    * Floor for the tooltip text size when renderEntry shrinks the tooltip to fit.
    */
   private static final float minTextSize = UiUtils.getScaleFactor() * 7f;

   /**
    * Font spacing plus 1, computed on the first drawChartContent call; it stays 0 before that, so
    * getPadding returns 0 until the first draw.
    */
   private int lineHeight;
   /**
    * Width of two spaces; it is the base width of the annotation triangle in drawTextAt.
    */
   private float spaceWidth;
   /**
    * Zero means unset. getBarSpacing then loads it from resources, and setLineSize can override
    * it.
    */
   private int lineSize;
   private final int barOpenCloseHeight = AppResources.getDimensionPixels( DimenIds.chart_bar_open_close_height);
   /**
    * Half the open/close tick thickness; each tick rectangle reaches this far above and below its
    * price pixel.
    */
   private final float halfBarHeight = barOpenCloseHeight / 2f;
   private ChartStyle chartModel;
   /**
    * Non-null only while drawChart runs, because it is cleared afterwards.
    */
   private Canvas canvas;
   /**
    * Reported through isRunning; disableDrawing clears it, and nothing in this class sets it back.
    */
   private boolean drawEnabled = true;
   /**
    * Null while the cursor is disabled, which makes drawCursorDetails do nothing and getTouchInfo
    * return null.
    */
   private ChartLabels cursorHandler;
   /**
    * Replaced each time tooltip rows are built, so it holds the latest date and price.
    */
   private CursorLabel cursorLabel;

   private final Paint textPaint = new Paint();
   /**
    * Used only for markers; the constructor makes it a stroke, and drawMarker sets its color, dash
    * and width on each call.
    */
   private final Paint linePaint = new Paint();

   /**
    * The -1 values mark metrics not yet measured; getItemSize and getOffset fill them on first
    * use.
    */
   private int fontSpacing = -1;
   private int textHeight = -1;
   private int fontDescent = -1;
   private final RectF rectBuffer = new RectF();
   private final RectF tooltipRect = new RectF();
   /**
    * Zero means unset; after the first tooltip it can only decrease, so tooltip text never grows
    * back between renders.
    */
   private float maxTooltipTextSize = 0;
   private float tooltipWidth;

   ChartRenderer(ChartDataSource dataSource, boolean borderOnly, BaseBarRenderer parentRenderer) {
      super(dataSource, borderOnly, parentRenderer);
      linePaint.setStyle(Paint.Style.STROKE);
      linePaint.setStrokeWidth(1f);
   }

   protected Canvas getCanvas() {
      return canvas;
   }

   protected ChartStyle getChartModel() {
      return chartModel;
   }

   CursorLabel getCursorLabel() {
      return cursorLabel;
   }

   @Override
   protected float getDensity() {
      return UiUtils.getScaleFactor();
   }

   @Override
   protected float measureText(String text) {
      return textPaint.measureText(text);
   }

   @Override
   protected int getPadding() {
      return lineHeight;
   }

   @Override
   protected boolean isRunning() {
      return drawEnabled;
   }

   @Override
   protected float getBarSpacing() {
      if (lineSize == 0) {
         lineSize = AppResources.getDimensionPixels(DimenIds.chart_line_size);
      }
      return lineSize;
   }

   /**
    * Ignores the radius and only clips. The save pushes canvas state that onRender pops, so each
    * call must be paired with one, or the canvas save stack keeps growing.
    */
   @Override
   protected void drawRoundRect(int left, int right, int top, int bottom, float radius) {
      canvas.save();
      canvas.clipRect(left, top, right, bottom);
   }

   @Override
   protected void onRender(SeriesStyle series, AxisLayout axisLayout) {
      canvas.restore();
   }

   /**
    * Clips rather than paints, pushing a save that restoreCanvas must pop.
    */
   @Override
   protected void drawRect(int left, int right, int top, int bottom) {
      canvas.save();
      canvas.clipRect(left, top, right, bottom);
   }

   @Override
   protected void restoreCanvas() {
      canvas.restore();
   }

   protected ChartLabels createCursorHandler() {
      return new ChartLabels(getChartData().getLabelInfo());
   }

   protected void disableDrawing() {
      drawEnabled = false;
   }

   /**
    * Enabling keeps an existing handler, so its state survives repeated calls; disabling drops it.
    */
   void setCursorEnabled(boolean flag) {
      if (flag) {
         if (this.cursorHandler == null) {
            this.cursorHandler = createCursorHandler();
         }
      } else {
         this.cursorHandler = null;
      }
   }

   @Override
   protected void onBeforeDraw(SeriesStyle series, ChartType type, AxisLayout axisLayout) {
      boolean background = false;
      if (series.getTarget() == SeriesStyle.PaintTarget.BACKGROUND) {
         LinearGradient gradient = BaseBarRenderer.createGradient(series, axisLayout, Shader.TileMode.REPEAT);
         textPaint.setStyle(Paint.Style.FILL);
         textPaint.setShader(gradient);
         background = true;
      } else if (series.isSelected() && type == ChartType.ZBAR) {
         textPaint.setStyle(Paint.Style.FILL);
         textPaint.setColor(getChartModel().getFillRegion());
         background = true;
      }
      if (background) {
         ChartLine s = axisLayout.getScaler();
         float left = s.toPixelFloat(0);
         // The band spans from the first to the last data index; with a count of 1 both edges fall
         // on the same pixel and the rectangle has no width.
         float right = s.toPixelFloat(getChartData().getCount() - 1);
         canvas.drawRect(left, axisLayout.getTop(), right, axisLayout.getBottom(), textPaint);
         // The shader is cleared because later hooks reuse textPaint and expect plain colors.
         textPaint.setShader(null);
      }
   }

   @Override
   protected int valueToPixel(long value) {
      // For example, at scale factor 2 textPadding is 8, so every base pixel moves 16 pixels.
      return (int) (super.valueToPixel(value) + textPadding * 2);
   }

   /**
    * Draw a single render.
    */
   public boolean drawChart(Canvas canvas, float textSize, ChartStyle style, SeriesStyle series, AxisLayout axisLayout) {
      // The fields are set before drawing because the hooks called from drawChartContent read
      // canvas and chartModel.
      this.canvas = canvas;
      this.chartModel = style;
      initTextSize(textSize);
      boolean result = drawChartContent(textSize, series, axisLayout);
      // The canvas is released so no hook can draw on it outside a render.
      this.canvas = null;
      return result;
   }

   protected boolean drawChartContent(float textSize, SeriesStyle series, AxisLayout axisLayout) {
      // Computed once from the text size of the first render; later size changes don't update it.
      if (lineHeight == 0) {
         lineHeight = (int) (textPaint.getFontSpacing() + 1);
         spaceWidth = textPaint.measureText("  ");
      }

      return drawWithViewport(series, axisLayout);
   }

   /**
    * Sets the paint's size and typeface and then primes the cached metrics, which getItemSize
    * measures only on its first call.
    */
   void initTextSize(float textSize) {
      configurePaint(this.textPaint, textSize);
      getItemSize();
   }
   
   /**
    * Shared with measureTextWidth so that measured widths match drawn text.
    */
   static void configurePaint(Paint paint, float textSize) {
       paint.setTextSize(textSize);
       paint.setTypeface(Typeface.MONOSPACE);
   }

   @Override
   protected void drawColumn(float xPos, int fromValue, int toValue) {
      if (toValue == Integer.MAX_VALUE) {
         return; // no data
      }
      textPaint.setAntiAlias(false);
      textPaint.setColor(chartModel.getFillBottom());
      canvas.drawLine(xPos, fromValue, xPos, toValue, this.textPaint);
   }

   @Override
   protected void drawBarShape(float openX, float highY, float lowY, float leftX, float rightX, float openY,
         float closeY, int width, ChartType type, Tick tick, AxisLayout axisLayout) {
      float barWidth = rightX - leftX;
      int color = getBarColor(tick, false);

      textPaint.setAntiAlias(true);

      boolean supportsZoom = supportsZoom();
      if (type == ChartType.BAR && !supportsZoom) {
         textPaint.setColor(color);
         textPaint.setStyle(Paint.Style.FILL);

         if (openY == highY && highY == lowY && lowY == closeY) {
            // no movement
            rectBuffer.set(leftX, openY - halfBarHeight, rightX, openY + halfBarHeight);
            canvas.drawRect(rectBuffer, textPaint);
         } else {
            float barLeft;
            float barRight;

            // Bars wider than 3 pixels get a filled body; narrower ones get a single high-low
            // line.
            if (width > 3) {
               // For example, a bar 20 wide with an optimal width of 12 has an excess of 8, so
               // halfWidth is 10 - 2 = 8 and the bar becomes 16 wide.
               float excess = barWidth - ChartPainter.optimalBarWidth;
               if (excess > 0) {
                  // narrow the bar around its center when it is wider than optimal
                  float halfWidth = barWidth / 2f - excess / 4f;
                  barLeft = openX - halfWidth;
                  barRight = halfWidth + openX;
                  barWidth = barRight - barLeft;
               } else {
                  barLeft = leftX;
                  barRight = rightX;
               }
               // the high-low body takes the middle third of the bar
               float inset = barWidth / 3f;
               rectBuffer.set(barLeft + inset, highY - halfBarHeight, barRight - inset, lowY + halfBarHeight);
               canvas.drawRect(rectBuffer, textPaint);
            } else {
               textPaint.setStyle(Paint.Style.STROKE);
               canvas.drawLine(openX, highY, openX, lowY, textPaint);
               barLeft = leftX;
               barRight = rightX;
            }

            // open tick on the left, close tick on the right
            rectBuffer.set(barLeft, openY - halfBarHeight, openX, openY + halfBarHeight);
            canvas.drawRect(rectBuffer, textPaint);

            rectBuffer.set(openX, closeY - halfBarHeight, barRight, closeY + halfBarHeight);
            canvas.drawRect(rectBuffer, textPaint);
         }
      } else {
         float barLeft;
         float barRight;
         // Zoomed bars use 80% of the slot width, centered on openX.
         if (type == ChartType.BAR && supportsZoom) {
            float halfWidth = barWidth * 0.4f;
            barLeft = openX - halfWidth;
            barRight = halfWidth + openX;
         } else {
            barLeft = leftX;
            barRight = rightX;
         }

         // draw line (stroke)
         textPaint.setColor(chartModel.getPrimaryText());
         textPaint.setStyle(Paint.Style.STROKE);
         canvas.drawLine(openX, highY, openX, lowY, textPaint);

         // draw open/close line
         textPaint.setColor(color);
         float top;
         float bottom;
         // Pixel y grows downward, so the smaller of open and close is the top; the rectangle
         // needs its edges in order.
         if (openY < closeY) {
            top = openY;
            bottom = closeY;
         } else {
            top = closeY;
            bottom = openY;
         }
         rectBuffer.set(barLeft, top - halfBarHeight, barRight, bottom + halfBarHeight);
         textPaint.setStyle(Paint.Style.FILL);
         canvas.drawRect(rectBuffer, textPaint);
      }

      if (ChartSubscription.debugEnabled) {
         drawVerticalLabel(openX, highY, lowY, leftX, rightX, tick, axisLayout);
      }
   }

   private void drawVerticalLabel(float openX, float highY, float lowY, float leftX, float rightX, Tick tick, AxisLayout axisLayout) {
      // debug overlay: tick values as vertical text and the bar bounds
      final float oldSize = textPaint.getTextSize();
      final Paint.Style oldStyle = textPaint.getStyle();
      try {
         canvas.save();
         try {
            textPaint.setColor(chartModel.getFillBottom());
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            textPaint.setTextSize(11);
            final long tickTime = tick.getTime();
            Date tickDate = new Date(tickTime);
            final String st = tickTime + " H:" + tick.getHigh() + " L:" + tick.getLow() + " C:" + tick.getClose() + " " + tickDate;
            final float textWidth = textPaint.measureText(st);

            // The text goes above the high when its length plus 2 pixels stays below the axis top;
            // otherwise it is drawn from -textWidth so that it sits below the low.
            if (highY - textWidth - 2 > axisLayout.getTop()) {
               // above
               canvas.translate(openX, highY - 2);
               canvas.rotate(-90, 0, 0);
               canvas.drawText(st, 0, 0, textPaint);
            } else {
               // below
               canvas.translate(openX, lowY - 2);
               canvas.rotate(-90, 0, 0);
               canvas.drawText(st, -textWidth, 0, textPaint);
            }
            textPaint.setTextSize(oldSize);
         } finally {
            canvas.restore();
         }

         textPaint.setColor(Color2.BLUE);
         textPaint.setStyle(Paint.Style.STROKE);
         canvas.drawRect(leftX, lowY, rightX, highY, textPaint);
      } finally {
         textPaint.setStyle(oldStyle);
      }
   }

   @Override
   protected void drawLimitLine(float pixel, int y) {
      textPaint.setStyle(Paint.Style.FILL);
      textPaint.setColor(chartModel.getXcrossCircle());
      canvas.drawCircle(pixel, y, cursorRadiusBig, textPaint);
      textPaint.setColor(chartModel.getCrossLine());
      canvas.drawCircle(pixel, y, cursorRadiusSmall, textPaint);
   }

   /**
    * Color rules, checked in order. Zoom gives the axis-label color for every tick. An open or
    * close equal to Long.MAX_VALUE gives the volume color. An unchanged price gives the axis-label
    * color unless the bar is filled. Otherwise the tick is down when open exceeds close and up
    * when it doesn't.
    */
   protected int getBarColor(Tick tick, boolean filled) {
      boolean supportsZoom = supportsZoom();
      if (supportsZoom) {
         return chartModel.getAxisLabel();
      }

      if (tick.getOpen() == Long.MAX_VALUE || tick.getClose() == Long.MAX_VALUE) {
         return chartModel.getVolumeBar();
      }

      if (tick.getOpen() == tick.getClose() && !filled) {
         return chartModel.getAxisLabel();
      }

      return tick.getOpen() > tick.getClose() ? chartModel.getTickDown() : chartModel.getTickUp();
   }

   @Override
   protected void drawLine(float left, float right, float bottom, float top, boolean isVolume, Tick tick) {
      textPaint.setAntiAlias( true);
      if (right != left) {
         textPaint.setStyle(Paint.Style.FILL);
         final int barColor = getBarColor( tick, true);
         textPaint.setColor(barColor);
         rectBuffer.set( left, top, right, bottom);
         canvas.drawRect(rectBuffer, textPaint);
         if (isVolume) {
            textPaint.setStyle(Paint.Style.STROKE);
            int color = chartModel.getFillBottom();
            // The volume outline takes the bar color's alpha, so a faded bar also gets a faded
            // outline.
            color = Color2.withAlpha(Color.alpha(barColor), color);
            textPaint.setColor(color);
            canvas.drawRect(rectBuffer, textPaint);
         }
      } else {
         textPaint.setStyle(Paint.Style.STROKE);
         textPaint.setColor( chartModel.getGraphLine());
         canvas.drawLine(left, bottom, left, top, textPaint);
      }
   }

   @Override
   protected void drawGradientRect(int left, int top, int right, int bottom) {
      if (getChartModel().isGridVisible()) {
         textPaint.setAntiAlias(false);
         textPaint.setColor(chartModel.getGridLine());
         canvas.drawLine(left, top, right, bottom, textPaint);
      }
   }

   /**
    * Fills the area between the given corners with the chart background.
    */
   protected void drawBackground(int left, int bottom, int right, int top) {
      textPaint.setShader(null);
      textPaint.setStyle(Paint.Style.FILL);
      textPaint.setColor(chartModel.getBackground());
      canvas.drawRect(left, top, right, bottom, textPaint);
   }

   @Override
   protected void drawMarker(int x1, int y1, int x2, int y2, boolean isLast, boolean isDashed) {
      // Vertical markers (x1 == x2) use the axis-line color and all others the rules color; the
      // last marker is drawn 2 pixels wide.
      linePaint.setColor(x1 == x2 ? chartModel.getAxisLine() : chartModel.getRules());
      linePaint.setAntiAlias(true);
      linePaint.setPathEffect(isDashed ? dashEffect : null);
      linePaint.setStrokeWidth(isLast ? 2f : 1f);
      canvas.drawLine(x1, y1, x2, y2, linePaint);
   }

   @Override
   protected int getItemSize() {
      if (textHeight < 0) {
         Rect bounds = new Rect();
         textPaint.getTextBounds("9", 0, 1, bounds);
         textHeight = bounds.height();
         fontSpacing = (int) textPaint.getFontSpacing();
      }

      return fontSpacing;
   }

   @Override
   protected int getOffset() {
      if (fontDescent < 0) {
         fontDescent = textPaint.getFontMetricsInt().descent;
      }

      return fontDescent;
   }

   /**
    * A new Paint is set up the same way as textPaint, so widths can be measured without a render.
    */
   static int measureTextWidth(String text, int size) {
      Paint paint = new Paint();
      configurePaint(paint, size);
      return (int) paint.measureText(text);
   }

   @Override
   protected void drawStringAt(int x, int y, int itemWidth, String text, boolean trimSpace) {

      textPaint.setColor(chartModel.getLabelText());
      textPaint.setStyle(Paint.Style.FILL);
      textPaint.setAntiAlias(true);

      int textWidth = (int) textPaint.measureText(text);
      float xOffset = itemWidth > textWidth ? itemWidth - textWidth : 0;
      if (trimSpace) {
         xOffset = Math.min(xOffset, textPadding);
      }
      // Here y is the top of the slot, and the baseline sits textHeight plus padding below it.
      canvas.drawText(text, x + xOffset, y + textHeight + textPadding, textPaint);
      textPaint.setAntiAlias(false);
   }

   @Override
   protected void drawLabelText(int x, float y, String text, int w, boolean wasThinned, boolean dimmed, LabelStyle.Width width) {
      textPaint.setAntiAlias(true);
      final int color = chartModel.getLabelText();
      textPaint.setColor(dimmed ? Color2.withAlpha(127, color) : color);
      textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      textPaint.setTypeface(Typeface.create(textPaint.getTypeface(), width == LabelStyle.Width.BROAD ? Typeface.BOLD : Typeface.NORMAL));
      int left = x - w / 2;
      // The baseline is the font spacing minus the descent below y.
      float baseline = getItemSize() + y - getOffset();
      CanvasTextUtils.drawAlignedText(canvas, textPaint, text, 54, left, baseline, w);
      // A thinned label gets a 3-pixel tick running down from y.
      if (wasThinned) {
         canvas.drawLine(x, y + 3, x, y, textPaint);
      }
   }

   @Override
   protected void drawTextAt(int x, int y, int markerY, int lineIdx, String text) {
      textPaint.setAntiAlias(true);
      Path path = new Path();
      float spaceWidth = this.spaceWidth;
      float height = lineHeight * 0.8f;
      {
         path.moveTo(x, markerY);
         path.lineTo(x + spaceWidth / 2, markerY - height);
         path.lineTo(x - spaceWidth / 2, markerY - height);
         path.lineTo(x, markerY);

         textPaint.setColor(Color2.rgb(219, 1, 15));
         textPaint.setStyle(Paint.Style.FILL);
         canvas.drawPath(path, textPaint);
         textPaint.setColor(Color2.rgb(182, 53, 40));
         textPaint.setStyle(Paint.Style.STROKE);
         canvas.drawPath(path, textPaint);
         float width = measureText(text);
         float xpos = x;
         textPaint.setColor(chartModel.getAnnotation());
         textPaint.setStyle(Paint.Style.FILL);
         if (lineIdx == 0) {
            xpos -= (width / 2);
         } else if (lineIdx == -1) {
            xpos -= (width);
         }
         canvas.drawText(text, xpos, y, textPaint);
         textPaint.setColor(chartModel.getCrosshair());
         canvas.drawLine(x, y, x, markerY - height, textPaint);
      }

      textPaint.setAntiAlias(false);
   }

   @Override
   protected void prepareClip(int left, int top, int right, int bottom) {
      // Covers the region with the fade color only when highlighting is off.
      if (!getChartModel().isHighlightEnabled()) {
         textPaint.setColor(getChartModel().getFadeColor());
         textPaint.setStyle(Paint.Style.FILL);
         canvas.drawRect(left, bottom, right, top, textPaint);
      }
   }

   @Override
   protected void drawSegment(int x1, int y1, int mMinELeft, int mMaxX,
         int mMinY, int mMaxY) {
      int flags = textPaint.getFlags();

      textPaint.setStyle(Paint.Style.STROKE);
      textPaint.setStrokeWidth(1f);
      textPaint.setColor(chartModel.getCrossLine());
      if (y1 >= mMinY && y1 <= mMaxY) {
         canvas.drawLine(mMinELeft, y1, mMaxX, y1, textPaint);
      }
      if (x1 >= mMinELeft && x1 <= mMaxX) {
         canvas.drawLine(x1, mMinY, x1, mMaxY, textPaint);
      }
      textPaint.setFlags(flags);
   }

   @Override
   protected int renderEntry(int idx, int x, Tick tick, long timestamp, long precision, ChartType mChartType,
         PriceRule priceRule, int r, SeriesStyle series, AxisLayout axisLayout) {
      final float alpha = series.getOffset();
      final boolean isTouchStarted = series.isLocked();
      final int xVal = series.getLayer();
      final int minX = axisLayout.getMin();
      final int width = axisLayout.getWidth();
      final int size = series.getSize();
      final float oldSize = textPaint.getTextSize();

      // For example, r = 10 gives size 13 while the series is locked and 11 when it is not.
      float scale1 = r * (isTouchStarted ? 1.3f : 1.1f);
      if (maxTooltipTextSize == 0) {
         maxTooltipTextSize = scale1;
      } else {
         maxTooltipTextSize = Math.min(maxTooltipTextSize, scale1);
      }

      textPaint.setTextSize(scale1);
      // The ascent is negative; its absolute value is the unit for padding, row spacing and the
      // top gap.
      float fontHeight1 = Math.abs(textPaint.getFontMetricsInt().ascent);

      List<Annotation> items = buildTooltipRows(idx, CalendarFormat.DATE_TIME.format(new Date(timestamp)), tick, precision, mChartType, priceRule, isTouchStarted, series.getRenderer());
      int numLines = items.size();
      float y = fontHeight1 * 0.2f;
      float lineHight1 = fontHeight1 + fontHeight1 * .9f;
      float goodRectHeight1 = (numLines * lineHight1) + y;
      float leftTextWidth = maxLeftTextWidth(items);
      // Width is three ascent units of padding plus the widest title and the widest description.
      float goodRectWidth1 = fontHeight1 + leftTextWidth + fontHeight1 + maxRightTextWidth(items) + fontHeight1;

      // The box may use 80% of the chart width and the whole series size. For example, width 400
      // allows 320, so a 400-wide box gives a scale of 0.8.
      final float scale = Math.min((width * 0.8f) / goodRectWidth1, (size / goodRectHeight1));

      if (scale < 1) {
         // shrink the text so the tooltip fits the chart
         float scale2 = Math.max(scale1 * scale, minTextSize);
         maxTooltipTextSize = Math.min(maxTooltipTextSize, scale2);
         textPaint.setTextSize(maxTooltipTextSize);
         fontHeight1 = Math.abs(textPaint.getFontMetricsInt().ascent);
         y = 0.2f * fontHeight1;
         lineHight1 = fontHeight1 + 0.9f * fontHeight1;
         goodRectHeight1 = y + (numLines * lineHight1);
         leftTextWidth = maxLeftTextWidth(items);
         goodRectWidth1 = fontHeight1 + leftTextWidth + fontHeight1 + maxRightTextWidth(items) + fontHeight1;
      }
      // tooltipWidth holds the widest tooltip width seen. It only grows, to keep the box from
      // jittering.
      tooltipWidth = Math.max(goodRectWidth1, tooltipWidth);

      float rightPos = minX + width - tooltipWidth;
      int xMid = x - minX;

      float xPos;
      // An xVal of -1 asks for automatic placement.
      if (xVal == -1) {
         // place the tooltip on the side away from the touch point
         if (xMid > width >> 1) {
            xPos = minX;
         } else {
            xPos = rightPos;
         }
      } else {
         xPos = xVal;
      }

      if (numLines > 0) {
         final int oldFlags = textPaint.getFlags();

         textPaint.setAntiAlias(true);

         // The box starts 1 pixel from the top and is as tall as all its rows.
         tooltipRect.set(xPos, 1, tooltipWidth + xPos, goodRectHeight1);
         textPaint.setStyle(Paint.Style.FILL);
         textPaint.setColor(chartModel.getBubbleColor());
         // At an offset of 1 the box gets alpha 216, which is 85% opaque; the text gets 255.
         textPaint.setAlpha((int) (alpha * 216.75));
         canvas.drawRect(tooltipRect, textPaint);
         final int defColor = chartModel.getDataBubble();
         final int defAlpha = (int)(alpha * 255);

         final float xP_T = xPos + fontHeight1;
         final float dX = leftTextWidth + xP_T + fontHeight1;

         int color;
         textPaint.setStyle(Paint.Style.FILL);

         float yI = y;
         for (int i = 0; i < numLines; i++) {
            Annotation item = items.get(i);

            color = item.getColor();
            // A row color of -1 means the style's data-bubble color.
            if (color == -1) {
               color = defColor;
            }
            textPaint.setColor(color);
            // setColor also replaces alpha, so the row alpha is set after it.
            textPaint.setAlpha(defAlpha);

            float yP = yI + fontHeight1;
            canvas.drawText(item.getTitle(), xP_T, yP, textPaint);
            canvas.drawText(item.getDescription(), dX, yP, textPaint);
            yI += lineHight1;
         }
         textPaint.setAlpha(255);
         textPaint.setFlags(oldFlags);
      }

      textPaint.setTextSize(oldSize);

      // Picks the side for the next tooltip. For example, with minX 0, width 400 and tooltipWidth
      // 100, rightPos is 300 and margin 12.5. With the box on the right, a touch at 350 clears
      // both 287.5 and 112.5 and gives minX, while a touch at 200 gives 300.
      float margin = tooltipWidth / 8;
      float xRet = minX;

      if (xPos == xRet) {
         if (xMid < tooltipWidth + margin && xMid < rightPos - minX - margin) {
            xRet = rightPos;
         }
      } else {
         if (!(xMid > rightPos - minX - margin) || !(xMid > tooltipWidth + margin)) {
            xRet = rightPos;
         }
      }

      return (int) xRet;
   }

   @Override
   protected void drawCursorDetails(int x, int y, boolean isStock) {
      if (this.cursorHandler != null) {
         this.cursorHandler.draw(canvas, chartModel, x, y, isStock);
      }
   }

   public String getTouchInfo(MotionEvent event, PointF pointF) {
      return this.cursorHandler != null ? this.cursorHandler.hitTest(event, pointF) : null;
   }

   /**
    * Measured with the current textPaint size, so the caller sets the size first.
    */
   private float maxLeftTextWidth(List<Annotation> items) {
      final int length = items.size();
      float maxWidth = 0;

      for (int i = 0; i < length; i++) {
         maxWidth = Math.max(maxWidth, measureText(items.get(i).getTitle()));
      }
      return maxWidth;
   }

   private float maxRightTextWidth(List<Annotation> items) {
      final int length = items.size();
      float maxWidth = 0;

      for (int i = 0; i < length; i++) {
         maxWidth = Math.max(maxWidth, measureText(items.get(i).getDescription()));
      }
      return maxWidth;
   }

   private List<Annotation> buildTooltipRows(int idx, String date, Tick tick,
         long precision, ChartType mChartType, PriceRule priceRule, boolean isStock,  ChartView.ChartMode renderer) {

      final boolean zoomOn = supportsZoom();
      final long h = tick.getClose();
      final List<Annotation> textLines = new ArrayList<>();
      final boolean isPriceSelectMode = renderer == ChartView.ChartMode.priceSelect;

      if (!isStock || isPriceSelectMode) {
         textLines.add( new Annotation(date, "", -1));
      }

      String price = ValueFormats.format(h, precision, priceRule);
      if (mChartType == ChartType.LINE) {
         if (!isStock || isPriceSelectMode) {
            textLines.add( new Annotation(price, "", -1));
         }
      } else {
         textLines.add(new Annotation(
               AppResources.getString(zoomOn ? StringIds.MAX_ASK : StringIds.HIGH), ValueFormats.format(tick.getHigh(), precision,
                     priceRule), -1));
         textLines.add(new Annotation(
               AppResources.getString(zoomOn ? StringIds.MIN_BID : StringIds.LOW), ValueFormats.format(tick.getLow(), precision,
                     priceRule), -1));

         textLines.add(new Annotation(
               AppResources.getString(zoomOn ?  StringIds.TIME_AVG_BID: StringIds.OPEN), ValueFormats.format(tick.getOpen(), precision,
                     priceRule), -1));
         textLines.add(new Annotation(
               AppResources.getString(zoomOn ? StringIds.TIME_AVG_ASK : StringIds.CLOSE), ValueFormats.format(h, precision,
                     priceRule), -1));
         price = null;
      }

      if (ApplicationSettings.instance.isChartStudies()) {
         addExtraRows( idx, priceRule, textLines);
      }
      // The value is null for non-line charts, because the price moved into the OHLC rows.
      cursorLabel = new CursorLabel(date, price);
      return textLines;
   }

   private void addExtraRows(int idx, PriceRule priceRule, List<Annotation> textLines) {
      List<Annotation> items = getChartData().getLabels(idx, priceRule);
      // When no study labels exist for this index, no rows are added.
      if (items != null) {
         textLines.addAll(items);
      }
   }

   /**
    * Sets the axis label formatter for the axis step, so that the labels are measured with the current text size.
    */
   void setAxis(AxisLayout axisLayout) {
      axisLayout.setFormatter(createAxisRange(axisLayout.getTimestamp(), getChartData().getSpan()));
   }

   /**
    * Setting 0 makes getBarSpacing load the value from resources again.
    */
   void setLineSize(int itemSize) {
      lineSize = itemSize;
   }

   /**
    * An immutable date and price pair, read by callers after a render.
    */
   static class CursorLabel {

      private final String title;
      private final String value;

      String getTitle() {
         return title;
      }

      String getValue() {
         return value;
      }

      CursorLabel(String date, String text) {
         this.title = date;
         this.value = text;
      }
   }
}
