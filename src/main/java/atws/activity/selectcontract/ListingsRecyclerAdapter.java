/*
 * Lays out the list as position 0 for the form, positions 1..n for the listings, and a last done
 * row when showsDone allows it. Every mapping between an adapter position and a listing index adds
 * or subtracts one for the form row. The holders share the listings, the selected index and the
 * form's expanded flag, and each change calls the matching notify method so the view rebinds.
 * saveState and restoreState carry the expanded flag and the selected index across recreation.
 * restoreState has to run after setItems, because setItems clears the selection.
 */
package atws.activity.selectcontract;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.contracts.AbstractContractCache;
import atws.shared.localization.AppResources;

import java.util.ArrayList;
import java.util.List;

import prompt.ContractSpecs.ContractSpec;

/**
 * List of the contract selection screen: the form with the choice rows that the activity adds to
 * formLayout(), then the listings of the chosen exchange, then the done button. A tap on a listing
 * selects it and reports it; a long tap reports it for a quick add.
 */
public class ListingsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ListingRecyclerCallback {
        void itemSingleClicked(AbstractContractCache.ContractItem contractItem);

        void itemLongClicked(AbstractContractCache.ContractItem contractItem);

        void doneClicked();
    }

    /**
     * View types; position 0 is always FORM_TYPE.
     */
    private static final int FORM_TYPE = 0;
    private static final int LISTING_TYPE = 1;
    private static final int DONE_TYPE = 2;

    /**
     * Bundle keys used by saveState and restoreState.
     */
    private static final String FORM_EXPANDED_KEY = "atws.selectcontract.listings.form.expanded";
    private static final String SELECTED_KEY = "atws.selectcontract.listings.selected";

    private final Activity m_activity;
    private final ListingRecyclerCallback m_callback;
    private final ContractSpec m_listConfig;
    private final boolean m_bond;
    private final LinearLayout m_formLayout;
    /**
     * The adapter's own copy of the listings; the caller's list is not kept.
     */
    private final List<AbstractContractCache.ContractItem> m_items = new ArrayList<AbstractContractCache.ContractItem>();
    private boolean m_formExpanded;
    /**
     * When false, the listings stay in m_items but are left out of the count.
     */
    private boolean m_listingsVisible = true;
    /**
     * An index into m_items, not an adapter position; -1 means nothing is selected.
     */
    private int m_selectedPosition = -1;

    public ListingsRecyclerAdapter(Activity activity, ListingRecyclerCallback callback, ContractSpec listConfig, boolean bond) {
        m_activity = activity;
        m_callback = callback;
        m_listConfig = listConfig;
        m_bond = bond;
        // Created once and moved into whichever form holder binds it, so the rows the activity
        // adds survive holder recycling.
        m_formLayout = new LinearLayout(activity);
        m_formLayout.setOrientation(LinearLayout.VERTICAL);
        m_formLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The layout that holds the choice rows of the form.
     */
    public ViewGroup formLayout() {
        return m_formLayout;
    }

    /**
     * Only expands; nothing here collapses the form again except restoreState.
     */
    public void expandForm() {
        if (!m_formExpanded) {
            m_formExpanded = true;
            // Position 0 is the form row; rebinding it hides MORE and shows the form.
            notifyItemChanged(0);
        }
    }

    public void setListingsVisible(boolean visible) {
        if (m_listingsVisible != visible) {
            m_listingsVisible = visible;
            // A full refresh, because the count, and whether done shows, both change.
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the listings; a selection does not carry over to the new ones.
     */
    public void setItems(List<AbstractContractCache.ContractItem> items) {
        m_items.clear();
        if (items != null) {
            m_items.addAll(items);
        }
        m_selectedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * The listing picked last, null when none is.
     */
    public AbstractContractCache.ContractItem selectedItem() {
        // Guards against an index beyond the current listings; for example, index 5 with 3 items
        // gives null.
        return (m_selectedPosition >= 0 && m_selectedPosition < m_items.size()) ? m_items.get(m_selectedPosition) : null;
    }

    public void saveState(Bundle state) {
        state.putBoolean(FORM_EXPANDED_KEY, m_formExpanded);
        state.putInt(SELECTED_KEY, m_selectedPosition);
    }

    public void restoreState(Bundle state) {
        if (state == null) {
            return;
        }
        m_formExpanded = state.getBoolean(FORM_EXPANDED_KEY, m_formExpanded);
        // The restored index is not checked here; selectedItem bounds it, and bind activates a row
        // only when its index matches.
        m_selectedPosition = state.getInt(SELECTED_KEY, m_selectedPosition);
        notifyDataSetChanged();
    }

    private int listingCount() {
        return m_listingsVisible ? m_items.size() : 0;
    }

    /**
     * The done button commits the form; it is needed when the spec offers a choice of exchange or
     * expiry, or when no listing can be tapped.
     */
    private boolean showsDone() {
        // For example, a spec with two exchanges, any listed expiry, or any-expiry allowed shows
        // done even with listings; a null spec shows done only when no listing is visible.
        boolean specHasChoice = m_listConfig != null
                && ((m_listConfig.exchanges() != null && m_listConfig.exchanges().values().size() > 1)
                || !m_listConfig.expirations().isEmpty()
                || m_listConfig.allowsAnyExpiry());
        return specHasChoice || listingCount() == 0;
    }

    @Override
    public int getItemCount() {
        // For example, 3 visible listings with a one-exchange spec and no expiries give 1 + 3 + 0
        // = 4; with the listings hidden it is 1 + 0 + 1 = 2, since done then shows.
        return 1 + listingCount() + (showsDone() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return FORM_TYPE;
        }
        // With 3 listings, positions 1 to 3 are listings and 4 is done.
        return position <= listingCount() ? LISTING_TYPE : DONE_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == FORM_TYPE) {
            return new FormViewHolder(parent);
        }
        if (viewType == DONE_TYPE) {
            return new DoneViewHolder();
        }
        // simple_list_item_1 supplies the text1 view that the listing holder looks up.
        View view = LayoutInflater.from(m_activity).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new ListingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Done holders need no binding; a listing position is shifted down by one for the form
        // row.
        if (holder instanceof FormViewHolder) {
            ((FormViewHolder) holder).bind();
        } else if (holder instanceof ListingViewHolder) {
            ((ListingViewHolder) holder).bind(position - 1);
        }
    }

    /**
     * Holds the form; while it is collapsed a MORE row stands in its place and expands it on tap.
     */
    private class FormViewHolder extends RecyclerView.ViewHolder {
        private final TextView m_moreView;

        FormViewHolder(ViewGroup parent) {
            // The item view is a vertical container that holds the MORE row and, once bound, the
            // shared form layout.
            super(new LinearLayout(parent.getContext()));
            LinearLayout container = (LinearLayout) itemView;
            container.setOrientation(LinearLayout.VERTICAL);
            container.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            m_moreView = (TextView) LayoutInflater.from(m_activity).inflate(android.R.layout.simple_list_item_1, container, false);
            m_moreView.setText(AppResources.getString(R.string.MORE));
            m_moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expandForm();
                }
            });
            container.addView(m_moreView);
        }

        void bind() {
            LinearLayout container = (LinearLayout) itemView;
            // A view can have only one parent, so the shared form is detached from an earlier
            // holder's container before it is added here; adding it while it is still attached
            // would throw.
            if (m_formLayout.getParent() != container) {
                if (m_formLayout.getParent() != null) {
                    ((ViewGroup) m_formLayout.getParent()).removeView(m_formLayout);
                }
                container.addView(m_formLayout);
            }
            // Exactly one of MORE and the form is visible at a time.
            m_moreView.setVisibility(m_formExpanded ? View.GONE : View.VISIBLE);
            m_formLayout.setVisibility(m_formExpanded ? View.VISIBLE : View.GONE);
        }
    }

    private class ListingViewHolder extends RecyclerView.ViewHolder {
        private final TextView m_textView;
        /**
         * The index into m_items of the listing last bound; the click handlers read it at tap
         * time.
         */
        private int m_index = -1;

        ListingViewHolder(View view) {
            super(view);
            m_textView = (TextView) view.findViewById(android.R.id.text1);
            // bond descriptions are long and wrap; other listings keep to one line
            m_textView.setSingleLine(!m_bond);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selecting first means selectedItem already returns the tapped listing while
                    // the callback runs.
                    select(m_index);
                    m_callback.itemSingleClicked(m_items.get(m_index));
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    select(m_index);
                    m_callback.itemLongClicked(m_items.get(m_index));
                    // Returning true consumes the long tap, so no click follows it.
                    return true;
                }
            });
        }

        void bind(int index) {
            m_index = index;
            m_textView.setText(m_items.get(index).toString());
            // Only the row whose index equals the selection is activated; rebinding clears the
            // state on a recycled view.
            itemView.setActivated(index == m_selectedPosition);
        }
    }

    private void select(int index) {
        int old = m_selectedPosition;
        m_selectedPosition = index;
        // The old row is refreshed only while it is a visible listing; for example, old 2 and new
        // 0 refresh positions 3 and 1.
        if (old >= 0 && old < listingCount()) {
            notifyItemChanged(old + 1);
        }
        notifyItemChanged(index + 1);
    }

    private class DoneViewHolder extends RecyclerView.ViewHolder {
        DoneViewHolder() {
            // A plain Button as the row, stretched to the list's width.
            super(new Button(m_activity));
            Button button = (Button) itemView;
            button.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            button.setText(AppResources.getString(R.string.DONE));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_callback.doneClicked();
                }
            });
        }
    }
}
