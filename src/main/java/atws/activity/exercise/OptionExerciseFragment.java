/*
 * Supplies the web-driven option exercise page's subscription. It reuses the one registered under
 * optionExerciseKey or creates one, and on each call it sets the request parameter from the
 * "atws.activity.conidExchange" argument.
 */
package atws.activity.exercise;

import android.os.Bundle;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.localization.AppResources;

public class OptionExerciseFragment<T extends WebDrivenSubscription<?>> extends WebDrivenFragment<T> {

    @Override
    protected WebDrivenSubscription locateOrCreateSubscription(Bundle savedInstanceState) {
        WebDrivenSubscription webDrivenSubscription = (WebDrivenSubscription) locateSubscription(SubscriptionManager.optionExerciseKey);
        // The cast expects any subscription found under this key to be an ExerciseWebActivity.
        ExerciseWebActivity s = webDrivenSubscription != null ? (ExerciseWebActivity)webDrivenSubscription : new ExerciseWebActivity(SubscriptionManager.optionExerciseKey);

        // The arguments come from the hosting activity's intent extras, so the request parameter
        // is refreshed each time a subscription is located or created.
        s.setRequestParam(getArguments().getString("atws.activity.conidExchange"));

        return s;
    }

    @Override
    protected String privacyModeWarningText() {
        return AppResources.getString(R.string.PRIVACY_MODE_WARNING_ORDER_OR_ALERT);
    }

    @Override
    protected int privacyModeWarningDialogId() {
        // Id of the dialog that shows the privacy-mode warning text.
        return 151;
    }

}
