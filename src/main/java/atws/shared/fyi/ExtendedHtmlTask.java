/*
 * Progress-dialog state that fetches the extended HTML of one FYI notification by its id and opens
 * it in a dialog on the activity. onExecute posts fetchExtendedHtml to the activity, which
 * resolves the row key to a notification and requests the HTML from the FYI engine. The success
 * callback posts back to the activity to store the HTML, clear the state and then either toast
 * that the content is unavailable or ask the activity to show the dialog. Cancel and failure also
 * end the state through clearState.
 */
package atws.shared.fyi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import atws.shared.localization.AppResources;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.connection.Providers;
import client.api.fyi.callback.ExtendedHtmlCallback;
import client.api.fyi.model.ExtendedHtml;
import app.core.AppLog;
import fyi.FyiNotification;

class ExtendedHtmlTask extends ActivityStateBinder.ProgressDialogState {

    private String key; // Row key
    private FyiActivityBase<? extends Activity> activityRef;

    public ExtendedHtmlTask(String key, final FyiActivityBase<? extends Activity> activity) {
        // Gives the activity as the outer instance of the inner ProgressDialogState; the cancel
        // callback below removes this state from that activity.
        activity.super(true);
        setCancelCallback(new Runnable() {
            @Override
            public void run() {
                activity.clearState(ExtendedHtmlTask.this);
            }
        });

        activityRef = activity;
        this.key = key;
    }

    @Override
    protected void onExecute() {
        activityRef.post(new Runnable() {
            @Override
            public void run() {
                fetchExtendedHtml();
            }
        });
    }

    private void fetchExtendedHtml() {
        // The listener is cast to FyiListLogic2; with no listener or no notification for the key,
        // nothing is requested.
        FyiListLogic2 logic = (FyiListLogic2) activityRef.getTableModel().getListener();
        FyiNotification tmp = null;
        if (logic != null) {
            tmp = logic.layoutKey(key).getData();
        }
        if (tmp == null) {
            return;
        }

        final FyiNotification target = tmp;

        // Unlike the disclaimer request, this one is keyed by the notification id.
        Providers.getAppFacade().getFyiEngine().requestExtendedHtml(
                tmp.getId(),
                new ExtendedHtmlCallback() {

                    @Override
                    public void onProgress(int percent) {
                        // progress bar shown so do nothing
                    }

                    @Override
                    public void onSuccess(final ExtendedHtml extendedHtml) {
                        activityRef.post(new Runnable() {
                            @Override
                            public void run() {
                                handleExtendedHtml(extendedHtml);
                            }

                            private void handleExtendedHtml(ExtendedHtml extendedHtml) {
                                String html = extendedHtml.getHtml();
                                // The HTML is stored before the state check, so it is kept on the
                                // notification even if the dialog was already dismissed.
                                target.setTitle(html);
                                // A null current state means the progress dialog is gone, for
                                // example after cancel, so neither the toast nor the dialog is
                                // shown.
                                if (activityRef.getCurrentState() != null) {
                                    activityRef.clearState(ExtendedHtmlTask.this);
                                    if (AppLog.isEmpty(html)) {
                                        showUnavailableToast();
                                    } else {
                                        // When the activity is gone, the HTML stays only on the
                                        // notification.
                                        if (activityRef.getActivity() != null) {
                                            // The HTML travels in the dialog arguments under the
                                            // key extended_html, together with dialog id 99.
                                            Bundle args = new Bundle();
                                            args.putString("extended_html", html);
                                            activityRef.getActivity().showDialog(99, args);
                                        }
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(String message) {
                        // Failure is handled directly in the callback, without posting to the
                        // activity, and only logs the message.
                        activityRef.clearState(ExtendedHtmlTask.this);
                        AppLog.logAlert(message);
                    }
                });
    }

    private void showUnavailableToast() {
        Toast.makeText(Providers.getServiceProvider().getContext(), AppResources.StringIds.EXTENDED_HTML_UNAVAILABLE, Toast.LENGTH_LONG).show();
    }
}
