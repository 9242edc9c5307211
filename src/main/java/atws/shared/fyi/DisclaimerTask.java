/*
 * Runs as a progress-dialog state of an FYI activity that fetches the disclaimer text for one
 * notification row, stores it on the notification and hands the row back to the list logic.
 * onExecute posts fetchDisclaimer to the activity. That method looks the row up by key and asks
 * the FYI engine for the disclaimer of the notification's type. The success callback posts back to
 * the activity to apply the result. The cancel callback, the failure callback and a successful
 * result while a state is current all end the state through clearState on the activity.
 */
package atws.shared.fyi;

import android.app.Activity;
import android.widget.Toast;

import atws.shared.localization.AppResources;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.connection.Providers;
import app.fyi.lib.model.Disclaimers;
import client.api.fyi.model.DisclaimerCallback;
import app.core.AppLog;
import fyi.FyiEngine;
import fyi.FyiNotification;

class DisclaimerTask extends ActivityStateBinder.ProgressDialogState {

    /**
     * Event passed back unchanged, together with the key, to FyiListLogic2.handleEvent once a
     * non-empty disclaimer has been stored.
     */
    private FyiListLogic2.ListEvent provider;
    private String key; // Row key
    private FyiActivityBase<? extends Activity> activityRef;

    DisclaimerTask(FyiListLogic2.ListEvent provider, String key, final FyiActivityBase<? extends Activity> activity) {
        // Qualified superclass constructor call: ProgressDialogState is an inner class, so the
        // activity instance is given as its outer instance; passing true is required by that
        // constructor.
        activity.super(true);
        setCancelCallback(new Runnable() {
            @Override
            public void run() {
                activity.clearState(DisclaimerTask.this);
            }
        });

        activityRef = activity;
        this.provider = provider;
        this.key = key;
    }

    @Override
    protected void onExecute() {
        activityRef.post(new Runnable() {
            @Override
            public void run() {
                fetchDisclaimer();
            }
        });
    }

    private void fetchDisclaimer() {
        // The table listener is cast to FyiListLogic2; if there is no listener or the row holds no
        // notification, the method returns without sending a request.
        FyiListLogic2 logic = (FyiListLogic2) activityRef.getTableModel().getListener();
        FyiNotification tmp = null;
        if (logic != null) {
            tmp = logic.layoutKey(key).getData();
        }
        if (tmp == null) {
            return;
        }

        final FyiNotification target = tmp;

        // The request is keyed by the notification type, not by its id.
        Providers.getAppFacade().getFyiEngine().requestDisclaimer(
                tmp.getType(),
                new DisclaimerCallback() {

                    @Override
                    public void onProgress(int percent) {
                        // progress bar shown so do nothing
                    }

                    @Override
                    public void onSuccess(final Disclaimers disclaimer) {
                        // Posting moves the handling onto the activity before the notification and
                        // the list are touched.
                        activityRef.post(new Runnable() {
                            @Override
                            public void run() {
                                handleDisclaimer(disclaimer);
                            }

                            private void handleDisclaimer(Disclaimers disclaimer) {
                                String disclaimerText = FyiEngine.getDisclaimer(disclaimer, target.getType());
                                target.setDetails(disclaimerText);
                                // The details are set even when this check fails; a null current
                                // state means the dialog was already cleared, for example by
                                // cancel, so the list is left alone.
                                if (activityRef.getCurrentState() != null) {
                                    activityRef.clearState(DisclaimerTask.this);
                                    if (AppLog.isEmpty(disclaimerText)) {
                                        showUnavailableToast();
                                    } else if (activityRef.getTableModel().getListener() != null) {
                                        ((FyiListLogic2) activityRef.getTableModel().getListener()).handleEvent(provider, key);
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(String message) {
                        // Unlike success, failure is handled directly in the callback without
                        // posting to the activity first.
                        activityRef.clearState(DisclaimerTask.this);
                        AppLog.logAlert(message);
                    }
                });
    }

    /**
     * Long toast with the unavailable-disclaimer message, built with the service provider's
     * context rather than the activity.
     */
    private void showUnavailableToast() {
        Toast.makeText(Providers.getServiceProvider().getContext(), AppResources.StringIds.DISCLAIMER_MESSAGE_UNAVAILABLE, Toast.LENGTH_LONG).show();
    }
}
