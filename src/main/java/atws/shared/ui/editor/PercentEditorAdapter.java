/*
 * Offers whole percentages from 99 down to 1, showing each with a trailing percent sign.
 */
package atws.shared.ui.editor;

import android.content.Context;

public class PercentEditorAdapter extends IntRangeEditorAdapter {

    public PercentEditorAdapter(Context context) {
        super(context, 1, 99);
    }

    @Override
    public CharSequence getItemText(int position) {
        return Integer.toString(valueAt(position)) + "%";
    }

    @Override
    public int getItemPosition(CharSequence itemText) {
        // Drops one trailing '%', so "45%" and "45" both map to position 1 + 98 - 45 = 54.
        itemText = itemText.length() > 0 && itemText.charAt(itemText.length() - 1) == '%' ? itemText.subSequence(0, itemText.length() - 1) : itemText;
        return super.getItemPosition(itemText.toString());
    }
}
