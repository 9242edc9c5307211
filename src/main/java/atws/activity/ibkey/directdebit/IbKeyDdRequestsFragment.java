/*
 * Shared base for the Direct Debit list fragments. It owns a DirectDebitItemAdapter, wires it into
 * the subclass's RecyclerView with swipe support, and forwards clicks to a typed listener when the
 * subclass allows them. Items passed to setDataItems before the fragment is created are held and
 * handed to the adapter in onCreateGuarded; later calls go straight to the adapter. Each batch
 * goes through createRootData, which subclasses override to add rows, together with whether the
 * enrollment row was dismissed, a flag kept across instance-state saves.
 */
package atws.activity.ibkey.directdebit;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.directdebit.DirectDebitListItem;
import atws.shared.ui.SelectableAdapter;

/**
 * Fragment base class with common logic for Direct Debit requests.
 */
public abstract class IbKeyDdRequestsFragment<L extends IbKeyDdRequestsFragment.RequestListener, D extends DirectDebitListItem>
        extends IbKeyBaseFragment {

    /**
     * The functional interface to delegate user interaction handling back to the owner activity.
     */
    interface RequestListener {
        void onItemSelected(DirectDebitListItem item, View anchor);
    }

    private static final String ENROLL_DISMISSED = "IbKeyDdRequestsFragment.enrollDismissed";

    private L m_listener;
    /**
     * Null until onCreateGuarded runs, which setDataItems uses to tell whether the fragment is
     * created; set to true when the adapter reports a dismissed item.
     */
    private Boolean m_isEnrollDismissed;
    /**
     * Items and expanded positions waiting for onCreateGuarded; both are cleared once handed over.
     */
    private D[] m_dataItems;
    private int[] m_initialExpandedPositions;
    private DirectDebitItemAdapter m_dataItemAdapter;

    /**
     * Returns the recycler view hosting Direct Debit requests.
     */
    protected abstract RecyclerView getRecyclerView();

    /**
     * Returns if requests items can be clicked.
     */
    protected abstract boolean isItemClickable();

    protected L getListener() {
        return m_listener;
    }

    public void setOnIbKeyDirectDebitRequestsFragmentListener(L listener) {
        m_listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A new adapter is made on each attach and dropped on detach, so the list only exists
        // between those callbacks.
        m_dataItemAdapter = new DirectDebitItemAdapter(context);
        m_dataItemAdapter.setClickListener(new SelectableAdapter.OnItemClickListener<DirectDebitListItem>() {
            @Override
            public void onItemClick(SelectableAdapter adapter, DirectDebitListItem item,
                                    View view) {
                if (m_listener != null && isItemClickable()) {
                    m_listener.onItemSelected(item, view);
                }
            }
        });
        m_dataItemAdapter.setDismissListener(new DirectDebitItemAdapter.ItemDismissListener() {
            @Override
            public void onItemDismissed() {
                m_isEnrollDismissed = true;
            }
        });
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        // Restores the dismissal flag after recreation; a fresh fragment starts with it false.
        if (savedInstanceState != null) {
            m_isEnrollDismissed = savedInstanceState.getBoolean(ENROLL_DISMISSED);
        } else {
            m_isEnrollDismissed = false;
        }

        // Flushes items set before creation; onAttach has already built the adapter by this point.
        if (m_dataItems != null) {
            m_dataItemAdapter.setItemsArray(createRootData(m_dataItems, m_isEnrollDismissed), m_initialExpandedPositions);

            // Pending items have been handed to the adapter.
            m_dataItems = null;
            m_initialExpandedPositions = null;
        }
    }

    @Override
    protected void onViewCreatedGuarded(View rootView, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(rootView, savedInstanceState);

        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(m_dataItemAdapter);
        recyclerView.addItemDecoration(new DirectDebitItemDecoration(recyclerView.getContext()));

        ItemTouchHelper ith = new ItemTouchHelper(new SelectableAdapter.SwipeCallback());
        ith.attachToRecyclerView(recyclerView);
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        outState.putBoolean(ENROLL_DISMISSED, m_isEnrollDismissed);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view until onDetach, so it is unhooked from the RecyclerView
        // being destroyed.
        getRecyclerView().setAdapter(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_dataItemAdapter = null;
    }

    public void setDataItems(D[] data, int... expandedGroups) {
        // Buffers the items when the fragment is not yet created or no adapter exists, for example
        // after onDetach; otherwise the adapter rebuilds at once from createRootData.
        if (m_isEnrollDismissed == null || m_dataItemAdapter == null) {
            // Not attached or created yet: keep the items until onCreateGuarded.
            m_dataItems = data;
            m_initialExpandedPositions = expandedGroups;
        } else {
            m_dataItemAdapter.setItemsArray(createRootData(data, m_isEnrollDismissed), expandedGroups);
        }
    }

    public int[] getExpandedPositions() {
        // Null when no adapter exists; otherwise the adapter's selected positions, which can be
        // passed back to setDataItems as expanded groups.
        return m_dataItemAdapter != null ? m_dataItemAdapter.getSelectedPositions() : null;
    }

    public void notifyDataItemChanged(DirectDebitListItem data) {
        if (m_dataItemAdapter != null) {
            int index = m_dataItemAdapter.indexOfObject(data);
            // Items that are not in the adapter (index -1) are ignored.
            if (index != -1) {
                m_dataItemAdapter.notifyItemChanged(index);
            }
        }
    }
    
    /**
     * Creates top items and joins them with the data items
     * @param data Data items.
     * @param isEnrollDismissed The value indicating whether enrollment has been dismissed or not.
     * @return Complete list of items.
     */
    protected DirectDebitListItem[] createRootData(D[] data, boolean isEnrollDismissed) {
        // The default layout is the data as given, and the dismissal flag is unused.
        return data;
    }
}
