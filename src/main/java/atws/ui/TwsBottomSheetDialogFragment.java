/*
 * Opens the bottom sheet fully expanded as soon as the dialog is shown, and skips the collapsed
 * state so a dismissing drag goes straight to hidden.
 */
package atws.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.widget.FrameLayout;

import atws.app.R;

public class TwsBottomSheetDialogFragment extends BottomSheetDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listener is attached after the base class creates the dialog, so the sheet view
        // exists by the time onShow runs.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Add callback to listen the moment when dialog gets showed
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Find bottomSheet layout from the dialog
                FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                // The lookup uses the design library's sheet container id, and the null check
                // leaves the default behaviour in place if that view is not found.
                if (bottomSheet != null) {
                    // Force the dialog to be expanded
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                    behavior.setSkipCollapsed(true);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        return dialog;
    }
}
