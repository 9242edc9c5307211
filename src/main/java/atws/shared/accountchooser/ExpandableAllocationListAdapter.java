/*
 * Shows account groups as a flattened, expandable tree in a RecyclerView. Each group node may hold
 * account rows, nested expandable nodes and placeholder rows that register for sub-account data.
 * The full group list is kept in groups and the filtered subset in visibleItems. Every row lookup
 * walks visibleItems recursively and counts an expanded node's children right after it, so row
 * positions change with the current expansion state. When only one group is visible, its header is
 * dropped and its children become the top level. Expansion state can be saved to and restored from
 * a separator-joined id string.
 */
package atws.shared.accountchooser;

import account.Account;
import account.AllocationDataRequestManager;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.control.Control;
import app.core.AppLog;
import app.core.StringUtils;

import atws.shared.localization.AppResources;
import atws.shared.ui.component.ChevronDrawable;
import atws.shared.ui.component.ChevronView;
import atws.shared.ui.component.PrivacyMode;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ExpandableAllocationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Single-character separator between account ids in the expanded-names string;
     * getExpandedNames and selectByNames both use it, so saved strings only round-trip while it
     * stays the same.
     */
    private static final String SEPARATOR = String.valueOf((char) 3);

    public interface ItemSelectListener {
        void onItemSelected(AccountNode selectedItem);
    }

    private final Context context;
    /**
     * Unfiltered group list, stored as passed in rather than copied, so replaceItems also changes
     * the caller's list.
     */
    private final List<ModelGroupNode> groups;
    /**
     * Groups currently shown; it equals groups when no filter text is set, otherwise it holds
     * freshly built filtered copies.
     */
    private final List<ModelGroupNode> visibleItems;
    /**
     * Account row highlighted in onBindViewHolder; equality with each bound node decides which row
     * is selected.
     */
    private AccountNode selectedItem;
    private final Runnable updateRunnable;
    /**
     * Extra texts handed to each filtered ModelGroupNode together with the query.
     */
    private final List<String> filterTexts;
    private ItemSelectListener selectListener;
    private final boolean privacyMode;

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Keeps the last non-empty query in text so replaceItems can rerun the same filter after the
     * data changes.
     */
    public static abstract class AllocationFilter extends Filter {
        protected String text;
        public boolean isFiltering() {
            return AppLog.isNotEmpty((CharSequence) text);
        }
    }

    private final AllocationFilter filter = new AllocationFilter() {
        // Android runs this off the UI thread, so it only builds a new list and leaves
        // visibleItems for publishResults to change on the UI thread.
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            final String sourceText = charSequence.toString().trim();
            final List<ModelGroupNode> newItems = new ArrayList<>();
            // Query is trimmed first, so whitespace-only input clears the filter, sets text to
            // null and restores every group.
            if (AppLog.isNotEmpty((CharSequence) sourceText)) {
                text = sourceText;
                for (final ModelGroupNode groupNode : groups) {
                    final ModelGroupNode newModelGroup = new ModelGroupNode(groupNode.getModel(), sourceText, groupNode
                            .getDisplayMode(), filterTexts);
                    // Groups whose filtered copy has no children are dropped, so empty groups
                    // never show as headers.
                    if (!AppLog.isNullOrEmpty(newModelGroup.getChildren())) {
                        newItems.add(newModelGroup);
                    }
                }
            } else {
                text = null;
                newItems.addAll(groups);
            }
            final FilterResults filterResults = new FilterResults();
            filterResults.values = newItems;
            filterResults.count = newItems.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // The list is replaced in place and not reassigned, because visibleItems is final and
            // every lookup reads it.
            visibleItems.clear();
            final List<ModelGroupNode> newItems = (List<ModelGroupNode>) filterResults.values;
            visibleItems.addAll(newItems);
            notifyDataSetChanged();
        }
    };

    public void setSelectListener(ItemSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    private class FetchDataViewHolder extends RecyclerView.ViewHolder {

        private final View progressBar;
        private final TextView titleText;
        private final float leftGap;

        public FetchDataViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(AppResources.ViewIds.expandable_list_item_progress_bar);
            titleText = (TextView) itemView.findViewById(AppResources.ViewIds.expandable_list_item);
            leftGap = AppResources.getDimension(AppResources.DimenIds.expandable_item_left_gap);
        }

        /**
         * Indents the progress bar by depth and registers updateRunnable with the allocation
         * listener for this node's account's sub-account request.
         */
        public void bind(FetchDataNode fetchDataNode) {
            final RelativeLayout.LayoutParams progressBarLayoutParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
            // The cast applies to leftGap before the multiply, so a gap of 12.5 at depth 2 gives a
            // margin of 24, not 25.
            progressBarLayoutParams.setMargins((int)leftGap * fetchDataNode.getDepth(), 0, 0, 0);
            titleText.setText(fetchDataNode.toString());
            Control.getInstance().getAllocationHolder().getListener().subscribe(
                    AllocationDataRequestManager.RequestType.SUB_ACCOUNTS,
                    fetchDataNode.getAccount(),
                    updateRunnable);
        }

    }

    private class ChildViewHolder extends RecyclerView.ViewHolder {

        private final View itemView;
        private final PrivacyModeTextView titleText;
        private TextView extraTextView;
        private final int greenColor;
        private final float leftGap;

        public ChildViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            titleText = (PrivacyModeTextView) itemView.findViewById(AppResources.ViewIds.expandable_list_item);
            greenColor = UiUtils.resolveThemeColor(itemView.getContext(), AppResources.ColorIds.common_green_60);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Selection is set from whatever row was clicked, and the listener gets the
                    // new node; no redraw is requested here.
                    selectedItem = (AccountNode)getItemAt(getAdapterPosition());
                    if(selectListener != null) {
                        selectListener.onItemSelected(selectedItem);
                    }
                }
            });
            leftGap = AppResources.getDimension(AppResources.DimenIds.expandable_item_left_gap);
        }

        /**
         * Indents the title by depth, applies privacy masking for the account when privacyMode is
         * on, and sets the selected state that the row's selector drawable reacts to.
         */
        public void bind(AccountNode accountNode, boolean isSelected) {
            final LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams) titleText.getLayoutParams();
            textLayoutParams.setMargins((int)leftGap * accountNode.getDepth(), 0, 0, 0);
            titleText.setText(accountNode.toString());
            if(privacyMode) {
                PrivacyModeTextView.adjustPrivacyModeForAccount(titleText, accountNode.getAccount());
            }
            // Pending-account styling is applied only while pending accounts exist; the extra text
            // view is looked up lazily the first time it is needed.
            if (Control.getInstance().hasPendingAccounts()) {
                if (extraTextView == null) {
                    extraTextView = (TextView) itemView.findViewById(
                            AppResources.ViewIds.extra_text_id);
                }
                final boolean isPending = accountNode.getAccount().isPending();
                if (isPending) {
                    itemView.setBackgroundColor(greenColor);
                } else {
                    itemView.setBackground(AppResources.getDrawable(AppResources.DrawableIds.expandable_list_item_selector));
                }
                // Non-pending rows get empty extra text, so a recycled view does not keep a
                // previous row's pending label.
                final String extraData = isPending ? AppResources.getString(AppResources.StringIds.PENDING) : "";
                extraTextView.setText(extraData);
            }
            itemView.setSelected(isSelected);
        }
    }

    private class GroupViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleText;
        private final ChevronView chevron;
        private final float leftGap;

        public GroupViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(
                    AppResources.ViewIds.expandable_list_title);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION means the holder is no longer bound to a row, so the click is
                    // ignored.
                    final int adapterPosition = getAdapterPosition();
                    if(adapterPosition != RecyclerView.NO_POSITION) {
                        final AccountTreeNode item = getItemAt(adapterPosition);
                        final boolean newExpandedState = !item.isExpanded();
                        item.setExpanded(newExpandedState);
                        setChevronExpanded(item.isExpanded());
                        // Toggling expansion changes the flattened row count and every later
                        // position, so the whole data set is refreshed instead of one item.
                        notifyDataSetChanged();
                    }
                }
            });

            chevron = (ChevronView) itemView.findViewById(AppResources.ViewIds.expandable_list_chevron);
            leftGap = AppResources.getDimension(AppResources.DimenIds.expandable_item_left_gap);
        }

        public void bind(String text, boolean isExpanded, int depth) {
            LinearLayout.LayoutParams chevronLayoutParams = (LinearLayout.LayoutParams) chevron.getLayoutParams();
            chevronLayoutParams.setMargins((int)leftGap * depth, 0, 0, 0);
            // Only top-level group headers (depth 0) are bold; nested expandable nodes use the
            // normal weight.
            titleText.setTypeface(null, depth == 0 ? Typeface.BOLD : Typeface.NORMAL);
            titleText.setText(text);
            setChevronExpanded(isExpanded);
        }

        private void setChevronExpanded(boolean isExpanded) {
            chevron.setDirection(isExpanded ? ChevronDrawable.ChevronDirection.DOWN : ChevronDrawable.ChevronDirection.RIGHT);
        }
    }

    public ExpandableAllocationListAdapter(Context context,
                                           List<ModelGroupNode> groups,
                                           Account selectedAccount,
                                           Runnable updateRunnable,
                                           List<String> additionalFilterTexts,
                                           boolean privacyMode
    ) {
        this.context = context;
        this.groups = groups;
        //noinspection Java9CollectionFactory
        this.visibleItems = new ArrayList<>(groups);
        this.selectedItem = findAccountNode(selectedAccount);
        this.updateRunnable = updateRunnable;
        this.filterTexts = new ArrayList<>(additionalFilterTexts);
        this.privacyMode = privacyMode;
    }

    public void registerUpdateListener() {
        Control.getInstance().
                getAllocationHolder().getListener().unsubscribe(updateRunnable);
    }

    /**
     * Both lists are reset to the fresh nodes. If a filter is active, it is rerun asynchronously,
     * so the unfiltered nodes are shown until publishResults replaces them.
     */
    void replaceItems(List<ModelGroupNode> freshNodes) {
        visibleItems.clear();
        groups.clear();
        visibleItems.addAll(freshNodes);
        groups.addAll(freshNodes);
        if (filter.isFiltering()) {
            filter.filter(filter.text);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int elementType) {
        // elementType is the NodeType ordinal produced by getItemViewType, so values() maps it
        // back; an unknown type returns null.
        final AccountTreeNode.NodeType node = AccountTreeNode.NodeType.values()[elementType];
        switch (node) {
            case EXPANDABLE:
                final View headerView = LayoutInflater.from(context).inflate(
                        AppResources.LayoutIds.expandable_list_group, viewGroup, false);
                return new GroupViewHolder(headerView);
            case CHILD:
                final View childItemView = LayoutInflater.from(context)
                        .inflate(AppResources.LayoutIds.expandable_list_item, viewGroup, false);
                // When privacy mode is off, the child text is forced to NORMAL display so it is
                // never masked.
                if (!privacyMode) {
                    TextView textView = (TextView) childItemView.findViewById(AppResources.ViewIds.expandable_list_item);
                    if (textView instanceof PrivacyModeTextView) {
                        ((PrivacyModeTextView) textView).initPrivacyDisplayMode(PrivacyMode.NORMAL);
                    }
                }
                return new ChildViewHolder(childItemView);
            case FETCH_DATA:
                final View fetchDataItemView = LayoutInflater.from(context).
                        inflate(AppResources.LayoutIds.expandable_list_fetch_data_item, viewGroup, false);
                return new FetchDataViewHolder(fetchDataItemView);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Casts below rely on each holder type matching the node type, which getItemViewType and
        // onCreateViewHolder guarantee through the same ordinal.
        final AccountTreeNode item = getItemAt(position);
        if (item.getType() == AccountTreeNode.NodeType.EXPANDABLE) {
            GroupViewHolder groupViewHolder = (GroupViewHolder) viewHolder;
            groupViewHolder.bind(item.toString(), item.isExpanded(), item.getDepth());
        } else if (item.getType() == AccountTreeNode.NodeType.CHILD) {
            ChildViewHolder childViewHolder = (ChildViewHolder) viewHolder;
            AccountNode accountNode = (AccountNode) item;
            childViewHolder.bind(accountNode,accountNode.equals(selectedItem));
        }  else if (item.getType() == AccountTreeNode.NodeType.FETCH_DATA) {
            FetchDataViewHolder fetchDataViewHolder = (FetchDataViewHolder) viewHolder;
            FetchDataNode fetchDataNode = (FetchDataNode) item;
            fetchDataViewHolder.bind(fetchDataNode);
        }
    }

    @Override
    public int getItemCount() {
        // Counts every row the RecyclerView shows: each node plus the children of expanded nodes,
        // starting below the single group when only one is visible.
        return countItems(getCurrentItems(), false);
    }

    @Override
    public int getItemViewType(int position) {
        return getItemAt(position).getType().ordinal();
    }

    /**
     * Unlike getItemCount, this counts only account and placeholder leaves across all groups,
     * including those inside collapsed nodes.
     */
    public int getVisibleItemCount() {
        return countItems(visibleItems, true);
    }

    public ModelGroupNode getGroup(int position) {
        return visibleItems.get(position);
    }

    public AccountNode findAccountNode(Account account) {
        return findItem(visibleItems, account);
    }
    public int getGroupCount() {
        return visibleItems.size();
    }

    /**
     * Only expands nodes whose account id is in the string; it returns true if at least one node
     * was expanded.
     */
    public boolean selectByNames(String expandedNamesString) {
        final String normal = AppLog.normalize(expandedNamesString);
        final List<String> names = StringUtils.splitToList(normal, SEPARATOR);
        return expandNames(visibleItems, names);
    }

    /**
     * Produces ids of expanded nodes in tree order, descending only into expanded ones, so the
     * result can be fed back to selectByNames.
     */
    public String getExpandedNames() {
        StringBuilder resultBuilder = new StringBuilder();
        appendExpandedNames(visibleItems, resultBuilder);
        return resultBuilder.toString();
    }

    /**
     * If the row count exceeds groupPosition, every visible group is expanded. Otherwise only the
     * group holding the selected account is expanded, and a miss is logged.
     */
    public void expandGroup(int groupPosition) {
        if (getItemCount() > groupPosition) {
            for (final ModelGroupNode group : visibleItems) {
                group.setExpanded(true);
            }
        } else if (selectedItem != null){
            final ModelGroupNode group = findFirstMatch(selectedItem);
            if (group != null) {
                group.setExpanded(true);
            } else {
                AppLog.logAlert("ExpandableAllocationListAdapter.expandGroupWithSelectedItemOrAllIfCanFit: failed to find " + selectedItem);
            }
        }
    }

    public int getSelectedPosition() {
        if (selectedItem != null) {
            // findPositionOf returns a pair of last row index and matched row index; the second is
            // -1 when the account is absent or sits in a collapsed node, which equals NO_POSITION.
            int[] result = findPositionOf(getCurrentItems(), selectedItem, -1);
            int position = result[1];
            return position;
        } else {
            return RecyclerView.NO_POSITION;
        }
    }

    private List<? extends AccountTreeNode> getCurrentItems() {
        // With a single visible group, its children become the top-level rows and the group header
        // itself is not shown.
        final List<? extends AccountTreeNode> currentItems = visibleItems.size() == 1 ? visibleItems.get(0).getChildren() : visibleItems;
        return currentItems;
    }

    /**
     * With onlyVisible false, it counts nodes plus the subtrees of expanded nodes. With true, it
     * counts only non-expandable nodes but descends into every expandable node: a collapsed group
     * holding a and b gives 1 in the first mode and 2 in the second.
     */
    private int countItems(List<? extends AccountTreeNode> list, boolean onlyVisible) {
        int res = 0;
        for (AccountTreeNode node : list) {
            if (!onlyVisible || !node.isExpandable()) {
                res++;
            }
            if (node.isExpandable() && (node.isExpanded() || onlyVisible)) {
                res += countItems(node.getChildren(), onlyVisible);
            }
        }
        return res;
    }

    /**
     * Depth-first search returning the first row for the account; FETCH_DATA placeholders are
     * skipped because they are not AccountNode rows.
     */
    private AccountNode findItem(List<? extends AccountTreeNode> items, Account account) {
        for (int i = 0; i < items.size(); i++) {
            final AccountTreeNode item = items.get(i);
            if (item.isExpandable()) {
                final AccountNode node = findItem(item.getChildren(), account);
                if (node != null) {
                    return node;
                }
            } else if (item.getType() != AccountTreeNode.NodeType.FETCH_DATA) {
                final AccountNode value = (AccountNode) item;
                if (AppLog.isSameAccount(value.getAccount(), account)) {
                    return value;
                }
            }
        }
        return null;
    }

    private AccountTreeNode getItemAt(int position) {
        final ItemPosition pos = getPositionAt(getCurrentItems(), position);
        return pos.node;
    }

    /**
     * Result of a row walk: the node reached and the number of rows still to skip, which is -1
     * once the target row was consumed.
     */
    private class ItemPosition {
        AccountTreeNode node;
        int index;
        ItemPosition(AccountTreeNode node, int index) {
            this.node = node;
            this.index = index;
        }
    }

    /**
     * Each node uses one row, and expanded nodes then walk their children. For [G expanded with a,
     * b] and position 2: G leaves index 1, a leaves 0, b leaves -1, so b is returned. A position
     * past the end returns the last node visited, and an empty list returns a null node.
     */
    private ItemPosition getPositionAt(List<? extends AccountTreeNode> items, int position) {
        ItemPosition res = new ItemPosition(null, position);
        for (int i = 0; i < items.size() && res.index > -1; i++) {
            final AccountTreeNode node = items.get(i);
            res.index--;
            final ItemPosition curRes = new ItemPosition(node, res.index);
            if (node.isExpandable() && node.isExpanded()) {
                res = getPositionAt(node.getChildren(), res.index);
                // A null node means the children list was empty, so the expanded node itself stays
                // the current result.
                if (res.node == null) {
                    res = curRes;
                }
            } else {
                res = curRes;
            }
        }
        return res;
    }

    private boolean expandNames(List<? extends AccountTreeNode> items, List<String> names) {
        boolean expanded = false;
        for (AccountTreeNode item : items) {
            if (item.isExpandable()) {
                if (names.contains(item.getAccountId())) {
                    item.setExpanded(true);
                    expanded = true;
                }
                // Children are searched even when the parent is not named, so a listed nested id
                // expands without its parent being expanded.
                if (expandNames(item.getChildren(), names) || expanded) {
                    expanded = true;
                }
            }
        }
        return expanded;
    }

    private void appendExpandedNames(List<? extends AccountTreeNode> items, StringBuilder resultBuilder) {
        for (AccountTreeNode item : items) {
            if (item.isExpandable() && item.isExpanded()) {
                // Separator only goes between ids, so one expanded node yields just its id with no
                // leading or trailing separator.
                if (resultBuilder.length() > 0) {
                    resultBuilder.append(SEPARATOR);
                }
                resultBuilder.append(item.getAccountId());
                appendExpandedNames(item.getChildren(), resultBuilder);
            }
        }
    }

    /**
     * Searches only two levels: a group's direct account rows and the children of its expandable
     * nodes; deeper nodes are not found.
     */
    private ModelGroupNode findFirstMatch(AccountTreeNode item) {
        for (int i = 0; i < visibleItems.size(); i++) {
            final ModelGroupNode group = visibleItems.get(i);
            for (final AccountTreeNode node : group.getChildren()) {
                if (node.getType() == AccountTreeNode.NodeType.CHILD) {
                    if (item.equals(node)) {
                        return group;
                    }
                } else if (node.getType() == AccountTreeNode.NodeType.EXPANDABLE) {
                    for (AccountTreeNode subNode : node.getChildren()) {
                        if (item.equals(subNode)) {
                            return group;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Walks rows from offset + 1 in display order, skipping collapsed subtrees. For [G expanded
     * with a, b] and then c, searching c: G is row 0, a is 1, b is 2, c is 3, giving {3, 3}. A
     * miss gives {last row, -1}.
     */
    private int[] findPositionOf(List<? extends AccountTreeNode> items, AccountNode item, final int offset) {
        int res = offset;
        for (int i = 0; i < items.size(); i++) {
            res++;
            final AccountTreeNode node = items.get(i);
            if (node.isExpandable()) {
                if (node.isExpanded()) {
                    final int[] result = findPositionOf(node.getChildren(), item, res);
                    if (result[1] != -1) {
                        // When the match is inside a subtree, its row index is passed up as both
                        // values, so the caller can read index 1.
                        return new int[]{result[0], result[0]};
                    }
                    res = result[0];
                }
            } else {
                final AccountNode val = (AccountNode) node;
                if (AppLog.isSameNode(val, item)) {
                    return new int[]{res, res};
                }
            }
        }
        return new int[]{res, -1};
    }

    /**
     * Same instance as getFilter, typed so callers can ask isFiltering.
     */
    public AllocationFilter getAllocationFilter() {
        return filter;
    }
}
