package atws.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

import app.core.AppLog;

import java.util.Arrays;
import java.util.List;

/**
 * NOTE: this adapter does not modify the list as it is in the constructor.
 */
public class ListEditorAdapter<T> extends TextItemAdapter {

    /**
     * The list is kept as passed; the array constructor wraps the array, so neither is copied.
     */
    private final List<T> items;

    public ListEditorAdapter(Context context, int viewId, T[] values) {
        this(context, viewId, Arrays.asList(values));
    }

    public ListEditorAdapter(Context context, int viewId, List<T> values) {
        super(context, viewId);
        items = values;
    }

    @Override
    public int getItemPosition(CharSequence charSequence) {
        String s = charSequence.toString();
        for (int i = 0; i < items.size(); i++) {
            // Matching uses the items' string forms; with duplicate strings, the first position
            // wins.
            if (AppLog.isEqual(items.get(i).toString(), s)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public CharSequence getItemText(int position) {
        return items.get(position).toString();
    }

    @Override
    /**
     * Note that if there are several identical or string-looking identical items,
     * a dropdown list will contain all identical items.
     */
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getInputType() {
        // Numeric input is requested regardless of the item type.
        return InputType.TYPE_CLASS_NUMBER;
    }
}
