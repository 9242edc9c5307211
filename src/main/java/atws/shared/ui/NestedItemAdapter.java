/*
 * Presents a tree of expandable items as one flat list for the adapter. The items field holds only
 * the visible rows in display order, and a row's children follow it directly while that row is
 * expanded. Expanded rows are tracked through the inherited selection: onSelectionChanged inserts
 * or removes child rows and sends range notifications, while setItems builds the flat list in one
 * pass with collectFlattened and suppresses that callback. Every position handled here, including
 * expanded ones, is an index into the flat list.
 */
package atws.shared.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.google.android.gms.common.util.CollectionUtils;

/**
 * Recycler view adapter for nested collections.
 */
public abstract class NestedItemAdapter<VH extends TypedViewHolderAdapter.TypedViewHolder<D>, D extends NestedItemAdapter.ExpandableItem> extends TypedViewHolderAdapter {

    private boolean changing;
    /**
     * Flat list of visible rows; it is the immutable empty list until setItems replaces it with a
     * mutable ArrayList.
     */
    private List<D> items = Collections.EMPTY_LIST;

    /**
     * Default ExpandableItem holding the children list given at construction; a null list counts
     * as zero children.
     */
    public static class BasicExpandableItem<D extends BasicExpandableItem> implements ExpandableItem<D> {
        private final List<D> children;

        @Override
        public List<D> getChildren() {
            return children;
        }

        @Override
        public int getChildCount() {
            return children == null ? 0 : children.size();
        }

        public BasicExpandableItem() {
            this(null);
        }

        public BasicExpandableItem(List<D> children) {
            this.children = children;
        }
    }

    /**
     * getChildren gives the direct children inserted below an expanding item, and getChildCount
     * must match that list's size because collapsing counts the rows to remove with it.
     */
    public static interface ExpandableItem<D extends ExpandableItem> {
        List<D> getChildren();
        int getChildCount();
    }

    @Override
    public int indexOfObject(Object obj) {
        // Looks the object up in the flat list, so a row under a collapsed parent gives -1, as
        // List.indexOf does for absent elements.
        return positionOf((D) obj);
    }

    @Override
    protected Object getItemAt(int position) {
        return getItem(position);
    }

    protected D getItem(int position) {
        return items.get(position);
    }

    public int positionOf(D item) {
        return items.indexOf(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public NestedItemAdapter() {
        super(0, Integer.MAX_VALUE);
    }

    /**
     * Expands or collapses items as the selection changes.
     */
    @Override
    protected void onSelectionChanged(int[] oldPos, int[] newPos) {
        if (changing) {
            // skipped while the selection is being set from setItems()
            return;
        }
        // Both arrays are sorted and walked from their last element, so each insertion or removal
        // happens at a higher flat position than any still waiting and leaves their indexes
        // unchanged. Positions in the first array get their children inserted; positions in the
        // second get their children removed.
        int di = (oldPos == null ? -1 : oldPos.length - 1);
        int ai = (newPos == null ? -1 : newPos.length - 1);
        if (oldPos != null) {
            Arrays.sort(oldPos);
        }
        if (newPos != null) {
            Arrays.sort(newPos);
        }
        // The larger of the two current positions is handled first, and a tie runs the removal.
        // Example: first [2], second [5] removes the rows below 5 before inserting below 2, so row
        // 5 is still at index 5 when its children are counted.
        while (di >= 0 && ai >= 0) {
            int p0 = oldPos[di];
            int p1 = newPos[ai];
            if (p0 > p1) {
                --di;
                insertChildren(p0);
            } else {
                --ai;
                removeChildren(p1, getSelectedPositions());
            }
        }
        // At most one array still has unhandled entries here, and they are processed from the
        // current index down to 0.
        expandFrom(oldPos, di);
        removeChildrenFrom(newPos, ai);
    }

    /**
     * Sets the data and expanded positions.
     */
    public void setItems(List<D> data, int... expandedPositions) {
        // With expanded positions, collectFlattened builds the list and must write into the items
        // field itself, because it reads each expanded item back through getItem while building.
        // Without them the top-level data is copied unchanged.
        if (expandedPositions != null && expandedPositions.length > 0) {
            items = new ArrayList<D>();
            collectFlattened(-1, data, 0, expandedPositions, items);
        } else {
            items = new ArrayList<D>(data);
        }
        notifyDataSetChanged();
        // The flat list already contains the expanded children here, so the flag keeps
        // onSelectionChanged from inserting them a second time while the selection is applied.
        changing = true;
        setSelectedPositions(expandedPositions);
        changing = false;
    }

    public void setItemsArray(D[] data, int... expandedPositions) {
        setItems(Arrays.asList(data), expandedPositions);
    }

    public void removeItem(int position) {
        // An expanded row is passed to setSelectedPositions before removal; only this single row
        // is then taken out of the flat list and notified.
        if (isPositionSelected(position)) {
            setSelectedPositions(new int[]{position});
        }
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Inserts only the item's direct children right below it and notifies that range;
     * grandchildren are not added here. Nothing happens when the item has no children.
     */
    private void insertChildren(int position) {
        ExpandableItem item = getItem(position);
        List<D> s = item.getChildren();
        if (!CollectionUtils.isEmpty(s)) {
            items.addAll(position + 1, s);
            notifyItemRangeInserted(position + 1, s.size());
        }
    }

    private void expandFrom(int[] oldPos, int index) {
        while (index >= 0) {
            insertChildren(oldPos[index]);
            --index;
        }
    }

    /**
     * Appends the rows of items to out. Offset is the flat position of the row just before items'
     * first element (-1 at top level), and pos indexes the next entry of expandedPositions, which
     * must be ascending flat positions. Example: data [A,B,C], A has children [a1,a2], expanded
     * {0}: A is appended, the children call appends a1 and a2, the search for 3 in the empty
     * remaining range gives start 1, and B and C follow, giving [A,a1,a2,B,C].
     */
    private void collectFlattened(int offset, List<D> items, int pos, int[] expandedPositions, List<D> out) {
        // this is a recursive method.

        int count = items == null ? 0 : items.size();
        if (count > 0) {
            if (pos < expandedPositions.length) {
                int i = expandedPositions[pos];
                // Because offset is one row before this list, relative counts the items up to and
                // including the expanded one; relative greater than count means the expanded row
                // lies beyond this list.
                int relative = i - offset;

                if (relative <= count) {
                    // take first subset of items (prior the expanded item)
                    out.addAll(items.subList(0, relative));

                    // Reads from the adapter's own list, which is out here and already holds the
                    // expanded item at index i.
                    ExpandableItem item = getItem(i);
                    int nextPos = pos + 1;
                    List children = item.getChildren();
                    // insert inner expanded sublist if exists
                    collectFlattened(i, children, nextPos, expandedPositions, out);

                    // look for remaining items positions and sublists
                    int start = Arrays.binarySearch(expandedPositions, nextPos, expandedPositions.length, out.size());
                    // binarySearch returns minus the insertion point minus one when the value is
                    // absent, so ~start is the first expanded position at or after the next flat
                    // row, skipping entries the nested call consumed.
                    if (start < 0) {
                        start = ~start;
                    }

                    // insert items after just expanded item
                    collectFlattened(out.size() - 1, items.subList(relative, items.size()), start, expandedPositions, out);
                    return;
                }
            }
            // no expanded or no expandable here
            out.addAll(items);
        }
    }

    /**
     * Counts expanded items.
     * Warning: recursive method
     */
    private int countVisible(int offset, int count, int pos, int[] expandedPositions) {
        // Returns how many flat rows count consecutive items occupy when the first follows flat
        // position offset, adding the rows of every expanded descendant; pos is where to start in
        // the sorted expandedPositions. Example: collapsing row 0 with children a1 (flat 1,
        // expanded, 3 children) and a2, selection [1]: inner is 3, the search for 5 gives 1, rest
        // is 1, so 1 + 3 + 1 = 5 rows.
        if (count > 0 && pos < expandedPositions.length) {
            int i = expandedPositions[pos];
            int relative = i - offset;
            if (relative <= count) {
                ExpandableItem item = getItem(i);

                int start = pos + 1;
                // count sublist items, but don't recount second level sublists
                int inner = countVisible(i, item.getChildCount(), start, expandedPositions);

                // append visible second level sublists if any
                int end = expandedPositions.length;
                // First expanded position after item i's whole visible subtree, so entries inside
                // that subtree are not counted again for the remaining siblings.
                int p = Arrays.binarySearch(expandedPositions, start, end, i + inner + 1);
                if (p < 0) {
                    p = ~p;
                }
                int rest = countVisible(i + inner, count - relative, p, expandedPositions);
                return relative + inner + rest;
            }
        }
        return count;
    }

    /**
     * Collapses the row at position by removing every visible row below it that belongs to it,
     * including open nested levels counted against the current selection, which must be sorted
     * ascending. The search starts at position + 1, so the collapsing row itself is not counted as
     * expanded.
     */
    private void removeChildren(int position, int[] selectedPositions) {
        ExpandableItem item = getItem(position);
        int count = item.getChildCount();
        if (selectedPositions != null) {
            int p = Arrays.binarySearch(selectedPositions, position + 1);
            if (p < 0) {
                p = ~p;
            }
            count = countVisible(position, count, p, selectedPositions);
        }
        if (count >= 0) {
            items.subList(position + 1, position + 1 + count).clear();
            notifyItemRangeRemoved(position + 1, count);
        }
    }

    private void removeChildrenFrom(int[] newPos, int index) {
        while (index >= 0) {
            removeChildren(newPos[index], getSelectedPositions());
            --index;
        }
    }
}
