/*
 * Walks the user through three PIN screens in order: current PIN, new PIN and confirmation. Each
 * entered PIN arrives in onPinResult under its request id, which validates it and asks for the
 * next one. After a matching confirmation, the model's changePin call runs under a progress
 * dialog. The model answers through onActionResult, which clears the typed PINs and shows an error
 * or a success alert. Either alert's positive button finishes the activity.
 */
package atws.activity.ibkey.changepin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.app.R;
import atws.ibkey.IbKeyValidationResult;
import atws.shared.localization.AppResources;

import com.ib.ibkey.Labeled;
import com.ib.ibkey.model.ActionResultListener;
import com.ib.ibkey.model.ChangePinModel;
import com.ib.ibkey.model.IbKeyModel;

/**
 * Changes the key's PIN: the current PIN, the new PIN and its confirmation, then the result.
 */
public class IbKeyChangePinActivity extends IbKeyActivity<IbKeyChangePinActivity.ChangePinController> {

    public static void startIbKeyChangePinActivity(Context context) {
        context.startActivity(new Intent(context, IbKeyChangePinActivity.class));
    }

    @Override
    protected ChangePinController createController(Bundle savedInstanceState, IbKeyActivity activity, int containerId) {
        return new ChangePinController(savedInstanceState, activity, containerId);
    }

    static class ChangePinController extends IbKeyFragmentController<ChangePinModel> implements ActionResultListener {
        private static final int CURRENT_PIN = 1;
        private static final int NEW_PIN = 2;
        private static final int CONFIRM_PIN = 3;
        private static final int ALERT_PIN_CHANGED = 22;

        /** The PINs typed so far; the flow starts again after a recreation. */
        private String currentPin;
        private String newPin;

        ChangePinController(Bundle savedInstanceState, IbKeyActivity activity, int containerId) {
            super(savedInstanceState, activity, containerId);
            // Only a fresh start asks for the current PIN, on a screen not added to the back
            // stack; after a recreation the restored fragments stay.
            if (savedInstanceState == null) {
                requestPin(CURRENT_PIN, false, R.string.IBKEY_CHANGE_PIN, R.string.IBKEY_CURRENT_PIN, R.string.CONTINUE);
            }
        }

        @Override
        protected String getControllerName() {
            return ChangePinModel.TAG;
        }

        @Override
        protected ChangePinModel createModel() {
            return getResourceHelper().getChangePinModel(getTransactionId());
        }

        @Override
        protected void registerListener() {
            getModel().setActionResultListener(this);
        }

        @Override
        protected void unregisterListener() {
            getModel().setActionResultListener(null);
        }

        @Override
        protected void onPinResult(int requestId, int backStackId, String pin) {
            // The typed PINs are not saved, so a new or confirm PIN arriving after a recreation
            // finds currentPin null and the flow restarts at the current PIN.
            if (requestId != CURRENT_PIN && currentPin == null) {
                requestPin(CURRENT_PIN, false, R.string.IBKEY_CHANGE_PIN, R.string.IBKEY_CURRENT_PIN, R.string.CONTINUE);
                return;
            }
            switch (requestId) {
                case CURRENT_PIN:
                    currentPin = pin;
                    requestPin(NEW_PIN, true, R.string.IBKEY_CHANGE_PIN, R.string.IBKEY_NEW_PIN, R.string.CONTINUE);
                    break;
                case NEW_PIN:
                    Labeled validity = getModel().getValidator().setType(pin);
                    // A PIN the validator accepts is still refused when it equals the current one,
                    // e.g. current 1234 and new 1234 give ERROR_PIN_SHOULD_NOT_MATCH.
                    if (validity == IbKeyValidationResult.VALID && pin.equals(currentPin)) {
                        validity = IbKeyValidationResult.ERROR_PIN_SHOULD_NOT_MATCH;
                    }
                    if (validity != IbKeyValidationResult.VALID) {
                        // This error alert's positive button hits ALERT_ERROR in
                        // onPositiveButtonClick, so an invalid new PIN ends the activity rather
                        // than asking again.
                        showErrorAlert(validity.toText(), IbKeyAlertFragment.ALERT_ERROR, true);
                    } else {
                        newPin = pin;
                        requestPin(CONFIRM_PIN, true, R.string.IBKEY_CHANGE_PIN, R.string.IBKEY_CONFIRM_NEW_PIN, R.string.SUBMIT);
                    }
                    break;
                case CONFIRM_PIN:
                    if (!pin.equals(newPin)) {
                        showErrorAlert(IbKeyValidationResult.ERROR_MATCH.toText(), IbKeyAlertFragment.ALERT_ERROR, true);
                    } else if (currentPin != null && showProgress()) {
                        getModel().changePin(currentPin, newPin);
                    }
                    break;
                default:
                    log.error("Unexpected PIN request id = " + requestId + " arrived.");
            }
        }

        @Override
        public void onActionResult(IbKeyModel.ActionResult result) {
            // A null result is ignored and leaves the progress dialog showing.
            if (result == null) {
                return;
            }
            hideProgress();
            // Both PINs are dropped whatever the outcome, so a failed change must start over from
            // the current PIN.
            currentPin = null;
            newPin = null;
            if (result.hasError()) {
                showErrorAlert(result.getError(), IbKeyAlertFragment.ALERT_ERROR, false);
            } else {
                showAlert(ALERT_PIN_CHANGED, AppResources.getString(R.string.IBKEY_PIN_CHANGED), null,
                        IbKeyAlertFragment.successImage(), R.string.DONE, 0);
            }
        }

        @Override
        public void onPositiveButtonClick(int alertId) {
            // Any other alert id falls back to the base behaviour of a back press on the activity.
            if (alertId == ALERT_PIN_CHANGED || alertId == IbKeyAlertFragment.ALERT_ERROR) {
                getActivity().finish();
            } else {
                super.onPositiveButtonClick(alertId);
            }
        }

        @Override
        protected boolean onPinCancelled(int requestId) {
            // Back on the first PIN screen closes the activity; for the later screens false leaves
            // the back press to the activity.
            if (requestId == CURRENT_PIN) {
                getActivity().finish();
                return true;
            }
            return false;
        }
    }
}
