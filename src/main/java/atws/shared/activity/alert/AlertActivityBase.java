/*
 * Drives an alert edit screen for a ConditionView host. onCreate must run first: it reads the
 * alert id, the existing alert names and optional alert data from the host intent, wires the
 * activate and delete buttons, and hands the form from getPresenter either the alert to load or
 * the subscription. The subscription is the shared channel for the current alert, saving,
 * activation, deletion and messages, while the form holds the edited state. Saving validates
 * conditions, name, email and name uniqueness before anything is sent. The back key and the exit
 * dialog both decide through hasChanges.
 */
package atws.shared.activity.alert;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import app.core.AppLog;
import app.core.ObjectList;

import alerts2.AlertInfo;
import alerts2.AlertStatusChecker;

import atws.shared.R;
import atws.shared.activity.login.LoginActLogic;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.util.RequestCodes;
import atws.shared.util.UiUtils;

import java.util.ArrayList;

public abstract class AlertActivityBase  {

    /**
     * Supplies the intent, views, subscription, activity and finishing for everything here.
     */
    protected final ConditionView host;
    /**
     * Names of alerts that already exist. They are used only to reject a duplicate name when
     * creating a new alert, and the list is empty when the intent carries none.
     */
    private ArrayList<String> alertNames;
    /**
     * Null means a new alert is being created. Every test in this class checks for null, never for
     * zero.
     */
    private Long alertId;
    private Button activateButton;
    private Button deleteButton;
    private AlertFormBase alertEditor;
    private SubscriptionCallbacks subscription;

    public Long getAlertId(){
        return alertId;
    }

    public AlertActivityBase(ConditionView host) {
        this.host = host;
    }

    protected abstract AlertFormBase getPresenter();

    protected int getInvalidEmailMessageId() {
        return R.string.ALERT_NOT_VALID_EMAIL_MSG;
    }

    protected int getMissingEmailMessageId() {
        return R.string.ALERT_MISSING_EMAIL_MSG;
    }

    public void onCreate(Bundle savedInstanceState) {
        final Intent intent = getHostIntent();

        alertNames = intent.getStringArrayListExtra("atws.activity.alerts.AlertNames");
        if (alertNames == null) {
            alertNames = new ArrayList<>();
        }
        // getLongExtra returns 0 when the extra is missing, so saved state is read only then. For
        // example, intent 0 and saved 42 gives 42.
        alertId = intent.getLongExtra("atws.act.order.orderId", 0);
        if (savedInstanceState != null && alertId == 0) {
            alertId = savedInstanceState.getLong("ALERT_ID");
        }
        // Zero from either source marks "no alert" and becomes null, which also hides the activate
        // and delete buttons in updateVisibility.
        if (alertId == 0) {
            alertId = null;
        }
        activateButton = (Button) findViewById2(R.id.button_activate_deactivate);
        deleteButton = (Button) findViewById2(R.id.button_delete);
        activateButton.setOnClickListener(buttonClickListener);
        deleteButton.setOnClickListener(buttonClickListener);
        alertEditor = getPresenter();
        // An existing alert is loaded by the form. A new alert is prefilled with the email from
        // settings (with an empty message) only on first creation, not when the screen is
        // restored.
        if (alertId != null) {
            alertEditor.loadAlert();
        } else if (savedInstanceState == null) {
            String email = ApplicationSettings.instance.getEmail();
            if (AppLog.isNotEmpty(email)) {
                alertEditor.setEmailAndMessage("", email, false);
            }
        }
        subscription = host.getTheSubscription();
        ConditionGroup alertData = intent.getParcelableExtra("atws.activity.alerts.AlertData");
        // Alert data from the intent is applied only on first creation. On recreation, or without
        // data, the form is bound to the subscription instead.
        if ((savedInstanceState == null && alertData != null)) {
            alertEditor.setAlertData(alertData);
        } else {
            alertEditor.setSubscription(subscription);
        }
        // The form starts read-only and the button reads Deactivate. refreshFromSubscription, run
        // from onResume, corrects both from the actual alert.
        alertEditor.setEditable(false);
        updateButtons(true);
    }

    private Intent getHostIntent() {
        return host.getIntent();
    }

    public View findViewById2(int id) {
        return host.findViewById(id);
    }

    public void onResume() {
        refreshFromSubscription();
    }

    public void onStop() {
        flushEditor();
    }

    /**
     * The alert being edited when it is an existing one: as the subscription holds it, or as the
     * form shows it while the subscription is not there yet; null for a new alert.
     */
    public AlertInfo getExistingAlert() {
        if (alertId == null) {
            return null;
        }
        AlertInfo alert = (subscription != null) ? subscription.getAlert() : null;
        if (alert == null && alertEditor != null) {
            alert = alertEditor.getAlertInfo();
        }
        return alert;
    }

    /**
     * The alert was submitted: the screen closes.
     */
    public void onAlertSubmitted() {
        onSubmitted();
        finishActivity();
    }

    public void refreshFromSubscription() {
        // The form becomes editable for a new alert, or once the subscription holds the existing
        // one. An existing alert that has not arrived yet therefore stays read-only.
        onAlertLoaded(subscription.getAlert());
        alertEditor.setEditable(alertId == null || subscription.getAlert() != null);

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results, or results without data, are ignored. Otherwise the extras bundle is
        // used as returned.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            if (requestCode == RequestCodes.ADD_CONDITION) {
                ConditionParcel cp = extras.getParcelable("atws.activity.alerts.Condition");
                String binded = extras.getString("atws.activity.alerts.ConditionBind");
                alertEditor.addCondition(cp, binded);
            } else if (requestCode == RequestCodes.EDIT_CONDITION) {
                ConditionParcel cp = extras.getParcelable("atws.activity.alerts.Condition");
                // The index defaults to -1 when the extra is missing and is passed on unchanged.
                int index = extras.getInt("atws.activity.alerts.ConditionIndex", -1);
                String binded = extras.getString("atws.activity.alerts.ConditionBind");
                // On edit, the bind string is set on the condition itself before the update. On
                // add, it is passed to the form separately.
                if (cp != null) {
                    cp.getCondition().setLogicBind(binded);
                }
                alertEditor.updateCondition(index, cp);
            }
        }
    }

    public void flushEditor() {
        if (alertEditor != null) {
            alertEditor.flush();
        }
    }

    /**
     * The label names the action a click performs: an enabled alert shows Deactivate, a disabled
     * one Activate.
     */
    protected void updateButtons(boolean isEnabled) {
        updateVisibility();
        activateButton.setText(AppResources.getString(isEnabled ? R.string.DEACTIVATE : R.string.ACTIVATE));
    }

    public void updateVisibility() {
        int visibility = (alertId != null) ? View.VISIBLE : View.GONE;
        activateButton.setVisibility(visibility);
        deleteButton.setVisibility(visibility);
    }

    public void onSaveInstanceState(Bundle outState) {
        // The form is flushed and attached to the subscription before the state is saved, so edits
        // can outlive recreation. The id is stored only for existing alerts and read back by
        // onCreate.
        alertEditor.flush();
        subscription.attachAlertEditor(alertEditor);
        if (alertId != null) {
            outState.putLong("ALERT_ID", alertId);
        }
    }

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == activateButton) {
                toggleActive();
            } else if (v == deleteButton) {
                deleteAlert();
            }
        }
    };

    public void saveAlert(boolean finishAfterSave, Boolean activateAfterSave) {
        saveAlertWithCallback(finishAfterSave, activateAfterSave, null);
    }

    protected void saveAlertWithCallback(boolean finishAfterSave, Boolean activateAfterSave, Runnable onSaveSuccessCallback) {
        // The current id goes onto the form's alert, so a null id makes the subscription create a
        // new alert, which is the first argument of saveAlert.
        AlertInfo alertInfo = alertEditor.getAlertInfo();
        alertInfo.setId(alertId);
        String message = validateAlert(alertInfo);
        // On a validation failure the message is shown and nothing is saved or stored in settings.
        if (AppLog.isNotEmpty(message)) {
            showError(message);
        } else {
            // no email in settings yet: remember the one used for this alert
            String currentEmail = ApplicationSettings.instance.getEmail();
            if (AppLog.isEmpty(currentEmail)) {
                String newEmail = alertInfo.getEmail();
                if (AppLog.isNotEmpty(newEmail)) {
                    ApplicationSettings.instance.setEmail(newEmail);
                    AppLog.logWithFlag("Settings email updated", true);
                }
            }
            subscription.saveAlert(alertId == null, alertInfo, finishAfterSave, activateAfterSave, onSaveSuccessCallback);
        }
    }

    protected void showError(String message) {
        subscription.showError(message);
    }

    protected void finishActivity() {
        host.finish();
    }

    public boolean hasChanges() {
        // Only the form's own modified flag counts as a change.
        boolean conditionsChanged = alertEditor.isModified();
        return conditionsChanged;
    }

    /**
     * The checks run in order and the first failure wins: conditions present, name present, email
     * present and valid, then, for new alerts only, a name not already in alertNames. Null means
     * valid. For example, a new alert named "Gold" with a valid email fails if "Gold" is in the
     * list.
     */
    private String validateAlert(AlertInfo alertInfo) {
        String email = alertInfo.getEmail();
        String message;
        ObjectList conditions = alertInfo.getConditions();
        if (conditions == null || conditions.isEmpty()) {
            message = AppResources.getString(R.string.ALERT_HAS_NO_CONDITIONS);
        } else if (AppLog.isEmpty(alertInfo.getName())) {
            message = AppResources.getString(R.string.ALERT_HAS_NO_NAME);
        } else {
            message = validateEmail(email);
            if (message == null && alertId == null && alertNames.contains(alertInfo.getName())) {
                message = AppResources.getString(R.string.ALERT_NAME_ALREADY_EXISTS);
            }
        }
        return message;
    }

    /**
     * Returns null for a valid address. The message ids come from overridable methods so
     * subclasses can change the wording.
     */
    private String validateEmail(String email) {
        String msg = null;
        if (AppLog.isEmpty(email)) {
            msg = AppResources.getString(getMissingEmailMessageId());
        } else if (!LoginActLogic.isValidEmail(email)) {
            msg = AppResources.getString(getInvalidEmailMessageId());
        }
        return msg;
    }

    /**
     * updateButtons first shows both buttons for an existing alert; updateButtonsFor then hides
     * those that do not apply to a triggered or final alert.
     */
    public void onAlertLoaded(AlertInfo alert) {
        alertEditor.setAlertInfo(alert);
        updateButtons(alert != null && alert.isEnabled());
        alertEditor.updateViews();
        if (alert != null) {
            updateButtonsFor(alert);
        }
    }


    /**
     * Forces condition to be reread from the alert and model to be reapplied.
     */
    public void reloadAlert() {
        alertEditor.reset();
        onAlertLoaded(subscription.getAlert());
    }

    public void showMessage(String message) {
        subscription.showMessageDialog(message);
    }


    private void updateButtonsFor(AlertInfo alert) {
        // For a triggered alert, the form also receives the subscription's alert as its original,
        // and activation can no longer be toggled.
        if (isTriggered(alert)) {
            alertEditor.setOriginalAlert(subscription.getAlert());
            activateButton.setVisibility(View.GONE);
        }
        if (isDeleteHidden(alert)) {
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the alert is triggered (by flag or by the "Triggered" status) and not completed,
     * or when its status is final. A completed "Triggered" alert whose status is not final gives
     * false.
     */
    public static boolean isTriggered(AlertInfo alert) {
        return alert != null &&
                (((alert.isTriggered() || AppLog.areEqual(alert.getStatus(), "Triggered")) && !alert.isCompleted())
                || AlertStatusChecker.isFinal(alert.getStatus()));
    }

    private static boolean isDeleteHidden(AlertInfo alert) {
        return alert != null && AlertStatusChecker.isFinal(alert.getStatus());
    }

    public void deleteAlert() {
        if (alertId != null) {
            // Has no effect for a new alert. The flag true is passed through as is.
            subscription.getController().deleteAlert(alertId, true);
        }
    }

    public void toggleActive() {
        if (alertId != null) {
            AlertInfo alert = subscription.getAlert();
            if (alert != null) {
                // Unsaved edits are saved together with the inverted activation state, and the
                // screen stays open. Without edits, only the activation flag is flipped.
                if (alertEditor.isModified()) {
                    // active alert state has changed and alert not saved - save alert with inverted activation state
                    saveAlert(false, !alert.isEnabled());
                } else {
                    // alert is not modified, only change activation state
                    subscription.setAlertActive(alertId, !alert.isEnabled(), false);
                }
            } else {
                subscription.showError("Unable to activate/deactivate alert, data missing");
            }
        }
    }


    public Dialog onCreateDialog2(int id) {
        Dialog rtrn = null;
        // 4 is the exit dialog id also passed to host.showDialog in requestClose.
        if (id == 4) {
            rtrn = createExitDialog();
        }
        return rtrn;
    }

    private Dialog createExitDialog() {
        // The save, finish and submitted runnables are passed in the same order as the Save,
        // Discard and Cancel labels.
        return UiUtils.createDialogFull(getDialogActivity(), AppResources.getString(R.string.ALERT_EDIT_EXIT_MESSAGE),
                R.string.SAVE, R.string.DISCARD, R.string.CANCEL, saveRunnable, cancelRunnable, submitRunnable);
    }

    public boolean onKeyDown2(int keyCode, KeyEvent event) {
        // The back key is always consumed here, so the host never handles it itself.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            requestClose();
            return true;
        }
        return false;
    }

    private Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            // Closes after saving. A new alert is activated on save, while an existing one passes
            // null so its activation is left to the subscription.
            saveAlert(true, alertId == null ? true : null);
        }
    };

    public void requestClose() {
        // The exit dialog appears only when the form is modified; otherwise the screen finishes at
        // once.
        if (hasChanges()) {
            host.showDialog(4);
        } else {
            cancelRunnable.run();
        }
    }

    /**
     * No-op hook for subclasses. It runs before finishing after a submit, and from the exit
     * dialog.
     */
    protected void onSubmitted() {
    }

    private Runnable submitRunnable = new Runnable() {
        @Override
        public void run() {
            onSubmitted();
        }
    };

    private Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            finishActivity();
        }
    };

    public Activity getDialogActivity() {
        return host.getActivity();
    }
}
