package atws.activity.exercise;

import app.fix.OrderNode;
import app.ui.base.DataItem;

/**
 * A list row for one position or section header; it never reports itself active.
 */
class ExerciseListRow extends DataItem {

    @Override
    public boolean isActive() {
        return false;
    }

    ExerciseListRow(OrderNode orderNode) {
        super(orderNode);
    }

    ExerciseSection getSection() {
        // The section is derived from the contract spec's conid, so every call looks it up again.
        return ExerciseSection.findByCode(ensureState().getConid());
    }

    boolean hasSection() {
        return getSection() != null;
    }

    @Override
    public String toString() {
        return "OptionExerciseListRow[position=" + ensureState() + ']';
    }
}
