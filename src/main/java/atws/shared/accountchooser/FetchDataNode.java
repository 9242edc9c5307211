package atws.shared.accountchooser;

import account.Account;
import atws.app.R;
import atws.shared.localization.AppResources;

/**
 * Leaf that stands for the not yet loaded allocation data of an account: its row shows progress
 * while the account's sub-accounts are requested.
 */
public class FetchDataNode extends AccountTreeNode {
    private final Account account;

    public FetchDataNode(Account account, int depth, ChooserMode displayMode) {
        super(false, depth, displayMode);
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }

    @Override
    public NodeType getType() {
        return NodeType.FETCH_DATA;
    }

    @Override
    public String getAccountId() {
        return account.getAllocationOrCode();
    }

    @Override
    public String toString() {
        return AppResources.getString(R.string.LOADING);
    }
}
