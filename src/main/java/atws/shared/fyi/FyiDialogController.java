/*
 * Contract for the FYI dialog: showing it in three ways, querying, dismissing, refreshing and
 * opening help. FyiBadge posts show on the current activity after each badge change.
 */
package atws.shared.fyi;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

public interface FyiDialogController {
    void show(Activity activity);

    void showWithCount(Activity activity, int count);

    void showWithFlag(Activity activity, boolean stopBackGroundEmitter);

    boolean isShowing();

    DialogFragment getDialog();

    void dismiss(Activity activity);

    void dismissWithFlag(Activity activity, boolean startBackgroundEmitter);

    void refresh(Activity activity);

    /**
     * Opens the help tool.
     */
    void openHelpTool(Activity activity, int pageId);
}
