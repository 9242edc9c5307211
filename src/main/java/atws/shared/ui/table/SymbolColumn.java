/*
 * Defines the left-aligned instrument column, sorted with the string comparator, whose cells show
 * an order's symbol and, when there is one, its exchange. getCellData returns the symbol text for
 * unselected order rows. InstrumentSymbolCell binds the symbol and exchange into the shared symbol
 * and exchange holder. Forex rows and rows without an exchange show an empty exchange, and expired
 * rows hide the exchange view.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import app.source.Source;
import app.table.OrderRow;
import app.table.Row;
import atws.shared.localization.AppResources.ColorIds;
import atws.shared.localization.AppResources.LayoutIds;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.sorting.SortComparator;
import atws.shared.util.UiUtils;
import app.core.AppLog;
import app.prompt.SecType;

public class SymbolColumn extends TableColumn {

    public SymbolColumn(String key, int width) {
        super(key, width, Gravity.LEFT, ViewIds.COLUMN_0, AppResources.getString(StringIds.INSTRUMENT));
        setSortPriority(LayoutIds.contract_and_addinfo_new);
        setHeaderStyle(LayoutIds.symbol_header_cell_new);
        setActionHandler(SortComparator.stringComparator);
    }

    @Override
    public String getDisplayText() {
        return AppResources.getString(StringIds.INSTRUMENT);
    }

    @Override
    public CellViewHolder createHolder(View view) {
        return new InstrumentSymbolCell(view);
    }

    @Override
    public Object getCellData(Row row) {
        // Only unselected OrderRow rows give text; every other row gives null.
        if (row instanceof OrderRow && !row.isSelected()) {
            Source order = ((OrderRow) row).getSource();
            // AppLog.orEmpty turns a null symbol into an empty string, so these rows never return
            // null.
            return new StringBuilder(AppLog.orEmpty(order.getSymbol())).toString();
        }
        return null;
    }

    public static class InstrumentSymbolCell extends SymbolExchangeHolder {
        
        private int textColor;
        
        public InstrumentSymbolCell(View view) {
            super(view);
            // Read once from the view's theme and reused for every later bind of this holder.
            textColor = UiUtils.getThemeColorForView(view, ColorIds.light_text);
        }

        @Override
        public void bindRow(Row row) {
            // Only unselected OrderRow rows are bound; other rows leave the views as they
            // are.
            if (row instanceof OrderRow && !row.isSelected()) {
                Source env = ((OrderRow) row).getSource();
                setSymbol(env.getSymbol());
                // The symbol takes the holder's getTextColor, while the exchange uses the theme
                // color read in the constructor.
                setSymbolColor(getTextColor());
                setExchangeVisibility(row.isExpired() ? View.GONE : View.VISIBLE);

                String exchange = env.getExchange(false);
                if (AppLog.isNotEmpty(exchange)) {
                    // Forex rows get an empty exchange even when the source has one. Setting an
                    // empty string, rather than skipping the call, clears text left by the
                    // previous row in a reused view.
                    if (!SecType.FOREX.getCode().equals(env.getSecType())) {
                        setExchange(exchange);
                        setExchangeColor(textColor);
                    } else {
                        setExchange("");
                    }
                } else {
                    setExchange("");
                }
            }
        }
    }
}
