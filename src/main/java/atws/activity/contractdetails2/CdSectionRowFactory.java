/*
 * Table column whose cells show each row's persistent section caption in R.id.row_text. It casts
 * every row to CdSectionEditorRow, so any other row type throws ClassCastException.
 */
package atws.activity.contractdetails2;

import android.view.View;

import app.table.Row;
import atws.app.R;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TextCell;

public class CdSectionRowFactory extends TableColumn {

    @Override
    public CellViewHolder createHolder(View rowView) {
        return new TextCell(rowView, R.id.row_text) {
            @Override
            protected String getText(Row row) {
                return ((CdSectionEditorRow) row).getPersistentLabel();
            }
        };
    }
}
