/*
 * Defines the market-value column. The contract's MARKET_VALUE field value becomes the cell text
 * through RowDataHelper.getCellText, because this class gives no text for the position itself.
 * create and createPartition build the portfolio and partitioned forms, with ids "p.mkt.val" and
 * "pp.mkt.val". Both forms sort numerically.
 */
package atws.shared.ui.table.columns;

import app.control.ContractRecord;
import app.fix.OrderNode;
import app.table.Row;
import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.sorting.SortComparator;
import fields.FieldIds;

/**
 * Portfolio column of the market value of the position's contract;
 * "p.mkt.val" in the portfolio, "pp.mkt.val" in the partitioned portfolio.
 */
public class MarketValueColumn extends RowDataHelper {
    private static final int width = AppResources.getInteger(R.integer.simple_column_width_percent);

    public MarketValueColumn(String id, int width) {
        super(id, width, R.id.COLUMN_6, AppResources.getString(R.string.MARKET_VALUE));
    }

    @Override
    public String getDisplayText(OrderNode position) {
        // Nothing for the position itself; getCellText then takes the contract's value, or "" when
        // there is no contract.
        return "";
    }

    @Override
    public String getDisplayText(ContractRecord contractRecord) {
        return contractRecord.getFieldValue(FieldIds.MARKET_VALUE);
    }

    @Override
    public Integer[] getIds() {
        // Exposed via getFieldIds and matching the field read in the contract overload.
        return new Integer[]{FieldIds.MARKET_VALUE};
    }

    public static TableColumn<? extends Row> create() {
        return withActionHandler(new MarketValueColumn("p.mkt.val", width), SortComparator.doubleComparator);
    }

    public static TableColumn<? extends Row> createPartition() {
        return withHeaderActionHandler(new MarketValueColumn("pp.mkt.val", width), SortComparator.doubleComparator);
    }
}
