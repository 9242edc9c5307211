/*
 * Defines a right-aligned unrealized P&L percent column keyed "q.urlzd.pnl.perc" that asks for the
 * field of the same id and reads its value from the record. Its header is short or full depending
 * on UiUtils.isAlwaysEnabled. Its width comes from portrait or landscape resource weights. The
 * holder is a TextColumnBase whose getColumnText routes back to the outer getCellText, and whose
 * getValue also sets the content description.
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

public class UnrealizedPnlPercColumn extends BaseDataColumn {

    private static final int weight = AppResources.getInteger(ResourceIds.unrealized_pnl_perc_column_width_percent);
    private static final int landscapeWeight = AppResources.getInteger(ResourceIds.unrealized_pnl_perc_column_width_percent_landscape);

    @Override
    public String getLabelText() {
        // The short header applies when UiUtils.isAlwaysEnabled() is true, the full one otherwise.
        return AppResources.getString(UiUtils.isAlwaysEnabled() ? StringIds.UNREALIZED_P_L_PERCENT_HEADER_SHORT : StringIds.UNREALIZED_P_L_PERCENT_HEADER);
    }

    public UnrealizedPnlPercColumn(boolean portrait) {
        // portrait picks the portrait weight, otherwise the landscape weight, both loaded from
        // resources at class load.
        super("q.urlzd.pnl.perc", portrait ? weight : landscapeWeight, Gravity.RIGHT, ViewIds.COLUMN_3, new String[]{AppResources.getString(StringIds.UNREALIZED_P_L_PERCENT)});
    }

    public static TableColumn<? extends Row> create() {
        return withActionHandler(new UnrealizedPnlPercColumn(true), SortComparator.doubleComparator);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{FieldIds.UNREALIZED_PNL_PERCENT};
    }

    @Override
    protected String getCellText(BaseItem item) {
        // The value is fetched by the same field id that getFieldIds asks for, so the cell shows
        // exactly the requested field.
        return ((ContractRecord) item).getFieldValue(FieldIds.UNREALIZED_PNL_PERCENT);
    }

    @Override
    public CellViewHolder createHolder(final View view) {
        int contentType = getContentType();
        // Zero or a negative content type falls back to the unrealized_pnl_perc view id.
        if (contentType <= 0) {
            contentType = ViewIds.unrealized_pnl_perc;
        }
        return new TextColumnBase(view, contentType, getWidthWeight()) {
            @Override
            protected String getValue(BaseItem record) {
                String pnlPercent = super.getValue(record);
                // The description goes to the unrealized_pnl_perc view found under the row,
                // whatever content type was chosen above.
                UiUtils.setContentDescriptionPair(view.findViewById(ViewIds.unrealized_pnl_perc), pnlPercent, "UNREALIZED_PNL_PERC_COLUMN");
                return pnlPercent;
            }

            @Override
            protected String getColumnText(ContractRecord record) {
                // Delegating to the outer getCellText keeps a subclass override of it in effect
                // for this holder.
                return UnrealizedPnlPercColumn.this.getCellText(record);
            }
        };
    }
}
