/*
 * Defines a right-aligned data column keyed "q.ask.sz" that asks for the ask-size field and shows
 * each ContractRecord's footnote text in a ColumnTextHolder. Both factories build the same column
 * with the double comparator for sorting. One attaches a row action handler and the other a header
 * action handler. The holder also refreshes the row view's content description each time it reads
 * a value.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import app.control.BaseItem;
import app.control.ContractRecord;
import fields.FieldIds;
import app.table.Row;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.sorting.SortComparator;
import atws.shared.util.UiUtils;

public class AskSizeColumn extends BaseDataColumn {
    @Override
    public String getLabelText() {
        return AppResources.getString(StringIds.ASK_SZ);
    }
    /**
     * The width is a weight handed to the base column; the one-element array carries the long
     * ask-size name, while getLabelText supplies the short header.
     */
    public AskSizeColumn(int width) {
        super("q.ask.sz", width, Gravity.RIGHT, ViewIds.COLUMN_6, new String[]{AppResources.getString(StringIds.ASK_SIZE)});
    }

    public static TableColumn<? extends Row> create() {
        // simpleColumnWidthPercent is the base class's shared width, and the double comparator
        // sorts the cells numerically.
        return withActionHandler(new AskSizeColumn(simpleColumnWidthPercent), SortComparator.doubleComparator);
    }

    /** The column in the partitioned portfolio: the same cells under the partition header. */
    public static TableColumn<? extends Row> createPartition() {
        return withHeaderActionHandler(new AskSizeColumn(simpleColumnWidthPercent), SortComparator.doubleComparator);
    }

    @Override
    public Integer[] getFieldIds() {
        // A new array is built on every call, so a caller that changes it does not affect later
        // calls.
        return new Integer[]{FieldIds.ASK_SIZE};
    }

    @Override
    protected String getCellText(BaseItem record) {
        // The cast is unchecked, so any non-ContractRecord bound here throws ClassCastException.
        return ((ContractRecord) record).getFootnote();
    }

    @Override
    public CellViewHolder createHolder(final View view) {
        int contentType = getContentType();
        return new ColumnTextHolder(view, contentType, getWidthWeight()) {
            @Override
            protected String getValue(BaseItem record) {
                // Going through the outer getCellText means a subclass override of it also changes
                // what this holder shows.
                String askSize = AskSizeColumn.this.getCellText(record);
                UiUtils.setContentDescriptionPair(view, askSize, "ASK_SIZE_COLUMN");
                return askSize;
            }
        };
    }
}
