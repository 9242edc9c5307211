package atws.shared.activity.booktrader;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

/**
 * Rounded background of a BookTrader price cell; its color follows the row.
 */
public class PriceBackgroundDrawable extends GradientDrawable {

	public PriceBackgroundDrawable(Context context) {
		setShape(RECTANGLE);
		setCornerRadius(2 * context.getResources().getDisplayMetrics().density);
	}
}
