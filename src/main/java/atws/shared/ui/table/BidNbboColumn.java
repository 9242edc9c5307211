/*
 * Defines a right-aligned column that shows the exchange codes attached to a contract's bid, with
 * the short label BID_EX and the longer BID_NBBO_EXCHANGE_CODES header string. It registers both
 * the bid exchange codes field and the NBBO partition field, so rows refresh for either one. Its
 * holder is a LinkedPortfolioCell whose link text comes from the column's own getCellText, and
 * each cell also gets an accessibility pair.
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

public class BidNbboColumn extends BaseDataColumn {

    public BidNbboColumn(int widthWeight) {
        super("q.bid.nbbo.ec", widthWeight, Gravity.RIGHT, ViewIds.COLUMN_6, new String[] { atws.shared.localization.AppResources.getString(StringIds.BID_NBBO_EXCHANGE_CODES) });
    }

    public static TableColumn<? extends Row> create() {
        // Passes no comparator; hasActionHandler below reports false for this column whichever
        // factory built it.
        return withActionHandler(new BidNbboColumn(simpleColumnWidthPercent), null);
    }

    /** The column in the partitioned portfolio: the same cells under the partition header. */
    public static TableColumn<? extends Row> createPartition() {
        return withHeaderActionHandler(new BidNbboColumn(simpleColumnWidthPercent), null);
    }

    @Override
    public String getLabelText() {
        return atws.shared.localization.AppResources.getString(StringIds.BID_EX);
    }

    @Override
    public int getSortPriority() {
        return LayoutIds.nbbo_partition_text_cell;
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] { FieldIds.BID_EXCHANGE_CODES, FieldIds.NBBO_PARTITION };
    }

    @Override
    protected String getCellText(BaseItem data) {
        // Reads the field directly by its id, rather than through one of the record's header or
        // footer slots.
        return ((ContractRecord) data).getFieldValue(FieldIds.BID_EXCHANGE_CODES);
    }

    @Override
    public CellViewHolder createHolder(View view) {
        int contentTypeId = getContentType();
        return new LinkedPortfolioCell(view, contentTypeId, getWidthWeight()) {
            @Override
            protected String getCellText(BaseItem item) {
                // The text comes from the LinkedPortfolioCell logic, which draws on buildLinkText
                // below, and is then recorded as the accessibility description.
                String text = super.getCellText(item);
                UiUtils.setContentDescriptionPair(view, text, "BID_NBBO_COLUMN");
                return text;
            }

            @Override
            protected String buildLinkText(BaseItem data) {
                return BidNbboColumn.this.getCellText(data);
            }
        };
    }

    @Override
    public boolean hasActionHandler() {
        return false;
    }
}
