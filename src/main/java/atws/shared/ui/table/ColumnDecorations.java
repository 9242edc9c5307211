/*
 * Sets and draws decorations for price cells. Pips, the count of trailing digits beyond a
 * contract's price decimals, go to adjustable views; diamond and tick marks go to fixed-column
 * text views. Setters do nothing for views of other types. The draw helpers paint into a view's
 * drawing rect with its text paint.
 */
package atws.shared.ui.table;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.widget.TextView;
import app.table.Row;
import app.control.ContractRecord;
import app.control.BaseItem;

import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;
import app.core.AppLog;
import app.prompt.Direction;

public class ColumnDecorations {

	/**
	 * Diamond decoration width.
	 */
	public static final int DIAMOND_WIDTH = AppResources.getDimensionPixels(R.dimen.diamond_decoration_width);

	/**
	 * Circle decoration radius.
	 */
	public static final int DOT_RADIUS = AppResources.getDimensionPixels(R.dimen.dot_circle_decoration_radius);

	/**
	 * Default horizontal offset for the diamond and tick setters.
	 */
	private static final int PRICE_GAP = AppResources.getDimensionPixels(R.dimen.price_decoration_gap);

	public static void setPips(PipsProvider decimalsProvider, TextView textView, String formattedValue) {
		//noinspection SimplifiableIfStatement
		if (!(textView instanceof AdjustableView)) {
			// Views that are not AdjustableView get no pips, and the count is not computed.
			return;
		}

		int pips = computePips(decimalsProvider, formattedValue);
		((AdjustableView) textView).pips(pips);
	}

	/**
	 * Shows the text in the view, its last digits as pips after the decimals of the price of the row's contract
	 * record (none for a row without one).
	 */
	public static void applyText(Row row, TextView textView, String text) {
		textView.setText(text);
		// Selected rows yield no record here, so they get 0 pips.
		final BaseItem record = BaseDataColumn.getPrimaryRecord(row);
		PipsProvider decimalsProvider = null;
		if (record instanceof ContractRecord) {
			decimalsProvider = new PipsProvider() {
				@Override
				public int getPriceDecimals() {
					// The provider reads the decimals from getDataCount on each call.
					return ((ContractRecord) record).getDataCount();
				}
			};
		}
		setPips(decimalsProvider, textView, text);
	}

	public static int computePips(PipsProvider decimalsProvider, String value) {
		int pips = decimalsProvider != null ? computeDecimalPips(value, decimalsProvider.getPriceDecimals()) : 0;
		return pips;
	}

	public static int computeDecimalPips(CharSequence priceText, int priceDecimals) {
		// Blank text or zero decimals give 0 pips.
		if (AppLog.isNotBlank(priceText) && !AppLog.isZero(priceDecimals)) {
			final int precision = priceText.toString().indexOf('.');
			int idx = 0;
			if (precision > 0) {
				// Counts the characters past the price decimals. Example: "1.23456" with 4
				// decimals gives 7 - 1 - 1 - 4 = 1 pip. Text without a dot, or with a leading dot,
				// gives 0.
				idx = priceText.length() - precision - 1 - priceDecimals;
			}
			// Negative counts clamp to 0: "1.2" with 4 decimals gives 3 - 1 - 1 - 4 = -3, so 0.
			return idx >= 0 ? idx : 0;
		} else {
			return 0;
		}
	}

	public static void setDiamondDecoration(TextView textView, int contentType) {
		setDiamondDecorationWithOffset(textView, contentType, PRICE_GAP);
	}

	public static void setDiamondDecorationWithOffset(TextView textView, int contentType, int offset) {
		//noinspection SimplifiableIfStatement
		if (!(textView instanceof FixedColumnTextView))
			return;

		FixedColumnTextView fTextView = (FixedColumnTextView) textView;
		CharSequence sequence = textView.getText();

		fTextView.diamondDecorationOffset(offset);
		// The frozen mark shows only for content type 6 with text that is neither NA nor empty;
		// null text counts as empty.
		fTextView.frozenDecoration(contentType == 6 && UiUtils.isNotNaAndNotEmpty(sequence != null ? sequence.toString() : ""));
	}

	public static void setTickDecoration(TextView view, int sign) {
		setTickDecorationWithOffset(view, sign, PRICE_GAP);
	}

	public static void setTickDecorationWithOffset(TextView view, int sign, int offset) {
		//noinspection SimplifiableIfStatement
		if (!(view instanceof FixedColumnTextView))
			return;
		final FixedColumnTextView v = (FixedColumnTextView) view;

		v.tickDecorationOffset(offset);
		v.tick(Direction.fromSign(sign));
	}

	public static void drawDotCircle(TextView tv, Canvas canvas, int radius, int color, int offset) {
		Paint textPaint = tv.getPaint();
		int oldColor = textPaint.getColor();
		// The text paint is borrowed and its colour is restored after the circle, so later text
		// draws keep their colour.
		textPaint.setColor(color);
		Rect rect = new Rect();
		tv.getDrawingRect(rect);
		// Adding the radius puts the circle's left edge at the offset, centred vertically: offset
		// 4 and radius 3 give centre x = left + 7.
		int x = rect.left + offset + radius;
		int y = rect.centerY();
		canvas.drawCircle(x, y, radius, textPaint);
		textPaint.setColor(oldColor);
	}

	public static void drawDiamond(TextView tv, Canvas canvas, int width, int offset) {
		TextPaint textPaint = tv.getPaint();
		Rect rect = new Rect();
		tv.getDrawingRect(rect);
		int x = rect.left + offset;

		Path wallpath = new Path();
		wallpath.moveTo(x, rect.centerY());
		// Four points (left, top, right, bottom), each half the width from the centre; integer
		// halving means width 9 gives 4.
		wallpath.lineTo(x + width / 2, rect.centerY() - width / 2); // top
		wallpath.lineTo(x + width, rect.centerY());
		wallpath.lineTo(x + width / 2, rect.centerY() + width / 2); // bottom
		wallpath.close();

		// Fills with the text paint's current colour, unlike drawDotCircle, which sets its own.
		canvas.drawPath(wallpath, textPaint);
	}
}
