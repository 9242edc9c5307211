/*
 * Dismiss-only variant of SuppressibleDialog2 with its own layout. Its single OK button persists a
 * ticked check box and removes the dialog, and the dialog can also be closed with back or by
 * touching outside it.
 */
package atws.shared.dialogs;

import android.app.Activity;

import atws.shared.localization.AppResources;

public class InfoDialog extends SuppressibleDialog2 {
    @Override
    protected int getLayoutId() {
        // Called from the superclass constructor, so it must not depend on fields of this class.
        return AppResources.LayoutIds.suppressible_info_dialog;
    }

    public InfoDialog(Activity activity, int dialogId, boolean hasCheckBox, boolean checked) {
        super(activity, dialogId, hasCheckBox, checked);
        setPositiveButton(AppResources.getString(AppResources.StringIds.OK), null);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }
}
