/*
 * Makes one column per greek type, with the label, the requested field id and the cell value all
 * taken from TextUtils2 for the same GreekType. The factories build the column id from the
 * lower-cased enum constant name. A constant named DELTA yields "p.delta" from create and
 * "pp.delta" from createPartition. Both factories sort with the numeric comparator.
 */
package atws.shared.ui.table.columns;

import app.control.ContractRecord;
import app.fix.OrderNode;
import app.table.Row;
import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TextUtils2;
import atws.shared.ui.table.TextUtils2.GreekType;
import atws.shared.ui.table.sorting.SortComparator;

/**
 * Portfolio column of a greek of the position's contract (an option);
 * "p.delta", "p.theta", "p.gamma", "p.vega" in the portfolio, "pp.delta" and so on in the partitioned portfolio.
 */
public class GreekValueColumn extends RowDataHelper {
    private static final int width = AppResources.getInteger(R.integer.simple_column_width_percent);

    /**
     * Fixed at construction, so a column instance never changes which greek it shows or requests.
     */
    private final GreekType m_greekType;

    public GreekValueColumn(String id, int width, GreekType greekType) {
        super(id, width, R.id.COLUMN_6, TextUtils2.greekLabel(greekType));
        m_greekType = greekType;
    }

    @Override
    public String getDisplayText(OrderNode position) {
        return "";
    }

    @Override
    public String getDisplayText(ContractRecord contractRecord) {
        // Reached only when the position overload's empty text makes getCellText fall back to the
        // row's contract.
        return TextUtils2.greekValue(contractRecord, m_greekType);
    }

    @Override
    public Integer[] getIds() {
        return new Integer[]{TextUtils2.greekFieldId(m_greekType)};
    }

    public static TableColumn<? extends Row> create(GreekType greekType) {
        // The id prefix "p." marks the portfolio form; createPartition uses "pp." with the header
        // action handler.
        return withActionHandler(new GreekValueColumn("p." + greekType.name().toLowerCase(), width, greekType), SortComparator.doubleComparator);
    }

    public static TableColumn<? extends Row> createPartition(GreekType greekType) {
        return withHeaderActionHandler(new GreekValueColumn("pp." + greekType.name().toLowerCase(), width, greekType), SortComparator.doubleComparator);
    }
}
