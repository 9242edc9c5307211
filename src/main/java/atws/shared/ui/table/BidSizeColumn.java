/*
 * Defines a right-aligned column that shows a contract's bid size, read from the record's second
 * header and tied to the BID_SIZE field. Both factories sort with the double comparator; the
 * partition factory attaches it through the header handler instead. The holder records each cell's
 * text as an accessibility pair and returns it unchanged.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;
import app.table.Row;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.ui.table.sorting.SortComparator;
import atws.shared.util.UiUtils;
import app.control.BaseItem;
import app.control.ContractRecord;
import fields.FieldIds;

public class BidSizeColumn extends BaseDataColumn {
    /**
     * One shared array is returned to every caller of getFieldIds, so callers must not change it.
     */
    private static final Integer[] columnIds = { FieldIds.BID_SIZE };

    public BidSizeColumn(int widthWeight) {
        super("q.bid.sz", widthWeight, Gravity.RIGHT, ViewIds.COLUMN_6, new String[] { atws.shared.localization.AppResources.getString(StringIds.BID_SIZE) });
    }

    public static TableColumn<? extends Row> create() {
        return withActionHandler(new BidSizeColumn(simpleColumnWidthPercent), SortComparator.doubleComparator);
    }

    /** The column in the partitioned portfolio: the same cells under the partition header. */
    public static TableColumn<? extends Row> createPartition() {
        return withHeaderActionHandler(new BidSizeColumn(simpleColumnWidthPercent), SortComparator.doubleComparator);
    }

    @Override
    public String getLabelText() {
        return atws.shared.localization.AppResources.getString(StringIds.BID_SZ);
    }

    @Override
    public Integer[] getFieldIds() {
        return columnIds;
    }

    @Override
    protected String getCellText(BaseItem data) {
        return ((ContractRecord) data).getHeader2();
    }

    @Override
    public CellViewHolder createHolder(View view) {
        // Unlike the bid and change columns, no fallback applies here, so a zero or negative
        // content type is passed to the holder as it is.
        int contentTypeId = getContentType();

        return new TextCellViewHolder (view, contentTypeId, getWidthWeight()) {
            @Override
            protected String getCellText(BaseItem data) {
                String text = BidSizeColumn.this.getCellText(data);
                UiUtils.setContentDescriptionPair(view, text, "BID_SIZE_COLUMN");
                return text;
            }
        };
    }
}
