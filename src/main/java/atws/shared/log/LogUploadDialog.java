/*
 * Shows a cancellable dialog where the user enters a comment before a log upload driven by a
 * LogUploader2 callback. The detail text, screenshot checkbox and status line are set up from what
 * the callback reports. An ibKey version row appears only when IbKeyModel returns a version.
 * Upload passes the trimmed comment and checkbox state to the callback, registers an action that
 * shows an upload-failed dialog on failure, and starts the upload. Dismissing the dialog removes
 * managed dialog 9 from the activity.
 */
package atws.shared.log;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.core.AppLog;

import atws.shared.localization.AppResources;
import atws.shared.app.SafeAlertDialog;
import atws.shared.i18n.L10N;
import atws.shared.util.UiUtils;
import com.ib.ibkey.model.IbKeyModel;

/**
 * Dialog that gets user's comment before uploading log files to the server.
 */
public class LogUploadDialog extends SafeAlertDialog {

    private final Activity activity;
    private final LogUploader2 callback;

    private EditText commentField;
    private CheckBox attachScreenshotBox;
    private View m_uidContainer;
    private TextView m_uidText;

    public LogUploadDialog(Activity activity, LogUploader2 callback) {
        super(activity);
        this.activity = activity;
        // callback must be assigned before buildView, which asks it for the description and
        // screenshot.
        this.callback = callback;

        // buildView also fills the view fields used further down and by the Upload action.
        setView(buildView(getContext()));
        setCancelable(true);

        final Runnable submit = new Runnable() {
            public void run() {
                callback.setComment(commentField.getText().toString().trim(), attachScreenshotBox.isChecked());
                // uploadAction is set by an instance field initializer, so it already holds a
                // value when the constructor body runs.
                callback.setOnFailure(uploadAction);
                callback.startUpload(activity);
            }
        };

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Removing managed dialog 9 makes the activity build a new instance the next time
                // that id is shown, so the comment and checkbox start over.
                activity.removeDialog(9);
            }
        });

        setTitle(AppResources.StringIds.REPORT_PROBLEM);
        setButton(DialogInterface.BUTTON_POSITIVE,
                L10N.getString(AppResources.StringIds.UPLOAD),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        submit.run();
                    }
                }
        );
        setButton(DialogInterface.BUTTON_NEGATIVE,
                L10N.getString(AppResources.StringIds.CANCEL),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                }
        );

        String version = IbKeyModel.getVersion();
        if (AppLog.isEmpty(version)) {
            m_uidContainer.setVisibility(View.GONE);
        } else {
            m_uidContainer.setVisibility(View.VISIBLE);
            m_uidText.setText(version);
        }
    }

    private View buildView(Context context) {
        View view = LayoutInflater.from(context).inflate(AppResources.LayoutIds.log_upload_dialog, null);
        commentField = (EditText) view.findViewById(AppResources.ViewIds.comment);
        attachScreenshotBox = (CheckBox) view.findViewById(AppResources.ViewIds.attach_screenshot);
        m_uidContainer = view.findViewById(AppResources.ViewIds.uid_container);
        m_uidText = (TextView) view.findViewById(AppResources.ViewIds.uid_text_view);
        TextView details = (TextView) view.findViewById(AppResources.ViewIds.details);
        String description = callback.getDescription();
        // With no description, the details view keeps the visibility set in the layout.
        if (description != null) {
            details.setText(description);
            details.setVisibility(View.VISIBLE);
        }
        TextView status = (TextView) view.findViewById(AppResources.ViewIds.status);
        // With a screenshot option, the checkbox is visible but enabled only when a screenshot
        // exists; the status line shows only when there is none.
        if (callback.isWithScreenshot()) {
            attachScreenshotBox.setVisibility(View.VISIBLE);
            attachScreenshotBox.setEnabled(callback.getScreenshot() != null);
            status.setVisibility(callback.getScreenshot() != null ? View.GONE : View.VISIBLE);
        } else {
            attachScreenshotBox.setVisibility(View.GONE);
            status.setVisibility(View.GONE);
        }
        return view;
    }

    private final Runnable uploadAction = new Runnable() {
        public void run() {
            UiUtils.createLogUploadFailedDialog(getOwnerActivity()).show();
        }
    };
}
