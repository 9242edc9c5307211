/*
 * Defines a right-aligned last-price column. A contract record shows its display text, any other
 * item shows its override value for the last-price field, and each bind marks pips by the row's
 * price decimals. The quote and related-positions variants differ in key, content type and sort
 * settings, and every cell sets the view's content description from the text it reads.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import app.control.BaseItem;
import app.control.ContractRecord;
import app.table.Row;
import atws.shared.localization.AppResources;
import atws.shared.localization.AppResources.LayoutIds;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.ui.table.sorting.SortComparator;
import atws.shared.util.UiUtils;
import fields.FieldIds;

/**
 * Column of the last price, of the width given (percent of the row): "q.lst" in the quotes, "rp.last" among
 * the related positions.
 */
public class LastColumnWidth extends BaseDataColumn {

    public LastColumnWidth(int widthPercent) {
        // Keys the quotes column; create passes simpleColumnWidthPercent as the width percent.
        this("q.lst", widthPercent);
    }

    private LastColumnWidth(String key, int widthPercent) {
        super(key, widthPercent, Gravity.RIGHT, ViewIds.COLUMN_5, AppResources.getString(StringIds.LAST));
        // The cell finds its text view by this content type, so it starts as the column's own view
        // id; createForRelatedPositions replaces it with ViewIds.TEXT.
        setContentType(ViewIds.COLUMN_5);
    }

    public static TableColumn<? extends Row> create() {
        return withActionHandler(new LastColumnWidth(simpleColumnWidthPercent), SortComparator.doubleComparator);
    }

    /** The last price among the related positions, in the cell layout of that table. */
    public static TableColumn createForRelatedPositions() {
        LastColumnWidth column = new LastColumnWidth("rp.last", simpleColumnWidthPercent);
        column.setContentType(ViewIds.TEXT);
        column.setSortPriority(LayoutIds.related_pos_text_cell);
        column.setActionHandler(SortComparator.doubleComparator);
        return column;
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{FieldIds.LAST_PRICE, FieldIds.LAST_PRICE_FLAGS};
    }

    @Override
    protected String getCellText(BaseItem item) {
        return item instanceof ContractRecord ? ((ContractRecord) item).getDisplayText() : item.getOverrideValue(FieldIds.LAST_PRICE);
    }

    @Override
    public CellViewHolder createHolder(final View view) {
        return new RecordCell(view, getContentType(), getWidthWeight()) {
            @Override
            protected String getCellText(BaseItem item) {
                String text = LastColumnWidth.this.getCellText(item);
                UiUtils.setContentDescriptionPair(view, text, "LAST_COLUMN");
                return text;
            }

            @Override
            protected void updateRow(Row row, int position) {
                super.updateRow(row, position);
                // Runs after the base bind, so the pips apply to the text the view now holds for
                // the row.
                ColumnDecorations.setPips(decimalsProvider(row), textView(), displayedText(row));
            }
        };
    }
}
