/*
 * Right-aligned unrealized P&L column. Its cell text is the contract's unrealized P&L, or empty
 * when there is no contract. For snapshot market data the color is derived from the availability
 * and the cell value; for other data getPnlValue returns Integer.MAX_VALUE as a marker. On that
 * marker, the cell color falls back to the base P&L color and the sort color falls back to the
 * price color of the cell value. Both factories sort numerically with a double comparator.
 */
package atws.activity.portfolio;

import android.view.Gravity;
import android.view.View;

import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.ColumnIdsProvider;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.columns.RowDataHelper;
import atws.shared.ui.table.sorting.SortComparator;
import atws.shared.util.UiUtils;

import app.control.ContractRecord;
import app.control.MktDataAvailability;
import fields.FieldIds;
import app.fix.OrderNode;
import app.table.Row;

public class UnrealizedPnlColumn extends TableColumn implements ColumnIdsProvider{

    
    /**
     * Widths are read from integer resources when the class loads.
     */
    protected static final int portfolioUnrealizedPnlWidth = AppResources.getInteger(R.integer.portfolio_upnl_width_port);
    protected static final int partitionUnrealizedPnlWidth = AppResources.getInteger(R.integer.partition_portfolio_upnl_width_port);

    @Override
    public String getShortName() {
        return AppResources.getString(R.string.UNRLZ);
    }

    public UnrealizedPnlColumn(String id, int width) {
        super(id, width, Gravity.RIGHT, R.id.COLUMN_6, new String[]{AppResources.getString(R.string.UNRLEALIZED_P_L)});
    }

    @Override
    public String getDisplayText() {
        // The display text is the same localized title as the header.
        return AppResources.getString(R.string.UNRLEALIZED_P_L);
    }

    @Override
    public CellViewHolder createHolder(View view) {
        return new RowDataHelper.ValueHolder(view, getContentType(), getWidthWeight()) {
            @Override
            protected String getDisplayText(OrderNode position) {
                // Child and parent positions show the contract unrealized P&L, or an empty string when
                // there is no contract.
                ContractRecord contract = position.getContract();
                return contract != null ? contract.getUnrealizedPnl() : "";
            }

            @Override
            protected int getPnlColor(Row row, int rowType) {
                int color = getPnlValue(row);
                // Integer.MAX_VALUE is the marker for no snapshot color, so the base P&L color is
                // used instead.
                return color == Integer.MAX_VALUE ? super.getPnlColor(row, rowType) : color;
            }

            @Override
            protected int getPnlSortColor(Row rowData) {
                int color = getPnlValue(rowData);
                // Without a snapshot color, the sort color is the price color of the cell value.
                return color == Integer.MAX_VALUE ? UiUtils.getPriceColor(getCellValue(rowData), this.getContext()) : color;
            }

            /** The frozen color of a snapshot's value; Integer.MAX_VALUE (no explicit color) for live data. */
            private int getPnlValue(Row row) {
                // A missing position or contract gives a null availability, which is still passed
                // to isSnapshot.
                OrderNode position = RowDataHelper.getOrderNode(row);
                ContractRecord contract = position != null ? position.getContract() : null;
                String availability = contract != null ? contract.getMktDataAvailability() : null;
                return MktDataAvailability.isSnapshot(availability) ? UiUtils.getPriceColorForUpdate(availability, getCellValue(row), getContext()) : Integer.MAX_VALUE;
            }
        };
    }

    public static TableColumn<? extends Row> createUnrealizedPnlColumn() {
        TableColumn column = new UnrealizedPnlColumn("p.unr.pnl", portfolioUnrealizedPnlWidth);
        // The portfolio variant attaches the double comparator with withActionHandler, so values
        // sort as numbers rather than text.
        return withActionHandler(column, SortComparator.doubleComparator);
    }

    public static TableColumn<? extends Row> createPartitionUnrealizedPnlColumn() {
        TableColumn column = new UnrealizedPnlColumn("pp.unr.pnl", partitionUnrealizedPnlWidth);
        // The partition variant attaches the comparator through withHeaderActionHandler.
        return TableColumn.withHeaderActionHandler(column, SortComparator.doubleComparator);
    }

    @Override
    public Integer[] getIds() {
        // The column asks for only the unrealized P&L field.
        return new Integer[]{FieldIds.UNREALIZED_PNL};
    }
}
