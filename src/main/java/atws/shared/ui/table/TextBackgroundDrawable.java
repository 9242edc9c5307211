package atws.shared.ui.table;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.TextView;

import atws.shared.ui.ThemedDrawable;

/**
 * Background drawing helper for the textView element, which will span the text area exactly.
 */
public class TextBackgroundDrawable extends ThemedDrawable {

	private final Rect textBounds = new Rect();
	private int color;
	private final TextBackgroundHost textProvider;

	public interface TextBackgroundHost {
		float textWidth();

		TextView getTextViewForBg();
	}

	public TextBackgroundDrawable(TextBackgroundHost textProvider) {
		this.textProvider = textProvider;
	}

	public void setColor(int color) {
		this.color = color;
	}

	@Override
	public void draw(Canvas canvas) {
		// A color of 0, which is fully transparent, draws nothing.
		if (color == 0) {
			return;
		}

		copyBounds(textBounds);

		// recalculating bounds of textView, taking into account padding & alignment
		if (textProvider != null && textProvider.getTextViewForBg() != null) {
			TextView textView = textProvider.getTextViewForBg();
			textBounds.right -= textView.getPaddingRight();
			textBounds.left += textView.getPaddingLeft();
			textBounds.bottom -= textView.getPaddingBottom();
			textBounds.top += textView.getPaddingTop();

			// The right-gravity test is checked first, so a gravity with both the right and left
			// bits set aligns right.
			if ((textView.getGravity() & Gravity.RIGHT) == Gravity.RIGHT) {
				// Keeps the right edge and moves the left edge in to the text width, clamped at 0.
				// Example: right 200 and width 50 give left 150.
				textBounds.left = Math.max((int) (textBounds.right - textProvider.textWidth()), 0); // align to the right
			} else if ((textView.getGravity() & Gravity.LEFT) == Gravity.LEFT) {
				// Keeps the left edge and sets the right edge to the text width, measured from the
				// padded left edge.
				textBounds.right = Math.max((int) (textBounds.left + textProvider.textWidth()), 0); // align to the left
			}
		}

		paint.setColor(color);
		canvas.drawRect(textBounds, paint);
	}

}
