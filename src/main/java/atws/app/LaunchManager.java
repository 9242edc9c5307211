package atws.app;

import android.content.Intent;

/**
 * Keeps the one screen that waits for the login to finish; the login subscription starts it once
 * logged in, and drops it on logout.
 */
class LaunchManager {
    private static Intent s_pendingLaunch;

    static synchronized void setPendingLaunch(Intent intent) {
        s_pendingLaunch = intent;
    }

    static void launchPending() {
        final Intent intent;
        synchronized (LaunchManager.class) {
            intent = s_pendingLaunch;
            s_pendingLaunch = null;
        }
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            TwsApp.getInstance().startActivity(intent);
        }
    }
}
