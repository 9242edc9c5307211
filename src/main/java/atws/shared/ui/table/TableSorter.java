/*
 * Defines a right-aligned column whose ChangeCell shows the second name of a contract list item's
 * alert entry and styles it by that entry's quote status. Rows that are not ContractListItem show
 * empty text. Selected rows and rows of other kinds get the fixed style code 3.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import alerts.Entry;
import app.contract.ContractListItem;
import app.table.Row;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.util.UiUtils;

public class TableSorter extends TableColumn {

    public TableSorter() {
        super(25, Gravity.RIGHT, ViewIds.COLUMN_2, "");
    }

    @Override
    public CellViewHolder createHolder(View view) {
        return createChangeCell(view);
    }

    public ChangeCell createChangeCell(View view) {
        return new ChangeCell(view, ViewIds.CHANGE);
    }

    private static class ChangeCell extends ColumnTextHolder {
        public ChangeCell(View view, int textViewId) {
            super(view, textViewId, 25);
        }

        @Override
        protected String getText(Row row) {
            if (!(row instanceof ContractListItem)) {
                return "";
            } else {
                // The item's quote must be an Entry, because it is cast before getName2 is read.
                return ((Entry) ((ContractListItem) row).getQuote()).getName2();
            }
        }

        @Override
        protected int rowValue(Row row) {
            if (row instanceof ContractListItem && !row.isSelected()) {
                ContractListItem contractListItem = (ContractListItem) row;
                Entry entry = (Entry) contractListItem.getQuote();
                // The status uses the entry's own state, and the item's restricted flag as the
                // emphasis argument.
                return UiUtils.getQuoteStatusCode(entry, entry.getState(), contractListItem.isRestricted());
            }
            return 3;
        }
    }
}
