/*
 * A RecyclerView adapter base that keeps the selected positions between a minimum and a maximum
 * count and remembers the order they were chosen in. A click on a holder goes through
 * handleItemClick to selectPositions, which toggles each position with selectPosition, updates the
 * activated state of on-screen holders, and reports added and removed positions to the subclass
 * hook and the listener. Two SparseIntArrays mirror each other, position to sequence and sequence
 * to position, so the oldest selection sits at index 0 of the second. A data observer shifts or
 * drops entries as items are inserted, removed, moved or all changed.
 */
package atws.shared.ui;

import android.graphics.Point;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.SparseIntArray;
import android.view.View;

import app.core.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/*
 A generic adapter that support view swiping and selection (single/multiple/none)
 */

public abstract class SelectableAdapter<VH extends SelectableAdapter.SelectableViewHolder, D> extends RecyclerView.Adapter {

    /**
     * min must not exceed max, e.g. the default (1,1) gives single selection that a click on the
     * selected row cannot clear. The observer is registered here so the selection follows data
     * changes from the start.
     */
    public SelectableAdapter(int activeCountMin, int activeCountMax) {
        if (activeCountMin > activeCountMax) {
            throw new IllegalArgumentException("activeCountMin == " + activeCountMin + " is more than activeCountMax ==" + activeCountMax);
        }
        registerAdapterDataObserver(new SelectionDataObserver());
        minActiveCount = activeCountMin;
        maxActiveCount = activeCountMax;

        recyclerViews = new ArrayList<>(1);
    }

    public SelectableAdapter() {
        this(1, 1);
    }

    protected abstract D getItemAt(int position);
    /**
     * setSelectedItem treats a result of RecyclerView.NO_POSITION as "item not present".
     */
    public abstract int positionOf(D data);

    /**
     * On a click this runs before the selection changes, so the subclass still sees the old
     * selection.
     */
    protected void onItemClicked(int position, D data) { }

    /**
     * When everything is cleared, added is null and removed holds the positions selected before.
     */
    protected void onSelectionChanged(int[] added, int[] removed) { }

    public interface OnSelectionChangedListener {
        void onSelectionChanged(SelectableAdapter adapter, int[] added, int[] removed);
    }

    public interface OnItemClickListener<D> {
        void onItemClick(SelectableAdapter adapter, D data, View view);
    }

    // keeps the order of user selection(by adding a sequence key which represents the order number)
    private SparseIntArray selectedKeys = new SparseIntArray();
    private SparseIntArray selectedPositions = new SparseIntArray(); // reverse map [sequence, position]
    /**
     * Sequences start one above Integer.MIN_VALUE because selectPosition uses MIN_VALUE as the
     * "not selected" default. They only grow, and clearSelectionMaps does not reset them, so a
     * higher sequence always means a later selection.
     */
    private int nextSequence = Integer.MIN_VALUE + 1;

    private final int minActiveCount, maxActiveCount;
    /**
     * The RecyclerViews this adapter is attached to, used to update the holders on screen
     * directly.
     */
    private final List<RecyclerView> recyclerViews;

    private OnSelectionChangedListener selectionListener;
    private OnItemClickListener<D> choiceListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((SelectableViewHolder) holder, position);
    }

    /** Binds the row at the position; by default its selection state. */
    public void bindRow(SelectableViewHolder holder, int position) {
        // Unchecked cast: every holder bound here must be of the subclass's VH type.
        bindSelectionState((VH) holder, position);
    }

    /** The position of the item, the object being one of the adapter's items. */
    public int indexOfObject(Object obj) {
        // The cast is unchecked, so an object of the wrong type only fails inside positionOf.
        return positionOf((D) obj);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        if (!recyclerViews.contains(recyclerView)) {
            recyclerViews.add(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerViews.remove(recyclerView);
    }

    public void bindSelectionState(VH holder, int position) {
        // The transition name is the position as text, so shared-element transitions can match a
        // row by its position.
        holder.setSelected(selectedKeys.indexOfKey(position) >= 0);
        if (holder.transitionView != null) {
            ViewCompat.setTransitionName(holder.transitionView, Integer.toString(position));
        }
    }

    private void notifySelectionChanged(int[] added, int[] removed) {
        onSelectionChanged(added, removed); // for subclass
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(this, added, removed);
        }
    }

    /**
     * On-screen holders are updated in place. If the holder is off screen, notifyItemChanged makes
     * the row rebind later through bindSelectionState, which reads the maps. That call reaches
     * every attached view, so the loop stops. SelectionDataObserver does not override
     * onItemRangeChanged, so this notification leaves the selection intact.
     */
    private void setPositionSelectedVisible(int position, boolean visible) {
        for (RecyclerView recyclerView : recyclerViews) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
            if (holder == null) {
                notifyItemChanged(position);
                break;
            } else {
                ((VH) holder).setSelected(visible);
            }
        }
    }

    /**
     * Toggles one position. It returns whether anything changed and sets added_removed.x to the
     * added position and .y to the removed one, or -1 for none. Out-of-range positions change
     * nothing. Example: with max 2 and positions 3 then 5 selected, selecting 7 evicts 3 (the
     * smallest sequence) and yields x=7, y=3. Deselecting is refused when it would take the count
     * below minActiveCount.
     */
    private boolean selectPosition(int position, Point added_removed) {
        added_removed.set(-1, -1);
        if (position >= getItemCount() || position < 0) return false;
        int seq = selectedKeys.get(position, Integer.MIN_VALUE);
        if (seq <= Integer.MIN_VALUE) {
            // selectPositions returns early when maxActiveCount <= 0, so the map is not empty when
            // this evicts index 0.
            if (selectedKeys.size() >= maxActiveCount) { // REMOVE FIRST
                int index = 0;
                int pos = selectedPositions.valueAt(index);
                selectedKeys.delete(pos);
                selectedPositions.removeAt(index);
                setPositionSelectedVisible(pos, false);
                added_removed.set(added_removed.x, pos);
            }
            selectedKeys.put(position, nextSequence); // ADD
            // append is valid because nextSequence is larger than every key already there, which
            // keeps the reverse map sorted.
            selectedPositions.append(nextSequence++, position);
            setPositionSelectedVisible(position, true);
            added_removed.set(position, added_removed.y);
            return true;
        } else {
            if (selectedKeys.size() > minActiveCount) { // REMOVE
                selectedKeys.delete(position);
                selectedPositions.delete(seq);
                setPositionSelectedVisible(position, false);
                added_removed.set(added_removed.x, position);
                return true;
            }
        }
        return false;
    }

    private void clearSelectionMaps() {
        selectedKeys.clear();
        selectedPositions.clear();
    }

    /**
     * Clears every selection regardless of minActiveCount and reports whether anything was
     * selected.
     */
    private boolean deselectAll() {
        if (selectedKeys.size() != 0) {
            for (int i = 0; i < selectedKeys.size(); i++) {
                setPositionSelectedVisible(selectedKeys.keyAt(i), false);
            }
            clearSelectionMaps();
            return true;
        }
        return false;
    }

    // if positions == null, deselect all
    private void selectPositions(int... positions) {
        // A maximum of 0 or less disables selection entirely, including clearing.
        if (maxActiveCount <= 0) return;

        final int[] added, removed;
        boolean selectionChanged = false;
        if (positions == null) {
            added = null;
            // The removed positions are captured before the maps are cleared.
            removed = getSelectedPositions();
            selectionChanged = deselectAll();
        } else {
            // Each selectPosition call adds at most one position and removes at most one, so
            // arrays of positions.length suffice before trimming.
            int[] tmp_add = new int[positions.length];
            int[] tmp_remove = new int[positions.length];
            Point added_removed = new Point(); // x-positon added, y-position removed
            int add_counter = 0, remove_counter = 0;
            for (int i = 0; i < positions.length; i++) {
                // Positions apply in order, and a later one can evict an earlier one. Example with
                // max 1 and {2,4}: added becomes [2,4] and removed becomes [2].
                selectionChanged |= selectPosition(positions[i], added_removed);
                if (added_removed.x >= 0) {
                    tmp_add[add_counter++] = added_removed.x;
                }
                if (added_removed.y >= 0) {
                    tmp_remove[remove_counter++] = added_removed.y;
                }
            }
            added = Arrays.copyOf(tmp_add, add_counter);
            removed = Arrays.copyOf(tmp_remove, remove_counter);
        }
        if (selectionChanged) {
            notifySelectionChanged(added, removed);
        }
    }

    private void handleItemClick(final int position, final View transitionView) {

        // getAdapterPosition gives NO_POSITION when the holder has no current adapter position,
        // and such clicks are ignored.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        D data = getItemAt(position);

        onItemClicked(position, data); // for subclass

        // The click listener runs after the selection has changed, unlike the subclass hook above.
        selectPositions(position);

        if (choiceListener != null) {
            choiceListener.onItemClick(this, data, transitionView);
        }
    }

    //  Information

    public List<D> getSelectedItems() {
        // Items come in ascending position order, not selection order. With no selection the
        // result is null, not an empty list.
        if (selectedKeys.size() > 0) {
            List<D> selected = new ArrayList<>(selectedKeys.size());
            for (int i = 0; i < selectedKeys.size(); i++) {
                selected.add(getItemAt(selectedKeys.keyAt(i)));
            }
            return selected;
        }
        return null;
    }

    public D getSelectedItem() {
        if (maxActiveCount != 1) {
            throw new UnsupportedOperationException("Can not get THE selected item if maximum number of selected items is " + maxActiveCount);
        }
        List<D> items = getSelectedItems();
        if (items != null && !items.isEmpty()) {
            return items.get(0);
        } else {
            return null;
        }
    }

    /**
     * Positions are ascending, and the result is null when nothing is selected.
     */
    public int[] getSelectedPositions() {
        if (selectedKeys.size() > 0) {
            int[] selected = new int[selectedKeys.size()];
            for (int i = 0; i < selectedKeys.size(); i++) {
                selected[i] = selectedKeys.keyAt(i);
            }
            return selected;
        }
        return null;
    }

    public boolean isPositionSelected(int position) {
        return selectedKeys.indexOfKey(position) >= 0;
    }

    // -----------------------Selection control --------------------------------

    public void setSelectedItem(D item) {
        if (maxActiveCount != 1) {
            throw new UnsupportedOperationException("Can not set THE selected item if maximum number of selected items is " + maxActiveCount);
        }
        if (item == null) {
            selectPositions((int[]) null);
        } else {
            int position = positionOf(item);
            if (position != RecyclerView.NO_POSITION) {
                selectPositions(position);
            } else {
                AppLog.warn("Couldn't select item, because no item found in adapter for data = " + item);
            }
        }
    }

    /**
     * Each item is toggled, so already-selected items get deselected. An item with no position
     * (-1) fails the range check in selectPosition and is skipped.
     */
    public void setSelectedItems(List<D> items) {
        if (items == null) {
            selectPositions((int[]) null);
        } else {
            int[] positions = new int[items.size()];
            Iterator<D> it = items.iterator();
            for (int i = 0; i < positions.length; i++) {
                positions[i] = positionOf(it.next());
            }
            selectPositions(positions);
        }
    }

    /**
     * Same toggle rules as setSelectedItems. A null array clears the selection.
     */
    public void setSelectedPositions(int... positions) {
        selectPositions(positions);
    }

    // -------------------------------- listener -------------------------

    public void setSelectionListener(OnSelectionChangedListener listener) {
        selectionListener = listener;
    }

    public void setClickListener(OnItemClickListener<D> listener) {
        choiceListener = listener;
    }

    /**
     * The holder wires its own click to the adapter and shows selection through the item view's
     * activated state.
     */
    public static class SelectableViewHolder extends RecyclerView.ViewHolder {
        protected final View transitionView;
        protected final SelectableAdapter adapter;

        public SelectableViewHolder(View itemView, SelectableAdapter adapter) {
            this(itemView, null, adapter);
        }

        public SelectableViewHolder(View itemView, View transitionView, SelectableAdapter adapter) {
            super(itemView);
            this.transitionView = transitionView;
            this.adapter = adapter;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick();
                }
            });
        }

        protected void onItemClick() {
            adapter.handleItemClick(getAdapterPosition(), transitionView);
        }

        public void setSelected(boolean selected) {
            itemView.setActivated(selected);
        }

        /**
         * getMovementFlags returns this value as it stands, so an override should build it with
         * ItemTouchHelper.Callback.makeMovementFlags. 0 means no swipe or drag.
         */
        public int getSwipeFlags() {
            return  0;
        }

        /**
         * Called by SwipeCallback when a swipe completes. It does nothing by default.
         */
        public void onSwiped2(int direction) {

        }
    }

    private class SelectionDataObserver extends RecyclerView.AdapterDataObserver {

        // example: 0 1 2 3 4, maintain the item selection state in case of insert/remove[position, count]/shift

        @Override
        public void onChanged() {
            // After a full change, old positions cannot be mapped, so the selection is dropped
            // without notifying listeners.
            clearSelectionMaps();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            if (selectedKeys.size() > 0 && positionStart <= selectedKeys.keyAt(selectedKeys.size() - 1)) {
                int existing = selectedKeys.indexOfKey(positionStart);
                int fromIndex = existing >= 0 ? existing : ~existing;  // 下界index返回  (~ 是按位取反）
                int[] keys = new int[selectedKeys.size() - fromIndex];
                int[] positions = new int[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    // It always reads index fromIndex, because removeAt moves the next entry down
                    // into it.
                    int key = selectedKeys.keyAt(fromIndex) + itemCount; // update key
                    int position = selectedKeys.valueAt(fromIndex);
                    keys[i] = key;
                    positions[i] = position;
                    selectedKeys.removeAt(fromIndex);
                    selectedPositions.put(position, key);
                }
                for (int i = 0; i < keys.length; i++) {
                    selectedKeys.append(keys[i], positions[i]);
                }
            }
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            if (selectedKeys.size() > 0 && positionStart <= selectedKeys.keyAt(selectedKeys.size() - 1)) {
                int existing = selectedKeys.indexOfKey(positionStart);
                int fromIndex = existing >= 0 ? existing : ~existing;
                existing = selectedKeys.indexOfKey(positionStart + itemCount);
                int numRemoved = (existing >= 0 ? existing : ~existing) - fromIndex;
                for (int i = 0; i < numRemoved; i++) {
                    int position = selectedKeys.valueAt(fromIndex);
                    selectedKeys.removeAt(fromIndex);
                    selectedPositions.delete(position);
                }
                // The shift runs only if selected entries remain after the removed range.
                if (fromIndex < selectedKeys.size()) {
                    int[] keys = new int[selectedKeys.size() - fromIndex];
                    int[] positions = new int[keys.length];
                    for (int i = 0; i < keys.length; i++) {
                        int key = selectedKeys.keyAt(fromIndex) - itemCount;
                        int position = selectedKeys.valueAt(fromIndex);
                        keys[i] = key;
                        positions[i] = position;
                        selectedKeys.removeAt(fromIndex);
                        selectedPositions.put(position, key);
                    }
                    for (int i = 0; i < keys.length; i++) {
                        selectedKeys.append(keys[i], positions[i]);
                    }
                }
            }
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            int[] keys = null, positions = null;
            boolean moveNeededForRemove = selectedKeys.size() > 0 && fromPosition <= selectedKeys.keyAt(selectedKeys.size() - 1);
            if (moveNeededForRemove) {
                // added the removed ones
                int existing = selectedKeys.indexOfKey(fromPosition);
                int fromIndex = existing >= 0 ? existing : ~existing;
                existing = selectedKeys.indexOfKey(fromPosition + itemCount);
                int toIndex = existing >= 0 ? existing : ~existing;
                int diff = toPosition - fromPosition;
                if (toIndex > fromIndex) {
                    keys = new int[toIndex - fromIndex];
                    positions = new int[keys.length];
                    for (int i = fromIndex; i < toIndex; i++) {
                        keys[i - fromIndex] = selectedKeys.keyAt(i) + diff; // update key
                        positions[i - fromIndex] = selectedKeys.valueAt(i);
                    }
                }
                onItemRangeRemoved(fromPosition, itemCount);
            }
            // Insertion is applied even when nothing needed a removal shift.
            onItemRangeInserted(toPosition, itemCount);
            if (moveNeededForRemove && (keys != null && keys.length > 0)) {
                for (int i = 0; i < keys.length; i++) {
                    int key = keys[i];
                    int position = positions[i];
                    // put rather than append, because restored positions may fall between existing
                    // keys.
                    selectedKeys.put(key, position);
                    selectedPositions.put(position, key);
                }
            }
        }
    }

    //-----------Item touch helper -----


    // A callback is an object that is passed to a collection so that some code in the collection can "call back" to (execute) the code in the object.

    public static class SwipeCallback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Assumes every holder in the RecyclerView is a SelectableViewHolder.
            SelectableViewHolder sh = (SelectableViewHolder) viewHolder;
            return sh.getSwipeFlags();
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Drag reordering is never accepted.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            SelectableViewHolder sh = (SelectableViewHolder) viewHolder;
            sh.onSwiped2(direction);
        }
    }
}
