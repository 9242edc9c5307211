/*
 * Defines a right-aligned column for a contract's price change, tied to the CHANGE_PRICE field and
 * reporting sort index 2. Its width comes from resources by orientation; the header uses
 * CHANGE_PRICE and getLabelText gives the short CHG string. Its holder builds on TextColumnBase
 * and records each cell's text as an accessibility pair. Before binding, it marks the cell with a
 * diamond whose status is computed from the row's primary record and that record's title.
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
 * Column with price change values.
 */
public class ChangePriceColumn extends BaseDataColumn implements TableColumn.SortIndexProvider {
    /**
     * Both widths are read once, when the class loads; the constructor picks one by its portrait
     * flag.
     */
    private static final int portraitWidth = atws.shared.localization.AppResources.getInteger(ResourceIds.change_price_column_width_percent);
    private static final int landscapeWidth = atws.shared.localization.AppResources.getInteger(ResourceIds.change_price_column_width_percent_landscape);

    public final Integer[] columnIds = { FieldIds.CHANGE_PRICE };

    public ChangePriceColumn(boolean portrait) {
        super("q.ch", portrait ? portraitWidth : landscapeWidth, Gravity.RIGHT, ViewIds.COLUMN_2,
                new String[] { atws.shared.localization.AppResources.getString(StringIds.CHANGE_PRICE) });
    }

    @Override
    public String getLabelText() {
        return atws.shared.localization.AppResources.getString(StringIds.CHG);
    }

    public static TableColumn<? extends Row> create() {
        return withActionHandler(new ChangePriceColumn(true), SortComparator.doubleComparator);
    }

    @Override
    public Integer[] getFieldIds() {
        return columnIds;
    }

    @Override
    protected String getCellText(BaseItem data) {
        return ((ContractRecord) data).getTitle();
    }

    @Override
    public CellViewHolder createHolder(View view) {
        int contentTypeId = getContentType();
        // Zero or below means no content type was set, so the change price view id is used.
        if (contentTypeId <= 0) {
            contentTypeId = ViewIds.change_price;
        }

        return new TextColumnBase(view, contentTypeId, getWidthWeight()) {
            @Override
            protected String getCellText(BaseItem data) {
                String text = super.getCellText(data);
                UiUtils.setContentDescriptionPair(view, text, "CHANGE_PRICE_COLUMN");
                return text;
            }

            @Override
            protected String getColumnText(ContractRecord data) {
                return data.getDisplayName();
            }

            @Override
            protected void bindCell(Row item, int position) {
                BaseItem primaryRec = BaseDataColumn.getPrimaryRecord(item);
                // Rows whose primary record is not a ContractRecord get status code 0; for
                // contracts, UiUtils computes the code using the title as the change text, with
                // the false flag passed through.
                ColumnDecorations.setDiamondDecoration(getTextView(),
                        primaryRec instanceof ContractRecord ? UiUtils.getQuoteStatusCode((ContractRecord) primaryRec, getChangeText(item), false) : 0);
                super.bindCell(item, position);
            }

            private String getChangeText(Row item) {
                BaseItem primaryRec = BaseDataColumn.getPrimaryRecord(item);
                // Returns empty text for rows without a contract primary record, though the caller
                // above uses this only when the record is a contract.
                return primaryRec instanceof ContractRecord ? ((ContractRecord) primaryRec).getTitle() : "";
            }
        };
    }

    @Override
    public int getSortIndex() {
        // A fixed index reported through SortIndexProvider.
        return 2;
    }
}
