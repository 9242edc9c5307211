/*
 * Builds the tree node for one Account and, while it is constructed, its subtree. A node can
 * expand into the members of its allocation group when the mode allows group expansion, and into
 * its allocation sub-accounts when the mode is primary-for-order. The codes list limits which
 * member and child accounts count: null or empty means every account counts. Children are
 * AccountNodes one level deeper, created through buildChildren with the same text filter and
 * codes, so the recursion ends at accounts that pass neither test.
 */
package atws.shared.accountchooser;

import account.Account;
import app.core.AppLog;
import app.control.Control;
import atws.app.R;
import atws.shared.localization.AppResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Tree node which represents a single {@link account.Account}
 * Cares about mapping accounts to depth for further drawing
 * For parsing sub-accounts and related (profiles, groups) see {@link atws.shared.accountchooser.ModelGroupNode} as a root
 */
public class AccountNode extends AccountTreeNode {
    private final Account account;

    public AccountNode(Account account, String filter, int depth, ChooserMode displayMode, List<String> codes) {

        // The node is expandable exactly when one of the two child tests passes.
        super(hasMatchingGroupAccounts(account, displayMode, codes) || hasMatchingSubAccounts(account,  displayMode, codes), depth, displayMode);
        this.account = account;

        if (hasMatchingGroupAccounts(account, displayMode, codes)) {
            // An allocation member expands into its filtered group. Any other account that has an
            // allocation gets a single FetchDataNode for itself instead.
            if (account.isAllocationMember()) {
                List<Account> group = filterAccounts(this.account.getAllocationGroup(), codes);
                buildChildren(group, filter, depth + 1, codes);
            } else if (account.hasAllocation()) {
                addLeafChild(this.account, depth + 1);
            }
        }

        // buildChildren clears the list first, so when both tests pass, the sub-accounts replace
        // the children added above.
        if (hasMatchingSubAccounts(account, displayMode, codes)) {
            List<Account> children = filterAccounts(this.account.getAllocationChildren(), codes);
            buildChildren(children, filter, depth + 1, codes);
        }
    }

    private static boolean hasMatchingSubAccounts(Account account, ChooserMode displayMode, List<String> codes) {
        return displayMode.isPrimaryForOrder() && account.isAllocationParent() && containsAnyAccount(account.getAllocationChildren(), codes);
    }

    private static boolean hasMatchingGroupAccounts(Account account, ChooserMode displayMode, List<String> codes) {
        return displayMode.allowsGroupExpansion() && account.canAllocate() && containsAnyAccount(account.getAllocationGroup(), codes);
    }

    private static boolean containsAnyAccount(List<Account> accounts, List<String> codes) {
        // No codes means no restriction. Otherwise one match is enough: codes [U1] against
        // accounts U1 and U2 gives true.
        if (AppLog.isNullOrEmpty(codes)) {
            return true;
        }

        for (Account account : accounts) {
            if (codes.contains(account.getAllocationOrCode())) {
                return true;
            }
        }
        return false;
    }

    private static List<Account> filterAccounts(List<Account> allocationParent, List<String> codes) {
        if (AppLog.isNullOrEmpty(codes)) {
            // The input list itself is returned unfiltered when there are no codes.
            return allocationParent;
        }
        List<Account> result = new ArrayList<>(1);
        for(Account account : allocationParent) {
            if (codes.contains(account.getAllocationOrCode())) {
                result.add(account);
            }
        }
        return result;
    }

    public Account getAccount() {
        return account;
    }

    @Override
    public String toString() {
        Control control = Control.getInstance();
        // Only a single-account session showing the all-code account gets the localized "all
        // accounts" label.
        if (control.stopAuth().isMultiAccount() || !account.isAllCode()) {
            return account.getDisplayLabel();
        }

        return AppResources.getString(R.string.ALL_ACCOUNTS);
    }

    @Override
    public NodeType getType() {
        // EXPANDABLE only when the constructor found matching group members or sub-accounts.
        return isExpandable() ? NodeType.EXPANDABLE : NodeType.CHILD;
    }

    @Override
    public String getAccountId() {
        // This id is what the base class's equals compares for nodes of the same class.
        return account.getAllocationOrCode();
    }
}
