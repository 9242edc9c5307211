package atws.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

import app.core.AppLog;
import atws.shared.R;
import app.control.FormattedPrice;
import app.control.PriceRule;

/**
 * Editor adapter for an unbounded list of prices that are multiples of a tick,
 * listed in descending order: the last position holds 0.
 */
public class PriceEditorAdapter extends TextItemAdapter {

    private final PriceRule priceFormat;

    /**
     * tick size
     */
    private final double tick;

    private final int inputType;
    private final double tolerance;

    /*
      Offset of the last parsed price from the tick grid; 0 when the price lies on the grid.
      */
    private double remainder = 0;

    public PriceEditorAdapter(Context context, PriceRule priceRule, double tick) {
        super(context, R.layout.support_simple_spinner_dropdown_item);
        priceFormat = priceRule;
        this.tick = tick;
        if( !priceRule.hasDigitsInLastPosition() && !priceRule.hasFraction() ) {
            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            // Decimal input is allowed only for plain prices. Offsets below 5% of a tick count as
            // lying on the grid, e.g. tick 0.01 gives tolerance 0.0005.
            tolerance = this.tick * 0.05;
        } else {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
            // Fractional or special formats need text input. Any offset is below MAX_VALUE, so
            // every parsed price snaps onto the grid.
            tolerance = Double.MAX_VALUE;
        }
    }

    private double valueAt(int position) {
        int index = getCount() - 1 - position;
        // with an offset the values are shifted by it, while the last item stays 0
        if (remainder > 0) {
            // Index 0 stays 0, and above it each value is the grid value plus the offset. Example:
            // tick 0.5, remainder 0.2 gives index 1 = 0.2 and index 2 = 0.7.
            return index == 0 ? 0.0 : tick*(index - 1) + remainder;
        } else {
            return tick * index;
        }
    }

    @Override
    public int getInputType() {
        return inputType;
    }

    @Override
    public CharSequence getItemText(int position) {
        return priceFormat.toFormattedPrice(valueAt(position)).toString();
    }

    @Override
    public Object getItem(int position) {
        return valueAt(position);
    }

    @Override
    public int getItemPosition(CharSequence itemText) {
        FormattedPrice result = priceFormat.parsePrice(itemText.toString());
        if (result == null) {
            return -1;
        }

        double value = result.getValue();
        // nearest grid index
        int index = (int) Math.floor((value / tick) + 0.5);// half_up
		// floor of a huge double saturates to Integer.MAX_VALUE when cast to int.
		if (index == Integer.MAX_VALUE) {
			// the index would overflow: fall back to the largest usable index
			index--;
			remainder = 0.;
			AppLog.logAlert("Value at Price Editor Adapter : " + value + " >= Integer.MAX_VALUE * " + tick);
		} else {
			remainder = value - (tick * index);
			// an offset within the tolerance counts as lying on the grid
			if (Math.abs(remainder) < tolerance) {
				remainder = 0.;
			} else if (remainder > 0) {
				// The off-grid price sits above grid index i, so it takes index i+1, matching
				// valueAt's shifted layout.
				index++;
			} else {
				// A negative offset means the price lies below the nearest index; this converts it
				// to a positive offset from the grid value below.
				remainder += tick;
			}
		}


        return getCount() - 1 - index;
    }

    @Override
    public int getCount() {
        // Unbounded list, so the count is fixed at the int maximum.
        return Integer.MAX_VALUE;
    }
}
