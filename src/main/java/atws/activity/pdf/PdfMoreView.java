/*
 * Draws a vertical "More" tab: a black filled shape with a gray border, a rounded bottom-left
 * corner, a bevelled top-left corner, and a label rotated to read upward. The shape is a
 * full-width lower block tall enough for the label, plus a strip on the right that runs to the
 * top. onDraw rebuilds the outline from the view size and display density on every pass, and
 * fitTextSize shrinks the text size until the label fits.
 */
package atws.activity.pdf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import atws.app.R;

public class PdfMoreView extends View {

  public static final int STROKE_COLOR = PdfChartView.rgb(77, 77, 77);
  public static final int FILL_COLOR = PdfChartView.rgb(0, 0, 0);
  private final Paint paint = new Paint();
  private int textSize;
  private Rect textBounds = new Rect();
  private Path path = new Path();

  public PdfMoreView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaint();
  }

  private void initPaint() {
    Resources resources = getResources();
    this.textSize = resources.getDimensionPixelSize(R.dimen.pdf_strategy_row_font_size_small);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(resources.getColor(R.color.GRAY));
    paint.setTextSize(textSize);
    paint.setAntiAlias(true);
    paint.setTextScaleX(1.2f);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float density = getResources().getDisplayMetrics().density;
    // h is the corner size, 2.8 dp; off = h(1 - √0.5) ≈ 0.29h places the corner points on a 45°
    // line, e.g. density 2 gives h 5.6 and off ≈ 1.64.
    float h = 2.8f * density;
    float off = h - (float) (h * Math.sqrt(0.5));

    int width = getWidth();
    int height = getHeight();
    float maxTextWidth = 0.53f * width;
    String text = isInEditMode() ? "More" : getResources().getString(R.string.MORE);
    float maxTextHeight = 0.51f * height;
    // Fitting starts with a text size equal to 53% of the width and stops once the label's length
    // is within 51% of the height.
    fitTextSize(maxTextHeight, maxTextWidth, text, textBounds);
    // Because the text is drawn rotated, the bounds width is the label's vertical length and the
    // bounds height is its horizontal thickness x.
    float textSize = textBounds.width();
    float x = textBounds.height();
    float barWidth = 0.28f * width;
    float margin = x * 0.75f;
    // If the label is still too long after fitting stopped at the minimum size, the end margins
    // shrink to 76%.
    if (textBounds.width() > maxTextHeight) {
      margin *= 0.76f;
    }
    // The lower block is the label length plus a margin at each end, and top is where that block
    // begins.
    float barHeight = textSize + 2f * margin;
    float top = height - barHeight;
    float left = width - barWidth;

    path.reset();
    // The outline starts at the bottom-right, runs left along the bottom, up the left side, right
    // to the strip, and up to the top-right.
    path.moveTo(width, height);
    path.lineTo(h, height);

    // A quadratic curve with control point (off, height - off) rounds the bottom-left corner.
    path.quadTo(off, height - off, 0f, height - h);

    path.lineTo(0f, top + h);

    // Two straight segments bevel the top-left corner instead of curving it.
    path.lineTo(off, top + off);
    path.lineTo(h, top);
    path.lineTo(left, top);

    // The right strip, 28% of the width, reaches the top of the view.
    path.lineTo(left, 0f);
    path.lineTo(width, 0f);
    path.close();

    paint.setColor(FILL_COLOR); // fill
    paint.setStyle(Paint.Style.FILL);
    canvas.drawPath(path, paint);

    paint.setColor(STROKE_COLOR); // border
    paint.setStyle(Paint.Style.STROKE);
    // The stroke width is restored because the same paint then draws the text.
    float prevStrokeWidth = paint.getStrokeWidth();
    paint.setStrokeWidth(1.7f * density);
    canvas.drawPath(path, paint);
    paint.setStrokeWidth(prevStrokeWidth);

    canvas.save();
    canvas.rotate(-90f);
    // After rotate(-90) this point maps to screen (width/2 + x/2, height - margin), so the label
    // starts one margin above the bottom, reads upward and is centered horizontally.
    canvas.drawText(text, -height + margin, width / 2 + x / 2f, paint);
    canvas.restore();
  }

  /**
   * Recursively lowers the size by 1 until the bounds width is within maxTextHeight or the size
   * reaches 10; the paint keeps the final size for drawText.
   */
  protected void fitTextSize(float maxTextHeight, float textSize, String text, Rect textBounds) {
    paint.setTextSize(textSize);
    paint.getTextBounds(text, 0, text.length(), textBounds);
    if (textBounds.width() > maxTextHeight && textSize > 10) { // magic min text size
      fitTextSize(maxTextHeight, textSize - 1f, text, textBounds);
    }
  }
}
