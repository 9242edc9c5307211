/*
 * Keeps a lazily created singleton holding an enabled flag that disable clears. showPlayDialog
 * lets the user pick a scenario from a fixed list and passes its index to play, which writes an
 * alert-level log entry.
 */
package atws.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import app.core.AppLog;

import atws.shared.util.UiUtils;

public class UiPlayController {
    private static UiPlayController instance;
    private boolean enabled;

    private static final String[] scenarios = {"Portfolio", "Quotes"};

    public static boolean isEnabled() {
        return getInstance().enabled;
    }

    public static UiPlayController getInstance() {
        if (instance == null)
            instance = new UiPlayController();
        return instance;
    }

    public static void disable() {
        getInstance().enabled = false;
    }

    public void play(final int type, Activity activity) {
        AppLog.logAlert("UiPlay disabled during nav menu ");
    }

    public static void showPlayDialog(final Activity activity) {
        // With a single scenario, the picker is skipped and index 0 is played. With the two
        // listed, a list dialog appears, and the tapped row's index (0 for Portfolio, 1 for
        // Quotes) goes both to the toast and to play.
        if (scenarios.length == 1) {
            getInstance().play(0, activity);
        } else {
            UiUtils.createAlertBuilder(activity)
                    .setTitle("Select scenario to play")
                    .setItems(scenarios, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(activity, "UiPlay started. type=" + which, Toast.LENGTH_SHORT).show();
                            UiPlayController.getInstance().play(which, activity);
                        }
                    })
                    .create()
                    .show();
        }
    }
}
