/*
 * Supplies the data model behind ExerciseListAdapter: the constructor binds to the adapter and
 * installs an OptionExerciseFilter built from the same order code, sorting and visible-row
 * arguments. Each incoming OrderNode is wrapped as an ExerciseListRow. The table's columns come
 * from the shared option exercise layout, which the filter also uses for its partition columns.
 */
package atws.activity.exercise;

import app.fix.OrderNode;
import app.portfolio.OrderCode;
import app.portfolio.PortfolioSorting;
import app.ui.base.DataItem;
import atws.activity.portfolio.PortfolioSubscriptionBase;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.ColumnLayout;

class ExerciseListModel extends PortfolioSubscriptionBase {

    ExerciseListModel(ExerciseListAdapter adapter, OrderCode orderCode, PortfolioSorting sorting, boolean enabled, int visibleRowsCount,
                      int firstVisiblePosition, Integer maxVisibleRowsCount, Integer bottomPartitionPercentage) {
        super(adapter);
        setSubscription(new OptionExerciseFilter(this, orderCode, sorting, enabled, visibleRowsCount, firstVisiblePosition,
                maxVisibleRowsCount, bottomPartitionPercentage));
    }

    public static ColumnLayout getTableSettings() {
        return BaseLayoutManager.optionExerciseLayout();
    }

    @Override
    public DataItem createItem(OrderNode orderNode) {
        return new ExerciseListRow(orderNode);
    }
}
