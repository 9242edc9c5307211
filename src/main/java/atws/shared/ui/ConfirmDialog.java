/*
 * Shows a server prompt as a confirmation dialog. The prompt's HTML text becomes the header and
 * its options become choices. Picking a choice first runs the onBeforeSubmit hook and then sends a
 * new PromptRequest that carries the original request id and the chosen option.
 */
package atws.shared.ui;

import android.app.Activity;

import app.control.Control;
import app.prompt.PromptRequest;
import atws.shared.R;
import atws.shared.dialogs.SuppressibleDialog;
import atws.shared.util.UiUtils;
import com.connection.connect.OutgoingMessage;
import handlers.MessageListener;

import static atws.shared.localization.AppResources.getString;

public class ConfirmDialog extends SuppressibleDialog {

    /**
     * Replies with a fresh PromptRequest that reuses the prompt's request id, so the answer can be
     * matched to its prompt, and passes a null listener.
     */
    protected void sendRequest(PromptRequest request, String option) {
        OutgoingMessage message = new PromptRequest(request.getRequestId(), option);
        Control.getInstance().sendMessage(message, (MessageListener) null);
    }

    protected void onBeforeSubmit(Activity activity) {
        // does nothing by default; subclasses may override
    }

    public ConfirmDialog(final Activity activity, int dialogId, final PromptRequest request, boolean isOrientationListener) {
        super(activity, dialogId, request.getMessageId(), request.hasOptions(), isOrientationListener);
        setHeader(UiUtils.fromHtmlText(request.getText()));
        setTitle(getString(R.string.CONFIRM));
        showOptions(request.getOptionList(), null, null, new OptionListener() {
            @Override
            public void onOptionSelected(String option) {
                // The hook runs before the reply is sent, so an override acts while the prompt is
                // still unanswered.
                onBeforeSubmit(activity);
                sendRequest(request, option);
            }
        });
    }
}
