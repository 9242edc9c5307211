/*
 * Controller that links the option exercise activity to its ExerciseListModel under a subscription
 * key and logs under the name OptionExercise.
 */
package atws.activity.exercise;

import atws.activity.portfolio.PortfolioController;
import atws.shared.activity.base.BaseSubscription;

class ExerciseSubscription extends PortfolioController<OptionExerciseListActivity, ExerciseListModel> {
    @Override
    protected String getLogName() {
        return "OptionExercise";
    }

    ExerciseSubscription(ExerciseListModel model, BaseSubscription.SubscriptionKey key) {
        super(model, key);
    }
}
