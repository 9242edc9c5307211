package atws.directdebit;

import atws.shared.ui.NestedItemAdapter;

/**
 * A row of the direct debit list: an account, a request, a check, their status rows and the
 * header, separator and empty rows. getItemType() picks the row's view type.
 */
public interface DirectDebitListItem<D extends NestedItemAdapter.ExpandableItem> extends NestedItemAdapter.ExpandableItem<D> {

    int getItemType();
}
