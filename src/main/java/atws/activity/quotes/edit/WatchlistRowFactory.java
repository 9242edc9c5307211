package atws.activity.quotes.edit;

import app.table.Row;

import atws.shared.ui.table.Codec;
import atws.shared.ui.table.LabelColumn;

/**
 * The column that shows a watchlist's name in the watchlist edit list.
 */
public class WatchlistRowFactory extends LabelColumn {

    public WatchlistRowFactory() {
        super("", new Codec() {
            @Override
            public String getText(Row row) {
                return ((WatchlistEditRow) row).getLabel3();
            }
        });
    }
}
