/*
 * Builds one IbKeyErrorEntry for each ResultCode constant and shows each as a row with the code's
 * name and its description. The array index of each entry equals its code's ordinal, which lets
 * positionOf map an entry to its row without searching. Selection highlighting comes from
 * SelectableAdapter through bindSelectionState.
 */
package atws.activity.debug.ibkey;

import AlvoVik.ResultCode;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.ibkey.IbKeyErrorEntry;
import atws.shared.ui.SelectableAdapter;

public class IbKeyErrorsAdapter extends SelectableAdapter<IbKeyErrorsAdapter.ErrorViewHolder, IbKeyErrorEntry> {

    /**
     * Filled once in the constructor and never changed, so the row count is fixed at the number of
     * ResultCode constants.
     */
    private final IbKeyErrorEntry[] items;
    private final LayoutInflater inflater;

    @Override protected IbKeyErrorEntry getItemAt(int index) {
        return getItem(index);
    }

    @Override public int positionOf(IbKeyErrorEntry type) {
        // This works because the constructor stores the entry for codes[i] at index i, and
        // values() returns constants in ordinal order. For example, the third constant maps to row
        // 2. A null entry gives -1.
        return type == null ? -1 : type.getResultCode().ordinal();
    }

    // -------------------------------------------------------------------------------------
    // Adapters
    // -------------------------------------------------------------------------------------

    @Override public ErrorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }
    @Override public void bindRow(SelectableViewHolder viewHolder, int pos) {
        bindItemHolder((ErrorViewHolder) viewHolder, pos);
    }
    @Override public int getItemCount() {
        return items.length;
    }

    protected IbKeyErrorEntry getItem(int position) {
        return items[position];
    }

    public IbKeyErrorsAdapter(Context context) {
        super(0, 0);

        // Entries are created in the order values() returns them, which keeps index and ordinal
        // aligned.
        ResultCode[] codes = ResultCode.values();
        items = new IbKeyErrorEntry[codes.length];

        for (int i = 0; i < codes.length; i++) {
            items[i] = new IbKeyErrorEntry(codes[i]);
        }

        // The inflater comes from the context passed in, and createItemHolder uses it for every
        // row.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ErrorViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.ibkey_errors_recycler_view_item, parent, false);
        return new ErrorViewHolder(view, this);
    }

    public void bindItemHolder(ErrorViewHolder holder, int position) {
        // Selection state is bound before the texts are set, and it is bound on every bind call,
        // so recycled holders do not keep an old highlight.
        bindSelectionState(holder, position);

        IbKeyErrorEntry i = items[position];
        // The row title is the enum constant's own name, not a localized label.
        holder.nameText.setText(i.getResultCode().name());
        holder.descriptionText.setText(i.getDescription());
    }

    public static class ErrorViewHolder extends SelectableAdapter.SelectableViewHolder {
        public final TextView nameText;
        public final TextView descriptionText;

        public ErrorViewHolder(View view, SelectableAdapter adapter) {
            super(view, adapter);

            // Both ids must exist in ibkey_errors_recycler_view_item, or the fields are null and
            // bindItemHolder fails when it sets their text.
            nameText = (TextView)view.findViewById(R.id.nameTextView);
            descriptionText = (TextView)view.findViewById(R.id.descriptionTextView);
        }
    }
}
