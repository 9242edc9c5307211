package atws.directdebit;

import atws.shared.ui.NestedItemAdapter;

/**
 * Row shown under an account that has neither requests nor checks.
 */
public class DirectDebitEmptyItem extends NestedItemAdapter.BasicExpandableItem implements DirectDebitListItem {

    @Override
    public int getItemType() {
        return 7;
    }
}
