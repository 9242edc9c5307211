/*
 * Defines a right-aligned column keyed "q.avg.vol" that asks for the average-volume field and
 * shows each ContractRecord's current-yield text. It is built either with a row action handler or,
 * for the partitioned view, with a header action handler. Both use the double comparator. Its
 * holder reads the value through getCellText and stores it as the row view's content description
 * on every read.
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

public class AvgVolumeColumn extends BaseDataColumn {
    @Override
    public String getLabelText() {
        return AppResources.getString(StringIds.AVG_VOL);
    }

    public AvgVolumeColumn(int width) {
        // The long average-daily-volume name fills the one-element array; getLabelText returns the
        // short label.
        super("q.avg.vol", width, Gravity.RIGHT, ViewIds.COLUMN_6, new String[]{AppResources.getString(StringIds.AVG_DAILY_VOLUME)});
    }

    public static TableColumn<? extends Row> create() {
        // Uses the base class's simpleColumnWidthPercent as width and sorts numerically.
        return withActionHandler(new AvgVolumeColumn(simpleColumnWidthPercent), SortComparator.doubleComparator);
    }

    /** The column in the partitioned portfolio: the same cells under the partition header. */
    public static TableColumn<? extends Row> createPartition() {
        return withHeaderActionHandler(new AvgVolumeColumn(simpleColumnWidthPercent), SortComparator.doubleComparator);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{FieldIds.AVG_VOLUME};
    }

    @Override
    protected String getCellText(BaseItem record) {
        // The unchecked cast requires ContractRecord rows; another record type throws
        // ClassCastException.
        return ((ContractRecord) record).getCurrentYield();
    }

    @Override
    public CellViewHolder createHolder(final View view) {
        int contentType = getContentType();
        return new ColumnTextHolder(view, contentType, getWidthWeight()) {
            @Override
            protected String getValue(BaseItem record) {
                // Reading through the outer getCellText lets an override of it change the holder's
                // text too.
                String avgVol = AvgVolumeColumn.this.getCellText(record);
                UiUtils.setContentDescriptionPair(view, avgVol, "AVG_DAILY_VOLUME_COLUMN");
                return avgVol;
            }
        };
    }
}
