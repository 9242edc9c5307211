/*
 * Base for text columns in the related positions table. Subclasses supply the cell text for each
 * row and the header label. The constructor sets the column's layout, its text content id and
 * string sorting. Each holder finds its text view, colours it, labels it for accessibility with
 * the header, and writes the row's text when it is bound.
 */
package atws.activity.contractdetails2;

import android.view.View;
import android.widget.TextView;

import app.table.Row;
import atws.app.R;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TextColumn;
import atws.shared.ui.table.sorting.SortComparator;
import atws.shared.util.UiUtils;

abstract class RelatedPosTextTable extends TableColumn<RelatedPositionsRow> implements TextColumn {
    RelatedPosTextTable(String sKey, int gravity, int boundId, String... arrContentDescription) {
        super(sKey, gravity, boundId, R.id.COLUMN_0, arrContentDescription);
        setSortPriority(R.layout.related_pos_text_cell);
        setContentType(R.id.TEXT);
        // Rows in this column are compared as strings.
        setActionHandler(SortComparator.stringComparator);
    }

    protected abstract String getCellText(RelatedPositionsRow row);

    protected abstract String getHeaderLabel();

    @Override
    public CellViewHolder createHolder(View view) {
        return new TextCell(view, getHeaderLabel());
    }

    private class TextCell extends CellViewHolder {
        private final TextView textView;

        TextCell(View view, String header) {
            super(view);
            // Looks the text view up from the cell view using the content type set in the
            // constructor, R.id.TEXT.
            textView = (TextView) UiUtils.findViewUpTree(view, getContentType());
            textView.setTextColor(getTextColor());
            // The header label is set as the content description, so accessibility reads which
            // column the value belongs to.
            UiUtils.setContentDescriptionPair(textView, null, header);
        }

        @Override
        public void bind(Row row) {
            // Rows of any other type are skipped, and the view keeps its previous text.
            if (row instanceof RelatedPositionsRow) {
                RelatedPositionsRow _row = (RelatedPositionsRow) row;
                final String text = getCellText(_row);
                textView.setText(text);
            }
        }
    }
}
