/*
 * Defines a narrow column of check boxes bound to rows that implement CheckableRow; rows of any
 * other kind leave the box as it was.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;

import app.table.Row;
import atws.shared.localization.AppResources.ViewIds;

public class CheckBoxColumn extends TableColumn {
    public CheckBoxColumn() {
        super(10, Gravity.RIGHT, -1, "");
    }

    @Override
    public CellViewHolder createHolder(View view) {
        return new CheckBoxCell(view);
    }

    private static class CheckBoxCell extends CellViewHolder {
        private CheckBox checkBox;

        public CheckBoxCell(View view) {
            super(view);
            checkBox = (CheckBox) view.findViewById(ViewIds.check_id);
        }

        @Override
        public void bindRow(Row row) {
            if (row instanceof CheckableRow && null != checkBox) {
                // The listener is cleared before setChecked so that restoring state on a reused
                // view fires no change callback for the new row.
                checkBox.setOnCheckedChangeListener(null);
                CheckableRow checkableRow = (CheckableRow) row;
                boolean checked = checkableRow.isCheckVisible();
                // A hidden box keeps its old checked state. It becomes INVISIBLE rather than GONE,
                // so its space in the row layout is kept.
                if (checked) {
                    checkBox.setChecked(checkableRow.isChecked());
                }
                checkBox.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    public interface CheckableRow {
        /** Whether the row shows its check box; a row shows it unless it says otherwise. */
        default boolean isCheckVisible() {
            return true;
        }

        boolean isChecked();
    }
}
