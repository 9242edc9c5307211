/*
 * Defines the quotes table's symbol column: it registers under the id q.sy with a width percentage
 * read from resources and builds a plain text holder for each cell view.
 */
package atws.activity.quotes;

import android.view.View;

import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TableColumns;

/**
 * Symbol column of the quotes table; its width comes from resources.
 */
public class QuotesSymbolColumn extends TableColumn {
    /**
     * Static, so the resource is read once when the class loads and shared by every instance.
     */
    protected static final int columnWidthPercent = AppResources.getInteger(R.integer.contract_column_width_percent);

    public QuotesSymbolColumn() {
        super("q.sy", columnWidthPercent);
    }

    @Override
    public CellViewHolder createHolder(View convertView) {
        return new TableColumns.TextCellHolder(convertView);
    }
}
