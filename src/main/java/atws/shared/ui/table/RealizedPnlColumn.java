/*
 * Defines the realized profit and loss column, sorted with the double comparator, with portrait
 * and landscape width percents read once from resources. create and createPartition both build a
 * portrait column and differ only in where the comparator goes: the action handler or the header
 * action handler. Cells are FormattedTextCell holders that take their text from the contract
 * record's realized P&L. They also set the view's content description pair tagged
 * REALIZED_PNL_COLUMN.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import app.table.Row;
import atws.shared.ResourceIds;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.sorting.SortComparator;
import atws.shared.util.UiUtils;
import app.control.BaseItem;
import app.control.ContractRecord;
import fields.FieldIds;

public class RealizedPnlColumn extends BaseDataColumn {

    private static final int portraitWidthPercent = AppResources.getInteger(ResourceIds.realized_pnl_column_width_percent);
    private static final int landscapeWidthPercent = AppResources.getInteger(ResourceIds.realized_pnl_column_width_percent_landscape);

    public RealizedPnlColumn(final boolean portrait) {
        // The portrait flag picks only the width; the title, field, view id and key stay the same
        // in both orientations.
        super(
                "q.rlz.pnl",
                portrait ? portraitWidthPercent : landscapeWidthPercent,
                Gravity.RIGHT,
                ViewIds.COLUMN_3,
                AppResources.getString(StringIds.REALIZED_P_L));
    }

    public static TableColumn<? extends Row> create() {
        return withActionHandler(new RealizedPnlColumn(true), SortComparator.doubleComparator);
    }

    /** The column in the partitioned portfolio: the same cells under the partition header. */
    public static TableColumn<? extends Row> createPartition() {
        return withHeaderActionHandler(new RealizedPnlColumn(true), SortComparator.doubleComparator);
    }

    @Override
    public String getTitle() {
        return AppResources.getString(StringIds.REALIZED_P_L_HEADER);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{FieldIds.REALIZED_PNL};
    }

    @Override
    protected String getCellText(BaseItem item) {
        return ((ContractRecord) item).getRealizedPnl();
    }

    @Override
    public CellViewHolder createHolder(final View view) {
        int contentType = getContentType();
        // A content type of zero or less falls back to the realized_pnl view id, so the cell
        // always has a positive id to look up.
        if (contentType <= 0) {
            contentType = ViewIds.realized_pnl;
        }
        return new FormattedTextCell(view, contentType, getWidthWeight()) {
            @Override
            protected String getText(BaseItem item) {
                String result = super.getText(item);
                UiUtils.setContentDescriptionPair(view, result, "REALIZED_PNL_COLUMN");
                return result;
            }

            @Override
            protected String textOf(final ContractRecord contractRecord) {
                // Routing through getCellText keeps the cell text and the column's value the same
                // for a given record.
                return RealizedPnlColumn.this.getCellText(contractRecord);
            }
        };
    }
}
