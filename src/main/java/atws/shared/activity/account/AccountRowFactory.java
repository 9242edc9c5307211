/*
 * Turns each row of account data into a two-column line. createHolder wraps a row view in a holder
 * that finds its two text views once, and bind fills them from the row's name and value.
 */
package atws.shared.activity.account;

import android.view.View;
import android.widget.TextView;

import app.accountdata.AccountDataRow;
import app.table.Row;
import atws.shared.R;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.TableColumn;

/**
 * The row of the account screen: the name of a value in the first column, the value in the
 * second.
 */
public class AccountRowFactory extends TableColumn {

    @Override
    public CellViewHolder createHolder(View convertView) {
        return new AccountRowHolder(convertView);
    }

    private static class AccountRowHolder extends CellViewHolder {
        private final TextView nameView;
        private final TextView valueView;

        AccountRowHolder(View root) {
            super(root);
            nameView = (TextView) root.findViewById(R.id.column_0);
            valueView = (TextView) root.findViewById(R.id.column_1);
        }

        @Override
        public void bind(Row row) {
            // The cast means every row bound here must be an AccountDataRow; any other row type
            // throws ClassCastException.
            AccountDataRow dataRow = (AccountDataRow) row;
            nameView.setText(dataRow.getName());
            Object value = dataRow.getValue();
            // A null value shows as an empty cell, not as the text null.
            valueView.setText(value != null ? value.toString() : "");
        }
    }
}
