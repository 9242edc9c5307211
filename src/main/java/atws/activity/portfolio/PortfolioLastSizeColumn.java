/*
 * Defines the LAST SIZE column, using the full title for the header and LAST_SZ as the short name.
 * Position cells show getSizeIncrement and contract cells show getLabel6. The holder tags each
 * value as the "LAST_SIZE_COLUMN" content description. The portfolio ("p.lst.sz") and partition
 * ("pp.lst.sz") factories differ in width and in text versus header defaults.
 */
package atws.activity.portfolio;

import android.view.View;

import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.columns.RowDataHelper;
import atws.shared.util.UiUtils;

import app.control.ContractRecord;
import fields.FieldIds;
import app.fix.OrderNode;
import app.table.Row;

public class PortfolioLastSizeColumn extends RowDataHelper {

    private static final int portfolioLastSizeWidth = AppResources.getInteger(R.integer.portfolio_last_size_width);
    private static final int partitionLastSizeWidth = AppResources.getInteger(R.integer.partition_portfolio_last_size_width_port);

    @Override
    public String getShortName() {
        // The short name is used where the full LAST_SIZE title does not fit.
        return AppResources.getString(R.string.LAST_SZ);
    }

    public PortfolioLastSizeColumn(String id, int width) {
        super(id, width, R.id.COLUMN_6, AppResources.getString(R.string.LAST_SIZE));
    }

    @Override
    public String getDisplayText(OrderNode position) {
        return position.getSizeIncrement();
    }

    @Override
    public String getDisplayText(ContractRecord contractRecord) {
        return contractRecord.getLabel6();
    }

    @Override
    protected ValueHolder createViewHolder(View view) {
        // The holder reads its text through getCellText and records the same value as the
        // accessibility description of the cell view.
        return new ValueHolder(view, getContentType(), getWidthWeight()) {

            @Override
            protected String getDisplayText(OrderNode position) {
                String value = PortfolioLastSizeColumn.this.getCellText(position);
                UiUtils.setContentDescriptionPair(view, value, "LAST_SIZE_COLUMN");
                return value;
            }
        };
    }

    /**
     * Main portfolio variant with text defaults.
     */
    public static TableColumn<? extends Row> createLastSizeColumn(){
        TableColumn column = new PortfolioLastSizeColumn("p.lst.sz", portfolioLastSizeWidth);
        return withTextDefaults(column);
    }

    /**
     * Partition variant with header defaults and the partition width.
     */
    public static TableColumn<? extends Row> createPartitionLastSizeColumn(){
        TableColumn column = new PortfolioLastSizeColumn("pp.lst.sz", partitionLastSizeWidth);
        return withHeaderDefaults(column);
    }

    @Override
    public Integer[] getIds() {
        // The column asks for only one market data field, the last size.
        return new Integer[] { FieldIds.LAST_SIZE};
    }
}
