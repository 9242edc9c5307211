package atws.shared.app;

import android.app.Activity;

import app.core.AppLog;

/**
 * Prepares the start of the application's screens from the launcher.
 */
public class LaunchHelper {

    /**
     * The crash report, if any, was shown or uploaded by the launcher: it is dropped so that the
     * next start does not offer it again, and a logout left from the previous run is cleared.
     */
    public static void prepareLaunch(Activity launcher) {
        AppLog.logWithFlag("LaunchHelper.prepareLaunch from " + launcher.getClass().getSimpleName(), true);
        CrashHandler.deleteCrashReport();
        AutoLogoutManager.resetLogoutState();
    }
}
