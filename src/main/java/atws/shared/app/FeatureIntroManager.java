/*
 * Shows at most one feature-introduction dialog per reset. The top pending intro is fetched from
 * persistent storage, kept, and its dialog code is requested from the activity. createDialog later
 * builds that dialog for the matching code, marks it shown and flushes storage.
 */
package atws.shared.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import atws.shared.persistent.AppPersistentStorage;
import atws.shared.persistent.FeatureIntro;

public class FeatureIntroManager {

    public static FeatureIntroManager instance = new FeatureIntroManager();

    private FeatureIntro pendingDialog;
    private boolean shown;

    private FeatureIntroManager() {
    }

    public void reset() {
        shown = false;
    }

    public void showIntroIfNeeded(Activity activity, Intent intent) {
        // Skipped only when the intent carries the skip extra set to true; a null intent, or one
        // without extras, still shows the intro.
        if (intent == null || intent.getExtras() == null
                || !intent.getExtras().getBoolean("atws.skip_check.feature.intro", false)) {
            showIntro(activity);
        }
    }

    public void showIntro(Activity activity) {
        if (shown) {
            return;
        }
        // Set before the lookup, so even when no intro is available, later calls do nothing until
        // reset.
        shown = true;
        FeatureIntro dialog = atws.shared.persistent.FeatureIntroManager.getInstance().getTopFeatureIntro2();
        if (dialog != null) {
            pendingDialog = dialog;
            int code = pendingDialog.getDialogCode();
            // A dialog code of zero requests no dialog.
            if (code != 0) {
                activity.showDialog(code);
            }
        }
    }

    public Dialog createDialog(int dialogCode, Activity activity) {
        Dialog dialog = null;
        // Any other dialog code, or no pending intro, returns null.
        if (pendingDialog != null && pendingDialog.getDialogCode() == dialogCode) {
            dialog = pendingDialog.createDialog(activity);
            if (dialog != null) {
                // The shown state and time are written to storage at once through flushAll.
                pendingDialog.setState(FeatureIntro.FeatureIntroState.STATE_SHOWN);
                pendingDialog.setShownTime(System.currentTimeMillis());
                AppPersistentStorage.getInstance().flushAll();
            }
        }
        return dialog;
    }
}
