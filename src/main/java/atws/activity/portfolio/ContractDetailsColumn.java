/*
 * Defines a portfolio table column whose cells carry a row's contract details, and a base cell
 * holder that binds only rows that have a position. The holder's bind fills in the exchange text
 * and color, then passes the row to an overridable hook for subclass-specific fields.
 */
package atws.activity.portfolio;

import android.view.Gravity;
import android.view.View;

import app.core.AppLog;
import app.ui.base.DataItem;
import app.table.Row;
import app.fix.SymbolInfo;

import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.SymbolCell;
import atws.shared.ui.table.TableColumn;

public abstract class ContractDetailsColumn extends TableColumn {
    public ContractDetailsColumn(String id, int minWidth, int headerStyle, int sortPriority) {
        // The header is always the INSTRUMENT string, left aligned in COLUMN_0; only the id,
        // minWidth, header style and sort priority come from the caller.
        super(id, minWidth, Gravity.LEFT, R.id.COLUMN_0, new String[]{AppResources.getString(R.string.INSTRUMENT)});
        setSortPriority(sortPriority);
        setContentType(R.id.SYMBOL);
        setHeaderStyle(headerStyle);
    }

    @Override
    public String getDisplayText() {
        return AppResources.getString(R.string.CONTRACT_DETAILS);
    }

    @Override
    public Object getCellData(Row row) {
        // Rows that are not DataItem instances yield null cell data.
        return row instanceof DataItem ? ((DataItem) row).getContractDetails() : null;
    }

    public static abstract class ContractRowHolder extends SymbolCell {
        protected ContractRowHolder(View itemView) {
            super(itemView);
        }

        @Override
        public final void bind(Row row) {
            // Rows of other types are skipped silently, while a SymbolInfo without a position is
            // logged before it is skipped, so neither reaches onBindPosition.
            if (!(row instanceof SymbolInfo)) {
                return;
            }

            SymbolInfo cols = (SymbolInfo) row;
            if (cols.getPosition() == null) {
                AppLog.logAlert("no position for row: " + row);
                return;
            }

            setExchange(cols.getGroupId());
            setExchangeColor(getColorFor(row.getKey()));
            onBindPosition(cols);
        }

        protected void onBindPosition(SymbolInfo position) {
        }
    }
}
