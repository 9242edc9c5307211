/*
 * Concrete AbstractSuppressibleDialog that treats a dialog as suppressed only when its id is
 * present in the permanent tagged data.
 */
package atws.shared.dialogs;

import android.app.Activity;

/**
 * Simple dialog with suppression functionality.
 */
public class SimpleSuppressibleDialog extends AbstractSuppressibleDialog {
    @Override
    public boolean isSuppressed() {
        return isPermanentlySuppressed(dialogId);
    }

    @Override
    public void onConfirm() {
        isPermanentlySuppressed(dialogId);
    }

    /**
     * Protected, so instances are created only by subclasses or classes in this package.
     */
    protected SimpleSuppressibleDialog(Activity activity, int dialogId, int layoutResId) {
        super(activity, dialogId, layoutResId);
    }
}
