/*
 * Draws a group of chart series onto a canvas in a fixed order. It first works out the plot bounds
 * by letting each series lay out its axes, then runs the subclass hooks. Next it draws every
 * series clipped to those bounds, then each distinct axis once, and finally a border. One Paint is
 * shared by every step, so each step sets the style and color it needs before drawing. Series must
 * be added with addElements before draw, and the bounds are recomputed on every draw.
 */
package atws.activity.pdf;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import atws.app.R;
import atws.shared.localization.AppResources;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PdfCanvasPainter {
  protected final Paint paint = new Paint();
  protected int backgroundColor;
  protected Rect bounds;
  private final List<BarChartRenderer.ChartSeries<?>> elements = new ArrayList<BarChartRenderer.ChartSeries<?>>();

  /**
   * With no Resources object this falls back to the app-wide lookup, so a painter can be built
   * without a context.
   */
  protected static int getColor(Resources resources, int colorId) {
    return resources == null ? AppResources.getColor(colorId) : resources.getColor(colorId);
  }

  protected static int getDimension(Resources resources, int dim) {
    return resources == null ? AppResources.getDimensionPixels(dim) : resources.getDimensionPixelSize(dim);
  }

  /**
   * Only the background color is set here; subclasses can override this to choose colors by the
   * dark flag.
   */
  protected void initColors(boolean dark, Resources res) {
    this.backgroundColor = getColor(res, R.color.WHITE);
  }

  /**
   * initColors is overridable and runs from the constructor, so an override must not rely on the
   * subclass's own fields, which are not yet initialized here.
   */
  public PdfCanvasPainter(boolean dark, Resources res) {
    initColors(dark, res);
    paint.setAntiAlias(true);
  }

  public void addElements(BarChartRenderer.ChartSeries<?>... components) {
    for (BarChartRenderer.ChartSeries<?> component : components) {
      elements.add(component);
    }
  }

  public final void draw(Canvas canvas, int w, int h) {
    drawAll(canvas, w, h);
  }

  public void drawAll(Canvas canvas, int w, int h) {
    bounds = computeBounds(w, h);
    drawExtras(canvas, w, h);
    drawForeground(canvas);
    paint.setColor(backgroundColor);

    {
      // The clip keeps series drawing inside the plot bounds; restore removes it so axes and the
      // border can draw outside them.
      canvas.save();
      canvas.clipRect(bounds);
      for (BarChartRenderer.ChartSeries<?> element : elements)
        element.drawAll(canvas, paint, bounds, w, h);
      canvas.restore();
    }

    {
      paint.setStyle(Paint.Style.FILL);
      Set<BarChartRenderer.ChartAxis<?>> drawnAxes = new HashSet<BarChartRenderer.ChartAxis<?>>(); // to avoid drawing excess axes
      for (BarChartRenderer.ChartSeries<?> element : elements) {
        drawElement(canvas, element, drawnAxes, w, h);
      }
    }
    drawBorder(canvas);
  }

  public Rect computeBounds(int w, int h) {
    // Starts from the whole canvas less one pixel at the right and bottom; any room for axes comes
    // from layoutAxes adjusting this same rectangle, and the shared set lets an axis used by
    // several series be laid out once.
    Rect result = new Rect(0, 0, w - 1, h - 1);
    Set<BarChartRenderer.ChartAxis<?>> drawnAxes = new HashSet<BarChartRenderer.ChartAxis<?>>();
    for (BarChartRenderer.ChartSeries<?> element : elements) {
      element.layoutAxes(result, drawnAxes, paint);
    }
    return result;
  }

  /**
   * Axes are matched by set membership, so series sharing an axis object draw it only once; the x
   * axis also receives the canvas width.
   */
  protected void drawElement(Canvas canvas, BarChartRenderer.ChartSeries<?> element, Set<BarChartRenderer.ChartAxis<?>> drawnAxes,
                             int canvasWidth, int canvasHeight) {
    BarChartRenderer.ChartAxis<?> axis = element.getXAxis();
    if (!drawnAxes.contains(axis)) {
      element.drawXAxis(canvas, paint, bounds, canvasWidth);
      drawnAxes.add(axis);
    }
    axis = element.getYAxis();
    if (!drawnAxes.contains(axis)) {
      element.drawYAxis(canvas, paint, bounds);
      drawnAxes.add(axis);
    }
  }

  private void drawBorder(Canvas canvas) {
    // STROKE outlines the bounds instead of filling over the series just drawn.
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(backgroundColor);
    canvas.drawRect(bounds, paint);
  }

  /**
   * Hook, empty by default; it runs after bounds are computed and before any series is drawn.
   */
  protected void drawExtras(Canvas canvas, int w, int h) {
  }

  protected void drawForeground(Canvas canvas) {
  }
}
