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
 * Portfolio column of the volume of the day of the position's contract, the value that VolumeColumn shows in the quotes;
 * "p.volume" in the portfolio, "pp.volume" in the partitioned portfolio.
 */
public class DailyVolumeColumn extends RowDataHelper {
    private static final int width = AppResources.getInteger(R.integer.simple_column_width_percent);

    public DailyVolumeColumn(String id, int width) {
        super(id, width, R.id.COLUMN_6, AppResources.getString(AppResources.StringIds.VOLUME));
    }

    @Override
    public String getDisplayText(OrderNode position) {
        return "";
    }

    @Override
    public String getDisplayText(ContractRecord contractRecord) {
        return contractRecord.getSummary();
    }

    @Override
    public Integer[] getIds() {
        return new Integer[]{FieldIds.VOLUME};
    }

    public static TableColumn<? extends Row> create() {
        return withActionHandler(new DailyVolumeColumn("p.volume", width), SortComparator.doubleComparator);
    }

    public static TableColumn<? extends Row> createPartition() {
        return withHeaderActionHandler(new DailyVolumeColumn("pp.volume", width), SortComparator.doubleComparator);
    }
}
