package atws.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

import app.core.AppLog;
import app.core.NumberFormats;
import atws.shared.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Editor adapter for a range of doubles with a fixed step.
 * Position 0 holds the maximum, the last position holds the minimum,
 * the positions between hold values descending by step.
 */
public class DoubleEditorAdapter extends TextItemAdapter {

    private double minValue;
    private double maxValue;
    private final double step;
    private final int decimals;
    private int count;
    private final DecimalFormat formatter;

    /**
     * Remainder of the last parsed value divided by step; 0 when the value lies on the grid.
     */
    private double parsedRemainder = 0;

    /**
     * Offset that aligns the grid of values to the maximum value.
     */
    private double baseRemainder;
    private boolean offGrid = false;

    private int selectedIndex;

    /**
     * @param decimals number of fraction digits used for rounding and formatting the values
     */
    public DoubleEditorAdapter(Context context, double min, double max, double step, int decimals) {
        super(context, R.layout.support_simple_spinner_dropdown_item);
        formatter = NumberFormats.newPatternFormat("0");
        formatter.setMaximumFractionDigits(decimals);
        minValue = min;
        maxValue = max;
        this.step = step;
        this.decimals = decimals;

        count = computeCount();

        // the count is capped at Integer.MAX_VALUE; in that case the range is centered around zero
        if( count == Integer.MAX_VALUE) {
            // Integer division: with count at Integer.MAX_VALUE, (count - 1) / 2 is 1073741823, so
            // the range becomes [-1073741823*step, 1073741823*step].
            maxValue = step * ((count - 1) / 2); // (count - 1) / 2 is the index of zero
            minValue = -(count - 1) / 2 * step;
            count = computeCount();
        }

        // Shifts the grid so that position 0 is the maximum. Example: max 10.3, step 1, decimals 1
        // gives 10.3 % 1 = 0.3 and an offset of 0.7, so position 1 is 10.3 + 0.7 - 1 = 10.
        baseRemainder = (step - roundTo(((maxValue % step) + step) % step, decimals));
        // A remainder of 0 yields an offset of a full step, and one that rounds up to step yields
        // 0; both cases mean max already lies on the grid.
        if (Math.abs(baseRemainder) == step) {
            baseRemainder = 0.;
        }

    }

    /**
     * Number of positions from max down to min, including both ends. Example: min 0, max 10, step
     * 2 gives 5 + 0 + 1 = 6. Capped so the cast to int cannot overflow.
     */
    protected int computeCount() {
        return (int) Math.min(Math.ceil(maxValue / step) + Math.ceil(-minValue / step) + 1, Integer.MAX_VALUE);
    }

    private Double valueAt(int position) {
        if (position == 0) {
            return maxValue;
        } else if (position == getCount() - 1) {
            return minValue;
        } else {
            if (position == selectedIndex) {
                // The selected position shows the parsed value itself, off-grid offset included.
                return roundTo(maxValue + baseRemainder - position * step + parsedRemainder, decimals);
            } else {
                // an off-grid value occupies an extra position, so the following values shift by one
                if (position > selectedIndex && offGrid) {
                    return roundTo(maxValue + baseRemainder - (position - 1) * step, decimals);
                } else {
                    return roundTo(maxValue + baseRemainder - position * step, decimals);
                }
            }
        }
    }

    @Override
    public int getCount() {
        // an off-grid value adds one position to the list
        if (offGrid && count < Integer.MAX_VALUE) {
            return count + 1;
        }
        return count;
    }

    @Override
    public CharSequence getItemText(int position) {
        return formatter.format(valueAt(position));
    }

    @Override
    public Object getItem(int position) {
        return valueAt(position);
    }

    @Override
    public int getItemPosition(CharSequence itemText) {
        try {
            double parsedValue = Double.parseDouble(itemText.toString());
            // Values outside [min, max] have no position.
            if (parsedValue > maxValue || parsedValue < minValue) {
                return -1;
            }

            // Rounded to the configured decimals so floating error such as 0.30000000000000004
            // does not count as off-grid.
            parsedRemainder = roundTo(((parsedValue % step) + step) % step, decimals);
            if (Math.abs(parsedRemainder) == step) {
                parsedRemainder = 0;
            }

            // bounds, zero and multiples of step lie on the grid
				boolean onGrid = parsedValue == maxValue || parsedValue == minValue || parsedValue == 0 || parsedRemainder == 0;
				offGrid = !onGrid;
				if (onGrid) {
                parsedRemainder = 0;
            }

            // Index of the grid value at or just above the parsed value, measured down from max.
            // Because it is rounded to an integer, a small floating error does not shift the
            // index.
            selectedIndex = (int) roundTo((parsedValue - parsedRemainder - maxValue - baseRemainder) / -step, 0);
            return selectedIndex;
        } catch (NumberFormatException e) {
            AppLog.logAlert("Value at Double Editor : " + e.getMessage());
            return -1;
        }
    }

    private double roundTo(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }
}
