/*
 * Progress dialog with its own layout that adds a status button. Outside demo builds, the button
 * asks the supplied listener to open a fixed status page, passing this dialog; in demo builds the
 * button is hidden.
 */
package atws.shared.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import atws.shared.localization.AppResources;

import app.control.Control;

public class MaintenanceHoursDialog extends ProgressDialog2 {

    @Override
    protected int getLayoutId() {
        return AppResources.LayoutIds.maintenance_hours_progress_dialog;
    }

    public MaintenanceHoursDialog(Context context, String title, boolean cancelable, boolean indeterminate, int headerId, final OpenUrlListener listener) {
        super(context, title, cancelable, indeterminate, headerId, listener);

        View statusButton = getDialogView().findViewById(AppResources.ViewIds.statusButton);
        if( !Control.isDemoBuild() ) {
            // With a null listener the button stays visible but has no click handler.
            if (listener != null) {
                statusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.openUrl(MaintenanceHoursDialog.this, "https://www.company.example/en/index.php?f=2225");
                    }
                });
            }
        } else {
            statusButton.setVisibility(View.GONE);
        }
    }


    /**
     * Because it extends OnCancelListener, one object can handle both cancellation and the URL
     * request.
     */
    public interface OpenUrlListener extends DialogInterface.OnCancelListener {
        void openUrl(DialogInterface dialog, String url);
    }
}
