/*
 * Defines the table column that shows each row's display name. It binds only SymbolInfo rows that
 * have a position and leaves the cell unchanged for any other row.
 */
package atws.activity.exercise;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.core.AppLog;
import app.fix.SymbolInfo;
import app.table.Row;

import atws.app.R;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.TableColumn;

public class OptionExerciseDescriptionColumn extends TableColumn {

    public OptionExerciseDescriptionColumn() {
        super("no", Integer.MAX_VALUE, Gravity.LEFT, R.id.description, new String[0]);
    }

    @Override
    public CellViewHolder createHolder(View view) {
        return new DescriptionViewHolder(view);
    }

    private static class DescriptionViewHolder extends CellViewHolder {

        private final TextView m_descriptionText;

        DescriptionViewHolder(View view) {
            super(view);
            m_descriptionText = (TextView) view.findViewById(R.id.description);
        }

        @Override
        public final void bind(Row row) {
            // The method returns without touching the TextView, so a recycled cell keeps its
            // previous text for rows that are not SymbolInfo.
            if (!(row instanceof SymbolInfo)) {
                return;
            }
            SymbolInfo item = (SymbolInfo) row;
            // Rows without a position are logged and are also left with the previous text.
            if (item.getPosition() == null) {
                AppLog.logAlert("no position for row: " + row);
                return;
            }
            String text = item.getDisplayName();
            // The display name passes through AppLog.nonNullString before it is set.
            m_descriptionText.setText(AppLog.nonNullString(text));
        }
    }
}
