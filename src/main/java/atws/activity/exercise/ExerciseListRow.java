/*
 * Wraps an OrderNode as one exercise list row. A row is a section header only when its holder's
 * contract conid matches an ExerciseSection code. Partitioning uses the position's local symbol,
 * and grouping uses the title resolved from the position and its security type; rows always report
 * themselves inactive.
 */
package atws.activity.exercise;

import app.fix.OrderNode;
import app.prompt.SecType;
import app.ui.base.DataItem;
import fix.PositionTitles;

class ExerciseListRow extends DataItem {

    @Override
    public boolean isActive() {
        return false;
    }

    ExerciseListRow(OrderNode orderNode) {
        super(orderNode);
    }

    ExerciseSection getSection() {
        return ExerciseSection.findByCode(getHolder().getContractSpec());
    }

    @Override
    public String getPartition() {
        return getPosition().getLocalSymbol();
    }

    @Override
    public String getGroupId() {
        OrderNode p = getPosition();
        return PositionTitles.resolveTitle(p, SecType.forCode(p.getSecType()));
    }

    boolean hasSection() {
        return getSection() != null;
    }

    @Override
    public String toString() {
        return "OptionExerciseListRow[position=" + getHolder() + ']';
    }
}
