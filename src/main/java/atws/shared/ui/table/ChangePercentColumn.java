/*
 * Defines a right-aligned column showing a contract's percent change, read from the record's third
 * subtitle and tied to the CHANGE_PERCENT field. Its width comes from resources, with separate
 * portrait and landscape values; the header uses the full label, while getLabelText gives the
 * short one. Its holder is a TextColumnBase, so non-contract rows get empty text and the color
 * follows the value unless the row gives an explicit one. Each cell also gets an accessibility
 * pair.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;
import app.table.Row;
import atws.shared.ResourceIds;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.ui.table.sorting.SortComparator;
import atws.shared.util.UiUtils;
import app.control.BaseItem;
import app.control.ContractRecord;
import fields.FieldIds;

/**
 * Column with Percent Change values.
 */

public class ChangePercentColumn extends BaseDataColumn {
    /**
     * Both widths are read once, when the class loads.
     */
    private static final int portraitWidth = atws.shared.localization.AppResources.getInteger(ResourceIds.change_percent_column_width_percent);
    private static final int landscapeWidth = atws.shared.localization.AppResources.getInteger(ResourceIds.change_percent_column_width_percent_landscape);

    public ChangePercentColumn(boolean portrait) {
        super("q.ch.pct", portrait ? portraitWidth : landscapeWidth, Gravity.RIGHT, ViewIds.COLUMN_3,
                new String[] { atws.shared.localization.AppResources.getString(StringIds.PCT_CHANGE_FULL) });
    }

    public static TableColumn<? extends Row> create() {
        // The factory always uses the portrait width.
        return withActionHandler(new ChangePercentColumn(true), SortComparator.doubleComparator);
    }

    /**
     * A per-instance array, returned as it is by getFieldIds.
     */
    public final Integer[] columnIds = { FieldIds.CHANGE_PERCENT };

    @Override
    public String getLabelText() {
        return atws.shared.localization.AppResources.getString(StringIds.PCT_CHANGE);
    }

    @Override
    public Integer[] getFieldIds() {
        return columnIds;
    }

    @Override
    protected String getCellText(BaseItem data) {
        return ((ContractRecord) data).getSubtitle3();
    }

    @Override
    public CellViewHolder createHolder(View view) {
        int contentTypeId = getContentType();
        // Zero or below means no content type was set, so the change percent view id is used.
        if (contentTypeId <= 0) {
            contentTypeId = ViewIds.change_percent;
        }

        return new TextColumnBase(view, contentTypeId, getWidthWeight()) {
            @Override
            protected String getCellText(BaseItem data) {
                String text = super.getCellText(data);
                UiUtils.setContentDescriptionPair(view, text, "CHANGE_PERCENT_COLUMN");
                return text;
            }

            @Override
            protected String getColumnText(ContractRecord data) {
                // Routes the base class's record lookup to the column's own subtitle text.
                return ChangePercentColumn.this.getCellText(data);
            }
        };
    }
}
