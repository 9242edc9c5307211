/*
 * An AlertDialog that will not show or dismiss once its hosting activity reports it has finished,
 * and that skips show when the activity is missing or finishing. It keeps the view passed to
 * setView, looks up ids there first, and logs failures from the window lookup instead of throwing
 * them. Edit-text cursors are disabled on dismiss and restored after show.
 */
package atws.shared.app;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.Window;

import app.core.AppLog;
import atws.shared.activity.base.HasStates;
import atws.shared.util.UiUtils;

public class SafeAlertDialog extends AlertDialog {

    private View dialogView;

    protected View getDialogView() {
        return dialogView;
    }

    public SafeAlertDialog(Context context) {
        super(context);
    }

    public SafeAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void setView(View view) {
        super.setView(view);
        dialogView = view;
    }

    @Override
    public View findViewById(int i) {
        // Without a setView call this is null, and the window lookup below is used.
        View ret = dialogView != null ? dialogView.findViewById(i) : null;
        if (ret != null) {
            return ret;
        }

        try {
            ret = super.findViewById(i);
        } catch (AndroidRuntimeException e) {
            AppLog.logAlert(e.getMessage());
        }
        return ret;
    }

    @Override
    public void dismiss() {
        if (isDismissBlocked()) {
            return;
        }
        // Runs before super.dismiss while the dialog view still exists.
        UiUtils.disableEditTextCursors(getDialogView());
        super.dismiss();
    }

    @Override
    public void show() {
        if (isDismissBlocked()) {
            return;
        }
        Activity context = UiUtils.unwrapActivity(getContext());
        // Showing on a missing or finishing activity is skipped, since the window would have no
        // live activity to attach to.
        if (context == null || context.isFinishing()) {
            return;
        }

        super.show();
        final Window window = getWindow();
        // The window can be null after show, so restoring the cursors is skipped in that case.
        if (window == null) {
            return;
        }
        UiUtils.restoreEditTextCursors(window.getDecorView());
    }

    protected boolean isDismissBlocked() {
        return isActivityFinishing(UiUtils.unwrapActivity(getContext()));
    }

    public static boolean isActivityFinishing(Context context) {
        // Only HasStates contexts are checked; any other context never blocks. The new Exception
        // only records a stack trace for the log.
        if (context instanceof HasStates && ((HasStates) context).states().isFinished()) {
            AppLog.logError("Attempt to dismiss dialog with already finished activity", new Exception("StackTrace"));
            return true;
        }
        return false;
    }
}
