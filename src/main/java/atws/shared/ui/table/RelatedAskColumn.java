/*
 * Defines the right-aligned ask column of the related positions, keyed "rp.ask", whose cells show
 * a contract record's caption and set the view's content description from it. Only the factory
 * method builds it, since the constructor is private.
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
 * Column of the ask price among the related positions ("rp.ask"); the ask is the record's caption, as in the
 * quote header.
 */
public class RelatedAskColumn extends BaseDataColumn {

    private RelatedAskColumn(String key, int widthPercent) {
        super(key, widthPercent, Gravity.RIGHT, ViewIds.TEXT, AppResources.getString(StringIds.ASK));
    }

    public static TableColumn createForRelatedPositions() {
        RelatedAskColumn column = new RelatedAskColumn("rp.ask", simpleColumnWidthPercent);
        // The constructor already passes ViewIds.TEXT as the view id; the content type is set to
        // the same id, through which the cell finds its text view.
        column.setContentType(ViewIds.TEXT);
        column.setSortPriority(LayoutIds.related_pos_text_cell);
        column.setActionHandler(SortComparator.doubleComparator);
        return column;
    }

    @Override
    public Integer[] getFieldIds() {
        // Asks for the ask field, while the cell text comes from the record's caption.
        return new Integer[]{FieldIds.ASK};
    }

    @Override
    protected String getCellText(BaseItem item) {
        return ((ContractRecord) item).getCaption();
    }

    @Override
    public CellViewHolder createHolder(final View view) {
        return new RecordCell(view, getContentType(), getWidthWeight()) {
            @Override
            protected String getCellText(BaseItem item) {
                String text = RelatedAskColumn.this.getCellText(item);
                UiUtils.setContentDescriptionPair(view, text, "ASK_COLUMN");
                return text;
            }
        };
    }
}
