package atws.directdebit;

import atws.shared.ui.NestedItemAdapter;

/**
 * Header row that invites to enroll accounts into direct debit; enabled when there is a single
 * account.
 */
public class DirectDebitStatusItem extends NestedItemAdapter.BasicExpandableItem implements DirectDebitListItem {

    private final boolean enabled;

    public DirectDebitStatusItem(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int getItemType() {
        return 5;
    }
}
