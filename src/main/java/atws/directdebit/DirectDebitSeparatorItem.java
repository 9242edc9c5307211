package atws.directdebit;

import atws.shared.ui.NestedItemAdapter;

/**
 * Row closing an account's requests and checks; selecting it loads more of them.
 */
public class DirectDebitSeparatorItem extends NestedItemAdapter.BasicExpandableItem implements DirectDebitListItem {

    @Override
    public int getItemType() {
        return 6;
    }
}
