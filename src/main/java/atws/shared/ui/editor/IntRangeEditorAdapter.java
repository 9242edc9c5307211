/*
 * Shows an inclusive integer range as text items, largest value first, and maps typed text back to
 * a list position by reversing that order.
 */
package atws.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

import app.core.AppLog;

/**
 * The values map to positions in reverse order:
 * for [1-20] the item at position 0 is 20 and the last item is 1.
 */
public class IntRangeEditorAdapter extends TextItemAdapter {

    private final int from;
    private final int to;

    public IntRangeEditorAdapter(Context context, int from, int to) {
        super(context, android.R.layout.simple_spinner_dropdown_item);
        this.from = from;
        this.to = to;
    }

    protected int valueAt(int position) {
        // Position 0 gives from + count - 1, which is to, and each later position is one less.
        return from + getCount() - 1 - position;
    }

    @Override
    public int getCount() {
        return to - from + 1;
    }

    @Override
    public Object getItem(int position) {
        return valueAt(position);
    }

    @Override
    public CharSequence getItemText(int position) {
        return Integer.toString(valueAt(position));
    }

    @Override
    public int getItemPosition(CharSequence itemText) {
        String text = itemText.toString();
        try {
            int value = Integer.parseInt(text);
            // Out-of-range input is clamped rather than rejected: in [1, 20], typing 25 gives 1 +
            // 19 - 25 = -5, which becomes 0 (the item 20), and typing 0 gives 20, which becomes 19
            // (the item 1).
            return Math.min(Math.max(from + getCount() - 1 - value, 0), getCount() - 1);
        } catch (NumberFormatException e) {
            AppLog.logAlert("Value at Integer Editor : " + e.getMessage());
            return -1;
        }
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER;
    }
}
