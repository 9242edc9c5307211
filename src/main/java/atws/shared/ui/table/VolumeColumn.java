/*
 * Defines a right-aligned volume column keyed "q.volume" that asks for the volume field and shows
 * each ContractRecord's summary text. Its width is a resource weight chosen by orientation, and
 * its factory builds the portrait instance with numeric sorting. The holder falls back to the
 * volume view id when no content type is set, reads values through getCellText, and mirrors each
 * value into the row's content description.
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

public class VolumeColumn extends BaseDataColumn {

    private static final int weight = AppResources.getInteger(ResourceIds.volume_column_width_percent);
    private static final int landscapeWeight = AppResources.getInteger(ResourceIds.volume_column_width_percent_landscape);

    @Override
    public String getLabelText() {
        return AppResources.getString(StringIds.VOL);
    }

    public VolumeColumn(boolean portrait) {
        // portrait selects the portrait weight, otherwise the landscape weight; both are resolved
        // once when the class loads.
        super("q.volume", portrait ? weight : landscapeWeight, Gravity.RIGHT, ViewIds.COLUMN_4, new String[]{AppResources.getString(StringIds.VOLUME)});
    }

    public static TableColumn<? extends Row> create() {
        // create always builds the portrait variant, attaching a row action handler and the double
        // comparator.
        return withActionHandler(new VolumeColumn(true), SortComparator.doubleComparator);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{FieldIds.VOLUME};
    }

    @Override
    protected String getCellText(BaseItem record) {
        // The cast is unchecked, so non-ContractRecord rows throw ClassCastException.
        return ((ContractRecord) record).getSummary();
    }

    @Override
    public CellViewHolder createHolder(final View view) {
        int contentType = getContentType();
        // Zero or a negative content type from the base uses the volume view id instead.
        if (contentType <= 0) {
            contentType = ViewIds.volume;
        }
        return new ColumnTextHolder(view, contentType, getWidthWeight()) {
            @Override
            protected String getValue(BaseItem record) {
                // Reading through the outer getCellText means an override of it also changes this
                // holder's text.
                String volume = VolumeColumn.this.getCellText(record);
                UiUtils.setContentDescriptionPair(view, volume, "VOLUME_COLUMN");
                return volume;
            }
        };
    }
}
