/*
 * Alert dialog showing the HTML message from the bundle's JS_MESSAGE entry, with a single OK
 * button. Confirming and cancelling both ask the owner activity to remove managed dialog 84. Show
 * and dismiss are skipped once the owning activity has finished.
 */
package atws.activity.contractdetails;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import atws.app.R;
import atws.shared.app.SafeDialog;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

public final class ContractDetailsDialog extends AlertDialog {
    public ContractDetailsDialog(Activity owner, Bundle dialogBundle) {
        super(owner);

        CharSequence message = UiUtils.fromHtmlText(dialogBundle.getString("JS_MESSAGE"));

        setMessage(message);
        // OK and cancel take the same path, so the dialog is removed the same way however it is
        // closed.
        setButton(BUTTON_POSITIVE, AppResources.getString(R.string.OK), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getOwnerActivity().removeDialog(84);
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getOwnerActivity().removeDialog(84);
            }
        });
    }

    @Override
    public void dismiss() {
        // This is the same finished-activity check that show uses, so a late dismiss on a closed
        // screen does nothing.
        if (SafeDialog.isActivityFinished(getContext())) {
            return;
        }
        super.dismiss();
    }

    @Override
    public void show() {
        if (SafeDialog.isActivityFinished(getContext())) {
            return;
        }
        super.show();
    }
}
