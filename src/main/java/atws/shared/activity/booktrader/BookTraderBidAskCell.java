/*
 * Text cell for a bid or ask size whose background is a layered drawable: a CellTextDrawable
 * paints the colored halves and the rotated type label, and the booktrader_cell_bg drawable is
 * stacked above it. setSizeInfo pushes the column's text to the cell and its colors and label to
 * the drawable. Both setSizeInfo and textSize recompute the left padding so the text clears the
 * label strip.
 */
package atws.shared.activity.booktrader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;

import app.core.AppLog;
import app.status.TradeRow;

import atws.shared.localization.AppResources.DimenIds;
import atws.shared.localization.AppResources.DrawableIds;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.FixedColumnTextView;

public class BookTraderBidAskCell extends FixedColumnTextView {
  private CellTextDrawable m_drawable;

  /**
   * {@link android.view.View} constructor for inflating this view from xml
   */
  public BookTraderBidAskCell(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  /**
   * {@link android.view.View} constructor for inflating this view from xml
   */
  public BookTraderBidAskCell(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  /**
   * {@link android.view.View} constructor for inflating this view from java code
   */
  public BookTraderBidAskCell(Context context) {
    super(context);
    init(context);
  }

  private void init(Context context) {
    // The paint is copied, so the color and size changes the drawable makes while painting do not
    // alter the cell's own text paint. LayerDrawable draws the array in order, so the cell
    // background drawable lies on top of the colored halves.
    m_drawable = new CellTextDrawable(new TextPaint(getPaint()), context);
    setBackgroundDrawable(new LayerDrawable(new Drawable[] { m_drawable, AppResources.getDrawable(DrawableIds.booktrader_cell_bg)}));
  }

  @Override
  public void textSize(float size) {
    super.textSize(size);
    m_drawable.getTextPaint().setTextSize(size);
    updatePadding(m_drawable.getSizeInfo());
  }

  public void setSizeInfo(final TradeRow.Column sizeInfo) {
    setText(sizeInfo.getText());
    m_drawable.setSizeInfo(sizeInfo);
    updatePadding(sizeInfo);
  }

  /**
   * Make sure that text and colored area won't overlap.
   */
  private void updatePadding(TradeRow.Column sizeInfo) {
    // Left padding is half the text size rounded up when a type label is present, and zero
    // otherwise; a text size of 25 gives ceil(12.5) = 13 px. Padding is reset only when the left
    // value changes, and the right padding always comes from m_rightPadding.
    int shift = (m_drawable.getSizeInfo() != null) && !AppLog.isEmpty(m_drawable.getSizeInfo().getTypeLabel()) ? (int) Math.ceil(textSize() / 2.0F) : 0;
    if (shift != getPaddingLeft()) {
      setPadding(shift, 0, m_rightPadding, 0);
    }
  }

  private final int m_rightPadding = AppResources.getDimensionPixels(DimenIds.standart_scroll_inset);
}
