/*
 * A sortable text column, labelled Close, that shows a contract record's index name and is limited
 * to the CLOSE quote state. Both factories set the text cell layout, TEXT content type and a
 * double comparator; createPartition also sets the partition header style. Its cell holder reads
 * the text through the column, sets the view's content description from that text, and adds a
 * diamond decoration based on the row's quote status after each bind.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import atws.shared.localization.AppResources.StringIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.sorting.SortComparator;
import atws.shared.util.UiUtils;
import app.table.Row;
import app.control.BaseItem;
import app.control.ContractRecord;
import states.RecordStates;

public class CloseColumn extends BaseDataColumn {

    public static TableColumn<? extends Row> create() {
        // withActionHandler sets the layout id to partition_text_cell, which also makes isSortable
        // true when that id is positive, and then installs the comparator.
        return withActionHandler( new CloseColumn( simpleColumnWidthPercent ), SortComparator.doubleComparator );
    }

    /** The column in the partitioned portfolio: the same cells under the partition header. */
    public static TableColumn<? extends Row> createPartition() {
        return withHeaderActionHandler(new CloseColumn( simpleColumnWidthPercent ), SortComparator.doubleComparator);
    }

    /**
     * getAllowedStates hands out this same array, so a write into it changes the column's allowed
     * states.
     */
    public final Integer[] allowedStates = new Integer[] { RecordStates.CLOSE };

    public CloseColumn(int simpleColumSaveIndex) {
        super("q.close", simpleColumSaveIndex, Gravity.RIGHT, ViewIds.COLUMN_6,
                AppResources.getString( StringIds.CLOSE ) );
    }

    @Override
    public Integer[] getAllowedStates() {
        return allowedStates;
    }

    @Override
    protected String getCellText( BaseItem item ) {
        // The cast expects a ContractRecord; any other BaseItem throws ClassCastException here.
        return ( (ContractRecord)item ).getIndexName();
    }

	@Override public CellViewHolder createHolder(final View convertView) {
		final int contentType = getContentType();
		return new TextCellViewHolder( convertView, contentType, getWidthWeight() ) {

		    @Override protected String getCellText( BaseItem item ) {
		        String ticker = CloseColumn.this.getCellText( item );
                // Runs on every text lookup, so the accessibility description always matches the
                // text just produced.
                UiUtils.setContentDescriptionPair( convertView, ticker, "CLOSE_COLUMN" );
                return ticker;
            }

            @Override protected void bindAt(Row row, final int position) {
                // The decoration is applied after the base bind so it works on the text view in
                // its newly bound state.
                super.bindAt(row, position);
                ColumnDecorations.setDiamondDecoration( getTextView(), quoteStatus( row ) );
            }
		};
	}
}
