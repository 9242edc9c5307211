// Stand-in for android.support.v7.preference.PreferenceViewHolder (com.android.support:preference-v7, not served by
// Maven Central), with the members that the project calls: the view holder of one item of a preference list.
package android.support.v7.preference;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

public class PreferenceViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> m_cachedViews = new SparseArray<>();
    private boolean m_dividerAllowedAbove;
    private boolean m_dividerAllowedBelow;

    PreferenceViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Finds a view of the item, remembering it for the next call.
     */
    public View findViewById(int id) {
        View view = m_cachedViews.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            if (view != null) {
                m_cachedViews.put(id, view);
            }
        }
        return view;
    }

    /**
     * Whether a divider may be drawn above this item.
     */
    public void setDividerAllowedAbove(boolean allowed) {
        m_dividerAllowedAbove = allowed;
    }

    /**
     * Whether a divider may be drawn below this item.
     */
    public void setDividerAllowedBelow(boolean allowed) {
        m_dividerAllowedBelow = allowed;
    }

    boolean isDividerAllowedAbove() {
        return m_dividerAllowedAbove;
    }

    boolean isDividerAllowedBelow() {
        return m_dividerAllowedBelow;
    }
}
