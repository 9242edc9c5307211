/*
 * Defines the LAST price column. For positions the cell text is taken from getOrderExecSize, and
 * for contract records from getDisplayText. Its holder adds pip, diamond and tick decorations to
 * the text view before the base binding runs. Two factories give a portfolio variant ("p.lst",
 * text defaults) and a partition variant ("pp.lst", header defaults), each with its own width
 * resource.
 */
package atws.activity.portfolio;

import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.ColumnDecorations;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.columns.RowDataHelper;
import atws.shared.util.UiUtils;

import app.control.ContractRecord;
import fields.FieldIds;
import app.fix.OrderNode;
import app.table.Row;
import app.ui.base.BaseItem;

public class PortfolioLastColumn extends RowDataHelper {

    /**
     * Both widths are read from integer resources once, when the class loads, and are passed to
     * the constructor by the factories.
     */
    protected static final int portfolioLastWidth = AppResources.getInteger(R.integer.portfolio_last_width_port);
    protected static final int partitionLastWidth = AppResources.getInteger(R.integer.partition_portfolio_last_width_port);

    @Override
    public Integer[] getIds() {
        // The market data fields this column needs: the last price and its flags.
        return new Integer[] {FieldIds.LAST_PRICE, FieldIds.LAST_PRICE_FLAGS};
    }

    public PortfolioLastColumn(String id, int width) {
        super(id, width, R.id.column_1, AppResources.getString(R.string.LAST));
    }

    @Override
    public String getDisplayText(OrderNode position) {
        return position.getOrderExecSize();
    }

    @Override
    public String getDisplayText(ContractRecord contractRecord) {
        return contractRecord.getDisplayText();
    }

    @Override
    protected ValueHolder createViewHolder(View view) {
        // The anonymous holder also sets each computed cell text as the view's content
        // description, tagged "LAST_COLUMN", so the accessible text follows every rebind.
        return new ValueHolder(view, getContentType(), getWidthWeight()) {

            @Override
            protected String getDisplayText(OrderNode position) {
                String value = PortfolioLastColumn.this.getCellText(position);
                UiUtils.setContentDescriptionPair(view, value, "LAST_COLUMN");
                return value;
            }

            @Override
            protected void bind(Row row, int rowType) {
                TextView textView = getTextView();
                // The decorations are applied before super.bind. Every row bound here must be a
                // BaseItem, or the cast below throws.
                ColumnDecorations.setPips(getPipSource(row), textView, getCellValue(row));
                ColumnDecorations.setDiamondDecoration(textView, rowType);

                OrderNode order = ((BaseItem)row).getOrder();
                // With no order the tick decoration gets a magnifier of 0.
                ColumnDecorations.setTickDecoration(textView, order != null ? order.getPriceMagnifier() : 0);
                super.bind(row, rowType);
            }

            @Override
            protected boolean isTickEnabled() {
                // Tick display is switched on for this column.
                return true;
            }
        };
    }

    /**
     * Used in the main portfolio table: the column id "p.lst", the portrait width resource and
     * text-style defaults.
     */
    public static TableColumn<? extends Row> createLastColumn() {
        TableColumn column = new PortfolioLastColumn("p.lst", portfolioLastWidth);
        return withTextDefaults(column);
    }

    /**
     * Used in the partition view: the column id "pp.lst", its own width and header-style defaults.
     */
    public static TableColumn<? extends Row> createPartitionLastColumn() {
        TableColumn column = new PortfolioLastColumn("pp.lst", partitionLastWidth);
        return withHeaderDefaults(column);
    }
}
