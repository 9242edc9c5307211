/*
 * Confirm dialog for the current future rollover prompt taken from PromptDispatcher. Tapping a
 * link in the message or link view acts like the OK action. On submit the dialog is removed, and
 * if the dispatcher has more prompts the next rollover prompt is shown.
 */
package atws.shared.activity.quotes;

import android.app.Activity;
import android.app.Dialog;

import dispatch.PromptDispatcher;
import app.core.AppLog;
import app.prompt.PromptRequest;

import atws.shared.ui.ConfirmDialog;
import atws.shared.ui.component.LinkTextView;

public class FutureRollDialog extends ConfirmDialog {

    private FutureRollDialog(Activity activity, PromptRequest message) {
        // Dialog id 60 is the same id that onBeforeSubmit removes from the activity.
        super(activity, 60, message, false);

        // A link tap acts like the OK action.
        Runnable rolloverLinkClickCallback = new Runnable() {
            @Override
            public void run() {
                onBeforeSubmit(getOwnerActivity());
            }
        };

        if (linkView instanceof LinkTextView) {
            linkView.linkClickCallback(rolloverLinkClickCallback, false);
        }

        if (messageView instanceof LinkTextView) {
            ((LinkTextView) messageView).linkClickCallback(rolloverLinkClickCallback, false);
        }
    }

    public static Dialog createDialog(Activity activity) {
        AppLog.info("FutureRollDialog.create() activity=" + activity);
        PromptRequest msg = PromptDispatcher.getInstance().getCurrentRequest();
        // With no current request no dialog is built, so the caller gets null.
        if (msg == null) {
            AppLog.logAlert("Prompt Message is null");
            return null;
        } else {
            return new FutureRollDialog(activity, msg);
        }
    }

    @Override
    protected void onBeforeSubmit(final Activity activity) {
        boolean haveMore = PromptDispatcher.getInstance().hasMore();
        AppLog.info("FutureRollDialog.onFutRollOk() haveMore=" + haveMore);
        activity.removeDialog(60);

        if (haveMore) {
            // Posting to the decor view defers the next prompt to a later pass of the UI queue,
            // after this dialog has been removed.
            activity.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    AppLog.info("  show more FutRollDialog");
                    RolloverProcessor.showRolloverPrompt(activity);
                }
            });
        }
    }
}
