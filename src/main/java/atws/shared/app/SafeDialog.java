/*
 * The show and dismiss guards apply only when the context implements HasStates; any other context
 * never counts as finished, so the dialog behaves like a plain Dialog.
 */
package atws.shared.app;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import atws.shared.activity.base.HasStates;
import atws.shared.util.UiUtils;
import app.core.AppLog;

import java.util.Arrays;

/**
 * A Dialog that is neither shown nor dismissed once its activity has finished,
 * and that adjusts the edit text cursors of its window on show and dismiss.
 */
public class SafeDialog extends Dialog {
    public SafeDialog(Context activity) {
        super(activity);
    }

    @Override
    public void dismiss() {
        if (isActivityFinished())
            return;

        // Cursors are disabled before the window is dismissed, while its decor view is still
        // attached.
        Window window = getWindow();
        if (window != null) {
            UiUtils.disableEditTextCursors(window.getDecorView());
        }

        super.dismiss();
    }

    @Override
    public void show() {
        if (isActivityFinished())
            return;

        super.show();

        // Cursors are restored only after super.show(), once the window's decor view exists.
        Window window = getWindow();
        if (window != null) {
            UiUtils.restoreEditTextCursors(window.getDecorView());
        }
    }

    protected boolean isActivityFinished() {
        return isActivityFinished(getContext());
    }

    public static boolean isActivityFinished(Context context) {
        // When it returns true, the full current stack trace is logged as an alert, and show or
        // dismiss is skipped without any error.
        if (context instanceof HasStates && ((HasStates) context).states().isFinished()) {
            AppLog.logAlert("Attempt to dismiss dialog with already finished activity, stack trace:" + Arrays.asList(Thread.currentThread().getStackTrace()));
            return true;
        } else {
            return false;
        }
    }
}
