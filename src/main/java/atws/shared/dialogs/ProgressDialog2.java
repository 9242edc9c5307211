/*
 * Alert dialog showing a message and a progress bar from its own layout. Its negative button calls
 * cancel, so onCancelListener runs both for that button and for any back-press or outside-touch
 * cancel the flags permit.
 */
package atws.shared.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

import atws.shared.app.SafeAlertDialog;
import atws.shared.localization.AppResources.LayoutIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.localization.AppResources;

public class ProgressDialog2 extends SafeAlertDialog {
    private final View contentView;

    protected int getLayoutId() {
        return LayoutIds.progress_dialog;
    }

    public ProgressDialog2(Context ctx, String msg, boolean isCancelable, boolean disableTouchCancel, int cancelMsgRes,
                           final DialogInterface.OnCancelListener onCancelListener) {
        super(ctx);
        contentView = inflateContent();
        setView(contentView);
        setMessage(msg);
        setCancelable(isCancelable);
        // disableTouchCancel is inverted here: true keeps outside taps from cancelling.
        setCanceledOnTouchOutside(!disableTouchCancel);
        setOnCancelListener(onCancelListener);
        setButton(DialogInterface.BUTTON_NEGATIVE, AppResources.getString(cancelMsgRes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    private ProgressBar progressBar;

    private View inflateContent() {
        final View contentView = getLayoutInflater().inflate(getLayoutId(), null);
        progressBar = (ProgressBar) contentView.findViewById(ViewIds.progressBar);
        return contentView;
    }

    /**
     * progressBar is assigned in inflateContent during construction, so it is set whenever the
     * layout holds the view.
     */
    public void setProgress(int value) {
        progressBar.setProgress(value);
    }

    public void updateProgress(int value) {
        setProgress(value);
    }
}
