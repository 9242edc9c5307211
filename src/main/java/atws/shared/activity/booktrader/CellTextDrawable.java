/*
 * Paints a bid or ask cell's background from its TradeRow.Column. The left and right halves get
 * colors chosen by pickColor, and a one-pixel rule line runs along the bottom. The column's type
 * label, when non-empty, is drawn rotated so that it reads upward along the left edge. The owning
 * cell must set the column with setSizeInfo before the first draw, and it keeps the shared paint's
 * text size in step with its own.
 */
package atws.shared.activity.booktrader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import app.core.AppLog;
import app.status.TradeRow;

import atws.shared.localization.AppResources.ColorIds;
import atws.shared.localization.AppResources.ColorIds;
import atws.shared.localization.AppResources.DimenIds;
import atws.shared.localization.AppResources;
import atws.shared.ui.ThemedDrawable;
import atws.shared.util.UiUtils;

/**
 * Background of a bid/ask cell: two colored halves, a bottom rule line
 * and an optional label drawn rotated along the left side.
 *
 * @see atws.shared.activity.booktrader.BookTraderBidAskCell
 */
public class CellTextDrawable extends ThemedDrawable {

  private static final float textSize = AppResources.getDimension(DimenIds.dialog_text_size);

  private TextPaint textPaint;
  private int textX;
  private float textY;
  private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
  private int cachedHeight = Integer.MAX_VALUE;
  private String cachedText = "";
  private int primaryTextColor;
  private int lightTextColor;
  private int rulesColor;
  private TradeRow.Column sizeInfo;

  public CellTextDrawable(TextPaint paint, Context context) {
    textPaint = paint;
    primaryTextColor = UiUtils.resolveThemeColor(context, ColorIds.primary_text);
    lightTextColor = UiUtils.isDarkTheme() ? AppResources.getColor(ColorIds.primary_text_light) : primaryTextColor;
    rulesColor = UiUtils.resolveThemeColor(context, ColorIds.rules_gray);
  }

  void setSizeInfo(TradeRow.Column sizeInfo) {
    this.sizeInfo = sizeInfo;
  }

  TradeRow.Column getSizeInfo() {
    return sizeInfo;
  }

  TextPaint getTextPaint() {
    return textPaint;
  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    int splitter = (int) bounds.exactCenterX();
    // The halves are filled with the text paint and the rule line with the inherited paint; the
    // text paint's color is set again before the label is drawn.
    textPaint.setColor(pickColor(0));
    canvas.drawRect(0, 0, splitter, bounds.bottom, textPaint);
    textPaint.setColor(pickColor(1));
    canvas.drawRect(splitter, 0, bounds.right, bounds.bottom, textPaint);
    paint.setColor(rulesColor);
    canvas.drawLine(0, bounds.bottom - 1, bounds.right, bounds.bottom - 1, paint);
    String text = sizeInfo.getTypeLabel();
    if (AppLog.isNotEmpty(text)) {
      int height = bounds.height();
      if (cachedHeight != height || AppLog.textDiffers(cachedText, text)) {
        layoutText(height, text);
      }
      textPaint.setColor(lightTextColor);
      canvas.save();
      // Rotating by -90 and translating by -height map the cell's height onto the text's x axis,
      // so x runs from bottom to top and y runs from left to right.
      canvas.rotate(-90);
      canvas.translate(-height, 0);
      canvas.drawText(text, textX, textY, textPaint);
      canvas.restore();
    }
  }

  private void layoutText(int height, String text) {
    textPaint.setTextSize(textSize);
    // The label starts at the dialog text size and is passed to fitPaintText with 95% of the cell
    // height as its length limit.
    UiUtils.fitPaintText(textPaint, text, (int) (height * 0.95));
    textPaint.getFontMetrics(fontMetrics);
    // textX centers the label along the height: a 100 px cell and a 60 px wide label give (100 -
    // 60) / 2 = 20. textY puts the baseline one text size minus the descent in from the left edge.
    textX = (int) ((height - textPaint.measureText(text)) / 2);
    textY = textPaint.getTextSize() - fontMetrics.descent;
  }

  private int pickColor(int side) {
    int result;
    int stateColor = sizeInfo.getKind();
    int cellColor = sizeInfo.getSubtype();
    // A value of -1 marks a color as not set. The left half uses the kind color when it is set;
    // otherwise both halves use the subtype color, or the flags value when subtype is also -1.
    if (side == 0 && stateColor != -1) {
      result = stateColor;
    } else {
      result = cellColor != -1 ? cellColor : sizeInfo.getFlags();
    }
    return result;
  }
}
