/*
 * Drives the new-password flow on top of a PasswordModel: the constructor requests a challenge for
 * the session ID, onChallengeResult stores it and asks for a PIN, onPinResult sends the PIN with
 * the challenge, onSubmitResult forwards the passcode holder, and onPasswordResult shows the
 * password in IbKeyNewPasswordFragment. Each request is started only if showProgress succeeds, and
 * results hide the progress again, so a second tap while progress is showing is dropped. The
 * challenge survives recreation through the saved Bundle, and a no-connectivity challenge failure
 * gets a retry alert tagged 10.
 */
package atws.activity.ibkey.newpassword;

import AlvoVik.ResultCode;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.activity.ibkey.challenge.IbKeyChallengeActivitySingleInstance;
import atws.app.R;
import atws.shared.auth.token.TokenAuthController;
import atws.shared.localization.AppResources;

import com.ib.fingerprint.FingerprintCallback;
import com.ib.ibkey.model.IbKeyModel;
import com.ib.ibkey.model.PasswordModel;
import com.ib.ibkey.model.challenge.GeneratePasscodeAction;
import com.ib.settings.ParcelableSecureString;

class IbKeyNewPasswordController extends IbKeyFragmentController implements PasswordModel.PasswordModelListener {
    private IbKeyNewPasswordFragment passwordFragment;
    private static final String tag = PasswordModel.TAG;

    /**
     * Set by onChallengeResult and needed by onPinResult; saved and restored so a recreated
     * controller can still submit the PIN.
     */
    private String challenge;
    private String sessionId;

    @Override
    protected IbKeyModel createModel() {
        return createPasswordModel();
    }

    @Override
    protected String getControllerName() {
        return tag;
    }

    protected PasswordModel createPasswordModel() {
        return getResourceHelper().getPasswordModel(getTransactionId());
    }

    @Override
    protected void registerListener() {
        ((PasswordModel)getModel()).setListener(this);
    }

    @Override
    protected void unregisterListener() {
        ((PasswordModel)getModel()).setListener((PasswordModel.PasswordModelListener)null);
    }

    IbKeyNewPasswordController(Bundle savedInstanceState, IbKeyActivity ibKeyActivity, int transactionId, String sessionId) {
        super(savedInstanceState, ibKeyActivity, transactionId);
        this.sessionId = sessionId;
        // On first creation the challenge is requested at once; on recreation no request is sent
        // and the fragment and challenge are recovered from the fragment manager and the saved
        // Bundle instead.
        if (savedInstanceState == null) {
            showProgress();
            ((PasswordModel)getModel()).requestChallenge(this.sessionId);
        } else {
            passwordFragment = (IbKeyNewPasswordFragment)getFragmentManager().findFragmentByTag("newPassword");
            challenge = savedInstanceState.getString("IbKeyNewPasswordController.challenge");
        }
    }

    @Override
    protected TokenAuthController createFingerprintHelper(FragmentManager fragmentManager, FingerprintCallback callback) {
        return new IbKeyChallengeActivitySingleInstance.SingleInstanceAuthController(fragmentManager, callback);
    }

    @Override
    protected void onSaveState(Bundle savedState) {
        super.onSaveState(savedState);
        // Stays null until the first challenge arrives, so nothing is written before then.
        if (challenge != null) {
            savedState.putString("IbKeyNewPasswordController.challenge", challenge);
        }
    }


    private void showPasswordFragment(ParcelableSecureString password) {
        passwordFragment = IbKeyNewPasswordFragment.createFragment(password);
        replaceFragment(passwordFragment, "newPassword");
    }

    @Override
    protected void onPinResult(int tag, int positive, String pin) {
        // showProgress returning false means progress is already showing, so a repeated PIN submit
        // is ignored.
        if (showProgress()) {
            ((PasswordModel)getModel()).requestPassword(pin, challenge);
        } else {
            log.info("IbKeyNewPasswordController.onPinResult() ignored - progressFragment exist. fast clicks?");
        }
    }

    /**
     * Buttons on IbKeyAlertFragment are clicked.
     */
    @Override
    public void onPositiveButtonClick(int tag) {
        // 10 is the tag of the alert shown when the challenge request failed
        if (tag == 10) {
            // Try again re-requests the challenge with the same session ID; Cancel on the same
            // alert closes the activity.
            if (showProgress()) {
                ((PasswordModel)getModel()).requestChallenge(sessionId);
            } else {
                log.info("IbKeyNewPasswordController.onPositiveButtonClicked() ignored - progressFragment exist. fast clicks?");
            }
        } else {
            super.onPositiveButtonClick(tag);
        }
    }

    @Override
    public void onNegativeButtonClick(int tag) {
        if (tag == 10) {
            getActivity().finish();
        } else {
            super.onNegativeButtonClick(tag);
        }
    }

    @Override
    public void onChallengeResult(PasswordModel.ChallengeResult result) {
        // Null results are ignored without touching progress.
        if (result == null) {
            return;
        }
        hideProgress();
        if (result.hasError()) {
            if (ResultCode.NO_NETWORK_CONNECTIVITY == result.getError().getResultCode()) {
                // Only missing connectivity offers Try again and Cancel; every other error shows a
                // plain error alert and ends this step.
                showAlert(10, AppResources.getString(R.string.ERROR), result.getError().getDescription(), IbKeyAlertFragment.warningImage(), R.string.TRY_AGAIN, R.string.CANCEL);
            } else {
                showErrorAlert(result.getError());
            }
            return;
        }
        challenge = result.getChallenge();
        // The PIN entered here comes back through onPinResult, which pairs it with this challenge.
        requestPin(3, true, 0, R.string.IBKEY_NEW_PASSWORD_PIN_TITLE, R.string.SUBMIT);
    }

    @Override
    public void onSubmitResult(GeneratePasscodeAction.PasscodeResult result) {
        if (result == null) {
            return;
        }
        // On success progress stays visible, since a second password request follows and
        // onPasswordResult hides it.
        if (result.hasError()) {
            hideProgress();
            showErrorAlert(result.getError());
        } else {
            ((PasswordModel)getModel()).requestPassword(result.getPasscodeHolder());
        }
    }

    @Override
    public void onPasswordResult(PasswordModel.PasswordResult result) {
        if (result == null) {
            return;
        }
        hideProgress();
        if (result.hasError()) {
            showErrorAlert(result.getError());
            return;
        }
        // The password stays in its secure wrapper until the fragment decrypts it for display.
        showPasswordFragment(result.getPassword());
    }

    /**
     * Back on the PIN screen, which is the first screen of this flow, closes the activity.
     */
    @Override
    protected boolean onPinCancelled(int requestId) {
        getActivity().finish();
        return true;
    }
}
