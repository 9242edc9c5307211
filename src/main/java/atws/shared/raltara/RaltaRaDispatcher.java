package atws.shared.raltara;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import atws.shared.persistent.ApplicationSettings;

/**
 * Push (RaltaRa) helpers of the screens: whether push is enabled, and the request that lets the
 * application run in the background so that push messages arrive.
 */
public class RaltaRaDispatcher {

    /**
     * True when push is enabled and the application's exemption from battery optimizations is as
     * given; before Android M every application counts as exempt.
     */
    public static boolean isPushEnabled(Context context, boolean ignoringBatteryOptimizations) {
        return ApplicationSettings.instance.isEnableRaltaRa() && isIgnoringBatteryOptimizations(context) == ignoringBatteryOptimizations;
    }

    private static boolean isIgnoringBatteryOptimizations(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Asks the user to exempt the application from battery optimizations; the answer comes to the
     * activity under requestCode.
     */
    public static void requestIgnoreBatteryOptimizations(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
