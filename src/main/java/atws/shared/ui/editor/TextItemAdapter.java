/*
 * Base list adapter for the spinner editor that shows each row as a TextView inflated from the
 * given layout, with its text from getItemText. Subclasses supply the items, the count and the
 * text lookup.
 */
package atws.shared.ui.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public abstract class TextItemAdapter extends BaseAdapter implements TwsSpinnerEditor.EditorAdapter {
    private final LayoutInflater inflater;
    private final int layoutResId;
    // -3 keeps the height of the inflated layout
    private int itemHeight = -3;

    public TextItemAdapter(Context context, int layoutResId) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views keep the height they already have; only a newly inflated view gets
        // itemHeight applied.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);

            if (itemHeight != -3) {
                convertView.getLayoutParams().height = itemHeight;
            }
        }

        CharSequence text = getItemText(position);
        // The layout's root view must be a TextView, because the row is cast to one.
        TextView textView = (TextView) convertView;
        textView.setText(text);

        return textView;
    }
}
