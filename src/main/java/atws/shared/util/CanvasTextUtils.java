package atws.shared.util;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws aligned text directly on a canvas
 */
public class CanvasTextUtils
{
  /**
   * Draws aligned text on canvas
   * @param canvas Canvas to draw onto
   * @param paint Paint
   * @param text text to draw
   * @param alignment text alignment flags: bits 0x07 select horizontal alignment (5 right, 6 centered),
   *                  bits 0x38 select vertical alignment (40 bottom, 32 centered)
   * @param x text left bound
   * @param y text bottom bound
   * @param halfTextWidth width the text is aligned within
   */
  public static void drawAlignedText(Canvas canvas, Paint paint, String text, int alignment, float x, float y, int halfTextWidth)
  {
    // Any other value leaves x at the left bound.
    int horizontalAlign = alignment & 7;
    if (horizontalAlign == 5)
    {
      x = x + halfTextWidth - paint.measureText(text);
    }
    else if (horizontalAlign == 6)
    {
      x += (halfTextWidth - paint.measureText(text)) / 2f;
    }

    int verticalAlign = alignment & 0x38;
    if (verticalAlign == 40)
    {
      y -= paint.getTextSize();
    }
    else if (verticalAlign == 32)
    {
      y -= paint.getTextSize() / 2f;
    }

    paint.setAntiAlias(true);
    canvas.drawText(text, x, y, paint);
    paint.setAntiAlias(true);
  }
}
