/*
 * While locked, the measure and layout passes return without calling the LinearLayout
 * implementation, so the previous size and child positions are kept. The rows observer locks the
 * table around each batch of row changes and unlocks it in a finally block.
 */
package atws.shared.activity.booktrader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Row container whose measure and layout passes can be suspended
 * while its rows are being refreshed.
 */
public class BookTraderTable extends LinearLayout {
  private boolean layoutLocked;

  public void setLayoutLocked(boolean layoutLocked) {
    this.layoutLocked = layoutLocked;
  }

  public BookTraderTable(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (layoutLocked) {
      return;
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    if (layoutLocked) {
      return;
    }
    super.onLayout(changed, l, t, r, b);
  }
}
