/*
 * Lists AuthToken names in a RecyclerView, with the row selection handled by SelectableAdapter.
 * Every bind path, whether onBindViewHolder or the base class's bindSelectionState, ends in
 * bindViewHolder. That method applies the base selection state and then sets the token's display
 * name.
 */
package atws.shared.activity.login;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import atws.shared.localization.AppResources.LayoutIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.ui.SelectableAdapter;

import com.ib.auth.AuthToken;

import java.util.ArrayList;

public class SecondFactorAdapter extends SelectableAdapter {

    private final ArrayList<AuthToken> items;
    private final LayoutInflater inflater;
    private final int layoutId;

    public SecondFactorAdapter(ArrayList<AuthToken> items, Context ctx) {
        this(items, ctx, LayoutIds.second_factor_recycler_view_item);
    }

    public SecondFactorAdapter(ArrayList<AuthToken> items, Context ctx, int layoutId) {
        super(0, 0);
        // A null list becomes an empty one, so getItemCount returns 0 instead of throwing. A
        // non-null list is kept by reference, not copied.
        this.items = items != null ? items : new ArrayList<AuthToken>(0);
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutId = layoutId;
    }

    protected AuthToken getItem(int position) {
        return items.get(position);
    }

    /**
     * A linear search using the stored tokens' equals, which returns -1 when nothing matches.
     */
    public int indexOfItem(AuthToken item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).equals(item))
                return i;
        }
        return -1;
    }

    public static class SecondFactorViewHolder extends SelectableViewHolder {

        public final TextView labelView;

        public final ImageView iconView;

        public SecondFactorViewHolder(View view, SelectableAdapter adapter) {
            super(view, adapter);
            labelView = (TextView) view.findViewById(ViewIds.labelTextView);
            iconView = null;
        }
    }

    public SecondFactorViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(layoutId,
                parent, false);

        return new SecondFactorViewHolder(view, this);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void bindViewHolder(SecondFactorViewHolder holder, int position) {
        // Calls the base implementation explicitly, because this class overrides
        // bindSelectionState to call back into bindViewHolder, and calling the override here would
        // recurse.
        super.bindSelectionState(holder, position);
        holder.labelView.setText(items.get(position).getDisplayName());
    }

    @Override
    public int positionOf(Object o) {
        // Any object that is not an AuthToken causes a ClassCastException here.
        return indexOfItem((AuthToken) o);
    }

    @Override
    public void bindSelectionState(SelectableViewHolder vh, int position) {
        // When the base class refreshes selection, the whole row is rebound, so the label is
        // refreshed along with it.
        bindViewHolder((SecondFactorViewHolder) vh, position);
    }

    @Override
    protected Object getItemAt(int position) {
        return getItem(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((SecondFactorViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }
}
