/*
 * Defines a right-aligned column keyed "q.time.val.pct" that asks for the time-value-percent field
 * and shows each ContractRecord's detail text. Its width is a weight read from resources, chosen
 * by orientation. The holder falls back to the time-value-percent view id when no content type is
 * set, and it stores the value as the row's content description on every read.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import app.control.BaseItem;
import app.control.ContractRecord;
import fields.FieldIds;
import app.table.Row;
import atws.shared.ResourceIds;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.sorting.SortComparator;
import atws.shared.util.UiUtils;

public class TimeValuePctColumn extends BaseDataColumn {

    private static final int weight = AppResources.getInteger(ResourceIds.time_value_column_weight);
    private static final int landscapeWeight = AppResources.getInteger(ResourceIds.time_value_column_weight);

    public TimeValuePctColumn(boolean portrait) {
        // portrait chooses between the two static weights; both are read from resources once at
        // class load.
        super("q.time.val.pct", portrait ? weight : landscapeWeight, Gravity.RIGHT, ViewIds.COLUMN_4, new String[]{AppResources.getString(StringIds.TIME_VALUE_PCT_FULL)});
    }

    /**
     * Builds a portrait instance that sorts numerically through the double comparator, like the
     * other numeric columns.
     */
    public static TableColumn<? extends Row> create() {
        return withActionHandler(
                new TimeValuePctColumn(true),
                SortComparator.doubleComparator);
    }

    @Override
    protected String getCellText(BaseItem item) {
        // Unchecked cast: bound records must be ContractRecords.
        return ((ContractRecord) item).getDetail();
    }

    @Override
    public CellViewHolder createHolder(final View view) {
        int contentType = getContentType();
        // Zero or a negative content type from the base switches to the time_value_percent view
        // id.
        if (contentType <= 0) {
            contentType = ViewIds.time_value_percent;
        }
        return new ColumnTextHolder(view, contentType, getWidthWeight()) {
            @Override
            protected String getValue(BaseItem item) {
                // The detail value is read directly rather than through getCellText, so overriding
                // getCellText does not change what this holder shows.
                String text = ((ContractRecord) item).getDetail();
                UiUtils.setContentDescriptionPair(view, text, "TIME_VALUE_PCT_COLUMN");
                return text;
            }
        };
    }

    @Override
    public String getLabelText() {
        return AppResources.getString(StringIds.TIME_VALUE_PCT);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{FieldIds.TIME_VALUE_PCT};
    }
}
