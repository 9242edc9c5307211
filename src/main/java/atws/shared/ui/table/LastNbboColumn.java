/*
 * Defines a right-aligned column showing the exchange codes of the last trade, read from a
 * contract record's field. Its cells are linked portfolio cells whose link text is that same code
 * string, and each text read sets the view's content description from the shown text. The quote
 * and partition variants share the cell and differ only in how the handler is attached to the
 * column.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;
import app.table.Row;
import atws.shared.localization.AppResources.LayoutIds;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.util.UiUtils;
import app.control.BaseItem;
import app.control.ContractRecord;
import fields.FieldIds;

/**
 * Column of the exchanges of the last trade of the record's contract, linked to the dialog of the exchanges like
 * BidNbboColumn: "q.lst.nbbo.ec" in the quotes and the portfolio.
 */
public class LastNbboColumn extends BaseDataColumn {

    public LastNbboColumn(int widthWeight) {
        // The header label array holds the last-exchanges name, while getLabelText returns the
        // shorter last-exch string.
        super("q.lst.nbbo.ec", widthWeight, Gravity.RIGHT, ViewIds.COLUMN_6, new String[] { atws.shared.localization.AppResources.getString(StringIds.LAST_EXCHANGES) });
    }

    public static TableColumn<? extends Row> create() {
        return withActionHandler(new LastNbboColumn(simpleColumnWidthPercent), null);
    }

    /** The column in the partitioned portfolio: the same cells under the partition header. */
    public static TableColumn<? extends Row> createPartition() {
        return withHeaderActionHandler(new LastNbboColumn(simpleColumnWidthPercent), null);
    }

    @Override
    public String getLabelText() {
        return atws.shared.localization.AppResources.getString(StringIds.LAST_EXCH);
    }

    @Override
    public int getSortPriority() {
        return LayoutIds.nbbo_partition_text_cell;
    }

    @Override
    public Integer[] getFieldIds() {
        // The partition field is requested alongside the codes, though the cell text reads only
        // the codes.
        return new Integer[] { FieldIds.LAST_EXCHANGE_CODES, FieldIds.NBBO_PARTITION };
    }

    @Override
    protected String getCellText(BaseItem data) {
        // Only contract records may reach this column; any other item fails the cast with a
        // ClassCastException.
        return ((ContractRecord) data).getFieldValue(FieldIds.LAST_EXCHANGE_CODES);
    }

    @Override
    public CellViewHolder createHolder(View view) {
        int contentTypeId = getContentType();
        return new LinkedPortfolioCell(view, contentTypeId, getWidthWeight()) {
            @Override
            protected String getCellText(BaseItem item) {
                String text = super.getCellText(item);
                UiUtils.setContentDescriptionPair(view, text, "LAST_NBBO_COLUMN");
                return text;
            }

            @Override
            protected String buildLinkText(BaseItem data) {
                return LastNbboColumn.this.getCellText(data);
            }
        };
    }

    @Override
    public boolean hasActionHandler() {
        return false;
    }
}
