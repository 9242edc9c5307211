/*
 * ProgressDialog whose show and dismiss only log an alert with the current stack trace when the
 * owning activity implements HasStates and reports itself finished. Other activities always get
 * the normal behavior.
 */
package atws.shared.ui;

import android.app.Activity;
import android.app.ProgressDialog;

import app.core.AppLog;
import atws.shared.activity.base.HasStates;

import java.util.Arrays;

public class SafeProgressDialog extends ProgressDialog {
    private final Activity activity;

    public SafeProgressDialog(Activity context) {
        super(context);
        activity = context;
    }

    @Override
    public void dismiss() {
        // Arrays.asList turns the frames into a list whose string form lists each frame in the
        // logged message.
        if (activity instanceof HasStates && ((HasStates) activity).states().isFinished()) {
            AppLog.logAlert("Attempt to dismiss dialog with already finished activity, stack trace:" + Arrays.asList(Thread.currentThread().getStackTrace()));
        } else {
            super.dismiss();
        }
    }

    @Override
    public void show() {
        if (activity instanceof HasStates && ((HasStates) activity).states().isFinished()) {
            AppLog.logAlert("Attempt to show dialog with already finished activity, stack trace:" + Arrays.asList(Thread.currentThread().getStackTrace()));
        } else {
            super.show();
        }
    }
}
