/*
 * Lists integer quantities that are multiples of step, largest first, starting at zero or at step.
 * Parsing a quantity that is not a multiple of step records its remainder and its index. valueAt
 * then shows that quantity at that index and shifts each larger grid value up by one position.
 * Positions count down from the end, so index 0 is always the last position.
 */
package atws.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

import app.core.AppLog;
import atws.shared.R;

public class QuantityEditorAdapter extends TextItemAdapter {

    private enum QuantityMode {NORMAL, RELATIVE}

    private final int includeZero, step;
    private final int count;
    private int currentIndex;
    private final QuantityMode mode = QuantityMode.NORMAL;

    /**
     * Remainder of the last parsed quantity divided by step
     */
    private int remainder = 0;

    public QuantityEditorAdapter(Context context, boolean includeZero, int step) {
        super(context, R.layout.support_simple_spinner_dropdown_item);
        // Stored as an index offset: 0 when zero is listed, 1 when the list starts at step.
        this.includeZero = includeZero ? 0 : 1;
        this.step = step;
        // For step 1 this is exactly Integer.MAX_VALUE. Larger steps give fewer items, so the
        // values stay within int range.
        this.count = (Integer.MAX_VALUE - 1) / this.step + 1;
    }

    private int valueAt(int position) {
        int index = getCount() - 1 - position;
        if (mode == QuantityMode.NORMAL) {
            // Only a parsed off-grid quantity inserts an extra entry. At and above its index, the
            // grid values move one slot up.
            if (remainder != 0 && index >= currentIndex) {

                if (index == currentIndex) {
                    // With step 10 and zero listed, parsing 25 gives currentIndex 3. The index
                    // gives 2 * 10 + 5 = 25, index 4 gives 30, and index 2 still gives 20.
                    return (index - 1 + includeZero) * step + remainder;
                } else {
                    return (index - 1 + includeZero) * step;
                }
            } else {
                return (index + includeZero) * step;
            }
        } else if (mode == QuantityMode.RELATIVE) {
            if (remainder == 0) {
                return (index + includeZero) * step;
            } else if (index + includeZero == 0) {
                return 0;
            } else {
                return (index - 1 + includeZero) * step + remainder;
            }
        } else {
            AppLog.logAlert("Unsupported mode = " + mode + "in QuantityAdapter");
            return -1;
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public CharSequence getItemText(int position) {
        return Integer.toString(valueAt(position));
    }

    @Override
    public Object getItem(int position) {
        return valueAt(position);
    }

    @Override
    public int getItemPosition(CharSequence itemText) {
        try {
            // The text is parsed as a double and truncated toward zero, so "7.9" is taken as 7 and
            // "1e3" as 1000.
            int parsedValue = Double.valueOf(Double.parseDouble(itemText.toString())).intValue();
            // Rejects negatives always, and rejects 0 when zero is not listed.
            if (parsedValue - includeZero < 0) {
                if (includeZero == 0) {
                    AppLog.logAlert("QuantityAdapter handles 0 and positive integers, not " + parsedValue);
                } else {
                    AppLog.logAlert("QuantityAdapter handles positive integers, not " + parsedValue);
                }
                return -1;
            }

            int q = parsedValue / step;
            remainder = parsedValue - q * step;
            // An off-grid value takes the slot after its lower multiple. With step 10, 25 gives q
            // 2 and index 3, while 20 gives index 2.
            currentIndex = remainder > 0 ? q + 1 - includeZero : q - includeZero;
            return getCount() - 1 - currentIndex;
        } catch (NumberFormatException e) {
            AppLog.logAlert("Value for QuantityAdapter : " + e.getMessage());
            return -1;
        }
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER;
    }
}
