/*
 * Base for activity-owned dialogs that, when suppressed, run their action instead of appearing.
 * showIfNeeded goes through the activity's showDialog with dialogId, while show also refuses to do
 * anything while a dismiss block is in force.
 */
package atws.shared.dialogs;

import android.app.Activity;

import atws.shared.app.SafeAlertDialog;

public abstract class ActivityDialog extends SafeAlertDialog implements ConditionalAction {

    protected final Activity activity;
    protected final int dialogId;

    ActivityDialog(Activity activity, int dialogId) {
        super(activity);
        this.activity = activity;
        this.dialogId = dialogId;
    }

    /**
     * Returns true only when display was requested; false means the optional action ran instead.
     */
    public boolean showIfNeeded() {
        if (isSuppressed()) {
            if (getAction() != null) {
                getAction().run();
            }
            return false;
        } else {
            activity.showDialog(dialogId);
            return true;
        }
    }

    @Override
    public void show() {
        if (isDismissBlocked()) {
            return;
        }
        if (isSuppressed()) {
            if (getAction() != null) {
                getAction().run();
            }
        } else {
            super.show();
        }
    }

}
