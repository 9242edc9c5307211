/*
 * Portfolio logic for the option exercise list. It passes the list settings on to
 * PortfolioBaseLogic and uses the ids of the option exercise layout columns as partition columns.
 * It also appends the filter state to the outgoing request, chosen by the filter index saved in
 * the user store: 0 asks for all rows, 1 for ex-dividend, and 2 for options expiring within a
 * number of days also read from the store.
 */
package atws.activity.exercise;

import app.portfolio.OrderCode;
import app.portfolio.PortfolioSorting;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.portfolio.PortfolioBaseLogic;
import atws.shared.ui.table.BaseLayoutManager;
import messages.BaseMessage;

import java.util.Collection;

class OptionExerciseFilter extends PortfolioBaseLogic {
    static int getExpiryDays() {
        PersistentStore store = UserPersistentStorage.getStore();
        // With no user store available, the expiry window defaults to 10 days.
        return store == null ? 10 : store.getOptionExerciseExpiringInDays();
    }

    @Override
    protected Boolean getBoolSetting() {
        return null;
    }

    OptionExerciseFilter(ExerciseListModel exerciseListModel, OrderCode orderCode, PortfolioSorting portfolioSorting,
                         boolean enabled, int visibleRowsCount, int firstVisiblePosition, Integer maxVisibleRowsCount, Integer bottomPartitionPercentage) {
        super(exerciseListModel, orderCode, portfolioSorting, enabled, false, visibleRowsCount, firstVisiblePosition, maxVisibleRowsCount, bottomPartitionPercentage, null, null);
    }

    @Override
    protected Collection<Integer> getPartitionColumns() {
        return BaseLayoutManager.optionExerciseLayout().collectBaIds();
    }

    @Override
    protected void appendState(StringBuilder sb) {
        appendZFlag(sb);
        // The separator is added only when the Z flag wrote something, so the state never starts
        // with a separator.
        if (sb.length() > 0) {
            sb.append(BaseMessage.RECORD_SEPARATOR);
        }
        PersistentStore ps = UserPersistentStorage.getStore();
        // A missing store is treated as index 0, which sends OE=ALL.
        int mode = ps == null ? 0 : ps.getOptionExerciseSelectedFilterIndex();
        if (mode == 0) {
            sb.append("OE=ALL");
            return;
        }
        // An index outside 0 to 2 appends nothing after the separator.
        if (mode == 1) {
            sb.append("OE=EX_DIV");

        } else if (mode == 2) {
            sb.append("OE=EXP_DAYS");
            int expiryDays = getExpiryDays();
            // For example, index 2 with an expiry setting of 10 and nothing from the Z flag gives
            // OE=EXP_DAYS, the record separator, then DAYS=10.
            sb.append(BaseMessage.RECORD_SEPARATOR).append("DAYS=").append(expiryDays);
        }
    }
}
