/*
 * Maps numeric dialog ids to dialogs built by the log-upload, login, sign-on, future-roll and UI
 * helper classes. It also keeps a record of the current activity and its class in static fields
 * shared across the process.
 */
package atws.shared.connection;

import android.app.Activity;
import android.app.Dialog;

import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.login.LoginDialogs;
import atws.shared.activity.quotes.FutureRollDialog;
import atws.shared.log.LogUploader2;
import atws.shared.sso.AssoAuthenticator;
import atws.shared.util.UiUtils;

public class DialogFactory {
    /**
     * These fields are static, so every DialogFactory instance and every caller sees the same
     * value. Each is null until its setter first runs.
     */
    private static Activity currentActivity;
    private static Class<Activity> currentActivityClass;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static Class<Activity> getCurrentActivityClass() {
        return currentActivityClass;
    }

    /**
     * This setter is protected, so only subclasses or same-package code can change the activity,
     * while the class setter below is public.
     */
    protected static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static void setCurrentActivityClass(Class<Activity> clazz) {
        currentActivityClass = clazz;
    }

    /**
     * The id alone picks the builder. For example, id 60 returns
     * FutureRollDialog.createDialog(activity), while ids 9 and 10 both go to LogUploader2. Case 76
     * passes its own id, together with the URL-open error, to the callback dialog.
     */
    public Dialog createDialog(int id, Activity activity) {
        switch (id) {
            case 9:
                return LogUploader2.createReporter(activity);
            case 10:
                return LogUploader2.createProgressDialog(activity);
            case 45:
                return LoginDialogs.createProgressDialog(activity);
            case 46:
                return LoginDialogs.createDetailedErrorDialog(activity);
            case 48:
                return AssoAuthenticator.createDialog(activity);
            case 60:
                return FutureRollDialog.createDialog(activity);
            case 76:
                return UiUtils.createCallbackDialog(activity, 76, ActivityStateBinder.getUrlOpenError());
        }
        // Any id without a case, such as 11, yields null, so callers must treat null as a dialog
        // this factory does not build.
        return null;
    }
}
