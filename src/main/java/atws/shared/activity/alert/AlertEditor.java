/*
 * Edits an alert's message text and email and returns them as the host activity's result. init
 * fills both fields from intent extras, and the same extras serve as the baseline in hasChanges.
 * The back key with changes opens dialog 4, which offers save or discard, and the keyboard's done
 * action on the email field saves directly. Saving returns RESULT_OK with both texts under the
 * same extra keys; discarding returns RESULT_CANCELED; both finish the host activity.
 */
package atws.shared.activity.alert;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.core.AppLog;

import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

public class AlertEditor {

    private EditText messageField;
    private EditText emailField;

    public AlertEditor(ActivityHost host) {
        this.host = host;
    }

    private final ActivityHost host;

    /**
     * Must run before the other methods, which use the two fields set here. The intent is expected
     * to carry an extras bundle.
     */
    public void init() {
        messageField = (EditText) findViewById(R.id.edit_alert_message);
        emailField = (EditText) findViewById(R.id.edit_email);
        Bundle bundle = getHostIntent().getExtras();
        messageField.setText(bundle.getString("atws.activity.alerts.text"));
        emailField.setText(bundle.getString("atws.activity.alerts.email"));
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveAndExit();
                    return true;
                }
                return false;
            }
        });
        // Editable unless the intent says otherwise; both fields follow the same flag.
        boolean isEditable = bundle.getBoolean("atws.activity.alerts.isEditable", true);
        emailField.setEnabled(isEditable);
        messageField.setEnabled(isEditable);
    }

    public Dialog onCreateDialog(int idx){
        Dialog rtrn = null;
        if ( idx == 4 ){
            rtrn = createExitDialog();
        }
        return rtrn;
    }

    private Dialog createExitDialog() {
        return UiUtils.createDialogFull(getHostActivity(), AppResources.getString(R.string.SAVE_TEXT_MESSAGE_AND_EMAIL),
                R.string.SAVE, R.string.DISCARD, R.string.CANCEL, saveRunnable, cancelRunnable, null);
    }

    /**
     * The back key is always consumed. Without changes, the screen closes as a discard.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            if (hasChanges()) {
                host.showTheDialog(4);
            } else {
                cancelRunnable.run();
            }
            return true;
        }
        return false;
    }

    private Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            saveAndExit();
        }
    };

    private Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            discardAndExit();
        }
    };

    public boolean hasChanges() {
        Bundle bundle = getHostIntent().getExtras();
        // A difference in either field counts as a change, compared against the texts the screen
        // opened with.
        return ! AppLog.areEqual(bundle.getString("atws.activity.alerts.text"), messageField.getText().toString()) ||
                !AppLog.areEqual( bundle.getString("atws.activity.alerts.email"), emailField.getText().toString());
    }

    public void saveAndExit() {

        Intent intent = new Intent();
        // These are the same keys init reads, so the caller gets the edited values back in the
        // form it sent them.
        intent.putExtra("atws.activity.alerts.text", messageField.getText().toString());
        intent.putExtra("atws.activity.alerts.email", emailField.getText().toString());
        getHostActivity();
        host.setResult(Activity.RESULT_OK, intent);
        finishHost();
    }

    public void discardAndExit() {
        getHostActivity();
        host.setResult(Activity.RESULT_CANCELED);
        finishHost();
    }

    protected Intent getHostIntent() {
        return host.getIntent();
    }

    public View findViewById(int id) {
        return host.findViewById(id);
    }

    private Activity getHostActivity(){
        return host.getActivity();
    }

    protected void finishHost() {
        getHostActivity().finish();
    }
}
