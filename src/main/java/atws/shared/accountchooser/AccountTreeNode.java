package atws.shared.accountchooser;

import account.Account;
import app.core.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Base item used in the expandable list
 * Encapsulates most of the business logic,
 * subclasses handle model-related presentation and behavior
 * For parsing sub-accounts and related (profiles, groups) see {@link atws.shared.accountchooser.ModelGroupNode} as a root
 */
public abstract class AccountTreeNode {
    private final List<AccountTreeNode> children = new ArrayList<>();
    private boolean expanded = false;
    private final boolean expandable;
    private final int depth;
    private final ChooserMode displayMode;

    public AccountTreeNode(boolean expandable, int depth, ChooserMode displayMode) {
        this.expandable = expandable;
        this.depth = depth;
        this.displayMode = displayMode;
    }

    public enum NodeType {
        EXPANDABLE,
        CHILD,
        FETCH_DATA
    }

    public boolean isExpanded() {
        return expanded;
    }

    public abstract NodeType getType();

    public abstract String getAccountId();

    public List<AccountTreeNode> getChildren() {
        return children;
    }

    public int getDepth() {
        return depth;
    }

    /**
     * Indicates if the node is expandable or it is a final leaf in the tree
     *
     * @return true if the node is expandable
     */
    protected boolean isExpandable() {
        return expandable;
    }

    protected ChooserMode getDisplayMode() {
        return displayMode;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Replaces any existing children. The filter is a case-insensitive substring match on the
     * display label; a null or empty filter keeps every account.
     */
    protected void buildChildren(List<Account> accounts, String filterString, int depth, List<String> codes) {
        children.clear();

        String f = !AppLog.isNullOrEmpty(filterString) ? filterString.toLowerCase() : filterString;

        for (Account account : accounts) {
            if (!AppLog.isNullOrEmpty(filterString) && !account.getDisplayLabel().toLowerCase().contains(f)) {
                continue;
            }
            children.add(new AccountNode(account, filterString, depth, displayMode, codes));
        }
    }

    /**
     * Replaces all existing children with a single leaf.
     */
    protected void addLeafChild(Account account, int depth) {
        children.clear();
        children.add(new FetchDataNode(account, depth, displayMode));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other == null || getClass() != other.getClass()) {
            return false;
        }
        AccountTreeNode that = ((AccountTreeNode) other);
        // Nodes are equal when they have the same runtime class and account id, compared with
        // equalsIgnoreEmpty.
        return AppLog.equalsIgnoreEmpty(getAccountId(), that.getAccountId());
    }
}
