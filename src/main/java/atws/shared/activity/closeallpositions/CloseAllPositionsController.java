/*
 * Runs a close-all-positions request for an Activity and reacts to the server's replies.
 * startRequest stores a contract lookup request and shows a progress state, whose show() sends the
 * lookup through Control at most once per request, guarded by inProgress. CloseAllMessageHandler
 * clears the progress state for every reply. A "CL" reply finishes the activity, an "R" reply with
 * status "C" builds the confirmation dialog state pendingTask, and a text message other than
 * CANCELLED is shown as dialog 113, which createErrorDialog builds. Picking an option in the
 * confirmation dialog sends the choice back and shows progress again; these fields are touched
 * from both the UI thread and WorkerThread.
 */
package atws.shared.activity.closeallpositions;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import app.core.AppLog;
import app.core.SsoError;

import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.activity.orderparam.AbstractConfirmDialogBuilder;
import atws.shared.app.WorkerThread;
import atws.shared.dialogs.AbstractSuppressibleDialog;
import atws.shared.dialogs.DetailedErrorDialog;
import atws.shared.dialogs.SuppressibleDialog;

import af.contract.ContractLookupRequest;
import app.control.Control;
import handlers.MessageHandler;
import messages.MessageProxy;
import messages.fields.MessageFields;
import closing.CloseAllPositionsPrompt;

import java.util.concurrent.atomic.AtomicBoolean;

import app.prompt.PromptRequest;

public class CloseAllPositionsController<T extends Activity> extends ActivityStateBinder<T> {

    /**
     * Prompt request that reports itself ready at once; it is built either from a server message,
     * to be displayed, or from key, value and flags, to carry the user's choice back.
     */
    private static class CloseAllErrorMessage extends PromptRequest {
        public CloseAllErrorMessage(MessageProxy message) {
            super(message);
        }

        public CloseAllErrorMessage(String key, String value, int flags) {
            super(key, value, flags);
        }

        @Override
        public boolean isReady() {
            return true;
        }
    }

    /**
     * Builds the confirmation dialog for a prompt reply; its option listener turns the selected
     * option into a reply message.
     */
    private class CloseAllResponseHandler extends AbstractConfirmDialogBuilder {
        public CloseAllResponseHandler(PromptRequest promptRequest) {
            super(promptRequest);
        }

        @Override
        protected SuppressibleDialog.OptionListener createOptionListener(final SuppressibleDialog dialog) {
            return new SuppressibleDialog.OptionListener() {
                @Override
                public void onOptionSelected(final String key) {
                    // Dropping the confirmation state first keeps it from being shown again.
                    // inProgress is still true from the first show, so completionTask.show() only
                    // displays progress here and does not repeat the lookup.
                    clearState(pendingTask);
                    completionTask.show();
                    WorkerThread.getInstance().submit(new Runnable() {
                        @Override
                        public void run() {
                            // The reply carries the prompt's key, the selected option key and
                            // flags computed from the dialog, and is sent on the worker thread
                            // rather than the UI thread.
                            Control.getInstance().send(new CloseAllErrorMessage(getKey(), key, computeFlags((AbstractSuppressibleDialog) dialog)), null);
                        }
                    });
                }
            };
        }
    }

    /**
     * Confirmation dialog state; null until an "R" reply with status "C" arrives, and replaced on
     * each such reply.
     */
    private ActivityStateBinder<T>.DialogState pendingTask;
    /**
     * Progress state; its Runnable clears the state and finishes the activity if it is still open.
     */
    private final ActivityStateBinder<T>.ProgressDialogState completionTask = new ProgressDialogState(true, new Runnable() {
        @Override
        public void run() {
            clearState(completionTask);
            T activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }) {
        @Override
        public void show() {
            super.show();
            // Only the first show() after startRequest sends the lookup; later calls, such as the
            // one from the option listener, just display the progress dialog.
            if (inProgress.compareAndSet(false, true)) {
                Control.getInstance().lookupContract(request, messageHandler);
            }
        }
    };

    /**
     * Set false by startRequest, true by the first show, and false again after a "CL" reply or a
     * text message.
     */
    final AtomicBoolean inProgress = new AtomicBoolean(false);
    ContractLookupRequest request;
    final CloseAllMessageHandler messageHandler = new CloseAllMessageHandler();

    public CloseAllPositionsController(SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    @Override
    protected void onSubscribed() {
    }

    /**
     * Null while no confirmation prompt has arrived; the cast requires the state's dialog to be a
     * SuppressibleDialog.
     */
    public SuppressibleDialog getTaskResult() {
        return (pendingTask != null) ? (SuppressibleDialog) pendingTask.getDialog() : null;
    }

    public void startRequest(ContractLookupRequest request1) {
        this.request = request1;
        // Resetting first lets a new request send its lookup even if an earlier one never got a
        // closing reply.
        inProgress.set(false);
        completionTask.show();
    }

    public Dialog createErrorDialog(Activity activity, Bundle args) {
        // Id 113 matches the one showMessage passes to showDialog; a missing "cap_error_message"
        // entry gives an empty message.
        return new DetailedErrorDialog(activity, 113, new SsoError(args.getString("cap_error_message", "")));
    }

    @Override
    protected void onUnsubscribe() {
    }

    private CloseAllResponseHandler createResponseHandler(PromptRequest proxy) {
        return new CloseAllResponseHandler(proxy);
    }

    class CloseAllMessageHandler extends MessageHandler implements CloseAllPositionsPrompt {
        private CloseAllMessageHandler() {
        }

        @Override
        protected void handleMessage(final MessageProxy message) {
            // The progress dialog is dismissed for every reply before the reply is examined on the
            // worker thread.
            clearState(completionTask);
            WorkerThread.getInstance().submit(new Runnable() {
                @Override
                public void run() {
                    // Field 35 holds the response id that chooses the branch below.
                    String responseId = message.getField(35);
                    final String status = MessageFields.STATUS.parseStatus(message.getFieldMap());
                    final Activity activity = getActivity();
                    // A "CL" reply ends the flow: inProgress is reset and the activity is finished
                    // on the UI thread via post.
                    if ("CL".equals(responseId)) {
                        inProgress.set(false);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (activity != null && !activity.isFinishing()) {
                                    activity.finish();
                                }
                            }
                        });
                    } else if ("R".equals(responseId) && "C".equals(status) && activity != null) {
                        // Reached only for response id "R" with status "C" and a live activity;
                        // any other reply is dropped once progress is cleared.
                        pendingTask = new DialogState() {
                            @Override
                            protected Dialog createDialog() {
                                // Dialog id 110 is used for the confirmation built from the server
                                // message.
                                return createResponseHandler(new CloseAllErrorMessage(message)).createDialog(activity, 110, false);
                            }
                        };
                        pendingTask.start();
                    }
                }

            }
            );
        }

        @Override
        protected void showMessage(final String message) {
            clearState(completionTask);
            WorkerThread.getInstance().submit(new Runnable() {
                @Override
                public void run() {
                    // showDialog must run on the UI thread, so the work is posted back from the
                    // worker thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            inProgress.set(false);
                            Activity activity = getActivity();
                            // A CANCELLED message shows no dialog; any other text goes in the
                            // bundle under the key createErrorDialog reads.
                            if (activity != null && !activity.isFinishing() && !AppLog.equalsIgnoreEmpty("CANCELLED", message)) {
                                Bundle args = new Bundle();
                                args.putString("cap_error_message", message);
                                activity.showDialog(113, args);
                            }
                        }
                    });
                }
            });
        }
    }
}
