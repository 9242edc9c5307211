/*
 * On a fresh start the controller shows an alert with the code taken from the intent's params
 * bundle. Confirming it opens a PIN screen. The entered PIN goes to the model's verify call,
 * together with the params' user id, code and timestamp, while a progress dialog shows. The model
 * answers through onActionResult, which swaps the progress for an error or success alert. Every
 * button other than confirming the code finishes the activity and removes it from the recents
 * list.
 */
package atws.activity.ibkey.custverify;

import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.app.R;
import atws.shared.localization.AppResources;

import com.ib.ibkey.model.ActionResultListener;
import com.ib.ibkey.model.CustomerVerificationModel;
import com.ib.ibkey.model.IbKeyModel;

/**
 * Opened from the customer verification notification: shows the code that customer service read
 * out and, when the user confirms it under the PIN, reports it to the server.
 */
public class IbKeyCustomerVerificationActivity extends IbKeyActivity<IbKeyCustomerVerificationActivity.VerificationController> {

    /**
     * The intent extra bundle under this key becomes the controller's arguments and must hold
     * custVerifyCode, userId and timestampForHash.
     */
    private static final String PARAMS = "atws.customer_verification.params";

    @Override
    protected boolean runInSeparateTask() {
        return true;
    }

    @Override
    protected VerificationController createController(Bundle savedInstanceState, IbKeyActivity activity, int containerId) {
        return new VerificationController(savedInstanceState, activity, containerId, getIntent().getBundleExtra(PARAMS));
    }

    static class VerificationController extends IbKeyFragmentController<CustomerVerificationModel> implements ActionResultListener {
        private static final int ALERT_CODE = 23;
        private static final int ALERT_VERIFIED = 24;
        private static final int VERIFY_PIN = 1;

        VerificationController(Bundle savedInstanceState, IbKeyActivity activity, int containerId, Bundle params) {
            super(savedInstanceState, activity, containerId, params);
            // Only a fresh start shows the code alert; after a recreation the restored fragments
            // stay.
            if (savedInstanceState == null) {
                showAlert(ALERT_CODE, AppResources.getString(R.string.VERIFICATION_RECEIVED),
                        AppResources.getFormattedString(R.string.TAP_MESSAGE_TO_VERIFY, getArguments().getString("custVerifyCode")),
                        IbKeyAlertFragment.pendingImage(), R.string.CONFIRM, R.string.CANCEL);
            }
        }

        @Override
        protected String getControllerName() {
            return CustomerVerificationModel.TAG;
        }

        @Override
        protected CustomerVerificationModel createModel() {
            return getResourceHelper().getCustomerVerificationModel(getTransactionId());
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
        public void onPositiveButtonClick(int alertId) {
            if (alertId == ALERT_CODE) {
                // onPinCancelled keeps its false default, so a back press on this PIN screen is
                // left to the activity.
                requestPin(VERIFY_PIN, true, R.string.VERIFICATION_RECEIVED, R.string.IBKEY_PIN, R.string.CONFIRM);
            } else {
                // Reached from the success alert or an error alert, whose positive buttons close
                // the verification.
                getActivity().finishAndRemoveFromRecentsList();
            }
        }

        @Override
        public void onNegativeButtonClick(int alertId) {
            getActivity().finishAndRemoveFromRecentsList();
        }

        @Override
        protected void onPinResult(int requestId, int backStackId, String pin) {
            // showProgress is false while a verify request is pending, so a second PIN entry sends
            // nothing.
            if (requestId == VERIFY_PIN && showProgress()) {
                final Bundle params = getArguments();
                getModel().verify(pin, params.getString("userId"), params.getString("custVerifyCode"),
                        params.getString("timestampForHash"));
            }
        }

        @Override
        public void onActionResult(IbKeyModel.ActionResult result) {
            // A null result is ignored and leaves the progress dialog showing.
            if (result == null) {
                return;
            }
            hideProgress();
            if (result.hasError()) {
                showErrorAlert(result.getError(), IbKeyAlertFragment.ALERT_ERROR, false);
            } else {
                showAlert(ALERT_VERIFIED, AppResources.getString(R.string.VERIFICATION_RECEIVED), null,
                        IbKeyAlertFragment.successImage(), R.string.DONE, 0);
            }
        }
    }
}
