/*
 * Suppressible intro dialog whose positive button text is recoloured once the dialog is on screen.
 */
package atws.shared.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import atws.shared.localization.AppResources.ColorIds;
import atws.shared.localization.AppResources.LayoutIds;

public class FeatureIntroDialog extends SuppressibleDialog2 {
    @Override
    protected int getLayoutId() {
        return LayoutIds.feature_intro_dlg;
    }

    public FeatureIntroDialog(Activity activity, int dialogId, boolean suppressVisible, boolean dontShow, String text) {
        super(activity, dialogId, suppressVisible, dontShow, text);
    }

    /**
     * getButton only returns the button after the alert is shown, so styling happens at once if
     * the dialog is showing, or otherwise from a show listener.
     */
    public void showAndStyle() {
        if (isShowing()) {
            styleButton();
        } else {
            setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    styleButton();
                }
            });
        }
    }

    private void styleButton() {
        getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getContext().getResources().getColor(ColorIds.new_blue));

    }

}
