/*
 * Yes/No confirmation built on SuppressibleDialog2: the positive button runs action and the
 * negative button runs cancelAction. The same action is also registered as the dismiss action that
 * getAction returns. Ticking the check box hides and disables the No button, so a user who asks
 * not to see the dialog again can only confirm.
 */
package atws.shared.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.CompoundButton;

import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

public class ConfirmDialog extends SuppressibleDialog2 {
    public ConfirmDialog(Activity activity, int dialogId, Runnable action, Runnable cancelAction, String msg) {
        this(activity, dialogId, action, cancelAction);
        // The message is set after the chained constructor has finished building the buttons.
        setMessage(msg);
    }

    public ConfirmDialog(Activity activity, int dialogId, Runnable action, Runnable cancelAction) {
        // Falls back to the localized Yes and No labels.
        this(activity, dialogId, action, cancelAction, AppResources.getString(AppResources.StringIds.YES), AppResources.getString(AppResources.StringIds.NO));
    }

    public ConfirmDialog(Activity activity, int dialogId, Runnable action, Runnable cancelAction, String yesButton, String noButton) {
        super(activity, dialogId);
        // Overrides the non-cancelable default set by the SuppressibleDialog2 constructor.
        setCancelable(true);
        setPositiveButton(yesButton, action);
        setNegativeButton(noButton, cancelAction);
        setDismissAction(action);
        getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The guard skips the change while getButton returns null for the negative button.
                Button cancel = getButton(Dialog.BUTTON_NEGATIVE);
                if (cancel != null) {
                    cancel.setEnabled(!isChecked);
                    // Unticking the box makes the No button visible and enabled again.
                    UiUtils.setVisibleOrGone(cancel, !isChecked);
                }
            }
        });
    }

    /** Sets the No button; a null text leaves the dialog without it. */
    public void setNegativeAction(String text, Runnable action) {
        setNegativeButton(text, action);
    }
}
