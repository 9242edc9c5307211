/*
 * Static helpers that recognise a demo auto-login launch and pass it on. An intent qualifies when
 * its data string starts with a fixed prefix or when it carries the boolean extra
 * "atws.demo.auto.login" set to true. saveDemoAutoLoginTime stamps the current time as the last
 * auth time for such intents. addDemoAutoLoginExtra copies the flag onto a new intent, so the next
 * activity is also recognised.
 */
package atws.shared.activity.launcher;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import atws.shared.activity.login.LoginActLogic;

public class DemoAutoLoginHelper {

    /**
     * Records the demo auto-login request time when the intent asks for demo auto-login.
     */
    public static void saveDemoAutoLoginTime(Intent intent) {
        if (DemoAutoLoginHelper.isDemoAutoLoginIntent(intent)) {
            Log.w("aTws", "setting demoAutoLoginRequestTime...");
            LoginActLogic.setLastAuthTime(System.currentTimeMillis());
        }
    }

    public static boolean isDemoAutoLoginIntent(Intent intent) {
        // A null intent never counts as demo auto-login.
        if (intent == null) {
            return false;
        }
        return (intent.getDataString() != null && intent.getDataString().startsWith("demo.broker.example")) ||
                intent.getBooleanExtra("atws.demo.auto.login", false);
    }

    public static boolean isDemoAutoLoginActivity(Activity activity) {
        return isDemoAutoLoginIntent(activity.getIntent());
    }

    public static boolean isDuplicateRun(Activity activity) {
        // Any activity that is not the root of its task is reported as a duplicate run.
        boolean duplicate = !activity.isTaskRoot();
        Log.i("aTws", "isDuplicateRun = " + duplicate);
        return duplicate;
    }

    public static void addDemoAutoLoginExtra(Activity currentActivity, Intent intent) {
        if (isDemoAutoLoginActivity(currentActivity)) {
            intent.putExtra("atws.demo.auto.login", true);
        }
    }
}
