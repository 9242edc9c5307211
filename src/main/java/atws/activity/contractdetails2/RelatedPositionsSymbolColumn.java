/*
 * Defines the instrument column of the related-positions table. It is left aligned, takes its
 * width from resources, and shows each row's display name. It sorts with a string comparator and
 * declares the CODE and ASSET_CLASS fields it needs.
 */
package atws.activity.contractdetails2;

import android.view.Gravity;
import fields.FieldIds;
import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.sorting.SortComparator;

public class RelatedPositionsSymbolColumn extends RelatedPosTextTable {

    private static final Integer[] SYMBOL_FIELDS = {
            FieldIds.CODE,
            FieldIds.ASSET_CLASS,
    };

    private static final int SYMBOL_COLUMN_WIDTH = AppResources.getInteger(R.integer.related_positions_symbol_column_width);

    public RelatedPositionsSymbolColumn() {
        // The column id is "rp.sy". The constructor sets the header text from the INSTRUMENT
        // string, but getHeaderLabel below returns "SYMBOL".
        super("rp.sy", SYMBOL_COLUMN_WIDTH, Gravity.LEFT, AppResources.getString(R.string.INSTRUMENT));

        setSortPriority(R.layout.related_positions_symbol_text_cell);
        setContentType(R.id.TEXT);
        setHeaderStyle(R.layout.symbol_header_cell_new);
        // Rows are compared as strings for sorting.
        setActionHandler(SortComparator.stringComparator);
    }

    @Override
    protected String getHeaderLabel() {
        return "SYMBOL";
    }

    @Override
    protected String getCellText(RelatedPositionsRow row) {
        return row.getDisplayName();
    }

    @Override
    public Integer[] getFieldIds() {
        return SYMBOL_FIELDS;
    }
}
