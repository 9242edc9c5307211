/*
 * Subscription that saves alerts. It gives ConverterSubscription its processor, failure message
 * and request code, and passes the results on to the activity.
 */
package atws.shared.activity.alert;

import android.app.Activity;

import alerts2.AlertDetailsProcessor;
import alerts2.AlertInfo;

import atws.shared.R;
import atws.shared.activity.base.ActivityStateBinder;

public class AlertSubmitController extends ConverterSubscription {

    /**
     * Each controller creates its own processor and returns it from getProcessor.
     */
    private final AlertDetailsProcessor processor = new AlertDetailsProcessor();

    public AlertSubmitController(ActivityStateBinder<?> binder) {
        super(binder);
    }

    @Override
    public AlertDetailsProcessor getProcessor() {
        return processor;
    }

    @Override
    public int getFailedMessageId() {
        return R.string.FAILED_TO_SAVE_ALERT;
    }

    @Override
    public void onAlertSaved(AlertInfo alert) {
        Activity activity = getActivity();
        // The saved alert goes to the screen only when an activity exists and is a ConditionView;
        // otherwise the result is dropped.
        if (activity != null && activity instanceof ConditionView) {
            ((ConditionView) activity).updateFromAlertInfo(alert);
        }
    }

    @Override
    public void onSubmitted() {
        ((ConditionView) getActivity()).alertSubmitted();
    }

    @Override
    public int getRequestCode() {
        return 59;
    }
}
