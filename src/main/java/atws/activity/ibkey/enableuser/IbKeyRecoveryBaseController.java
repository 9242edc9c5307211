/*
 * Drives key recovery from the start screen to the final alert. On first creation the constructor
 * adds the start fragment; after recreation it rebinds the start and login fragments found by tag.
 * onRecover and onContinue both lead to the login screen, where login() validates the credentials,
 * keeps the password in verifier and starts the model action. On success, onStartResult asks for
 * the PIN, onPinResult sends it with the stored password to the asynchronous step, and
 * onFinishResult shows the done alert, whose positive button closes the activity. A failed start
 * outside the fallback flow calls onFallbackChanged(true) and closes the activity.
 */
package atws.activity.ibkey.enableuser;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.app.R;
import atws.ibkey.IbKeyValidationResult;
import atws.shared.localization.AppResources;

import com.ib.ibkey.Labeled;
import com.ib.ibkey.ParamBuilder;
import com.ib.ibkey.model.IbKeyModel;
import com.ib.ibkey.model.IbKeyModelAction;
import com.ib.ibkey.model.listeners.PhoneTypeCallback;
import com.ib.settings.SecureString;

/**
 * Recovery of the key on this device: the start screen offers the recovery; the user logs in, the
 * recovery starts with the credentials and ends under the user's PIN.
 */
abstract class IbKeyRecoveryBaseController extends IbKeyFragmentController
        implements IbKeyStartRecoveryFragment.OnRecoveryListener, IbKeyEnableUserInfoFragment.OnContinueListener,
        IbKeyEnableUserLoginFragment.OnLoginListener, PhoneTypeCallback {

    private static final String FALLBACK = "IbKeyRecoveryBaseController.fallback";
    /**
     * Request id of the PIN screen, matched in onPinResult to tell its answer from other PIN
     * requests.
     */
    private static final int RECOVERY_PIN = 1;
    /**
     * Alert id matched in onPositiveButtonClick.
     */
    private static final int ALERT_RECOVERY_DONE = 21;

    private IbKeyEnableUserLoginFragment loginFragment;
    /**
     * The password of the login also verifies the finish step; it is kept only in memory.
     */
    private final SecureString verifier = new SecureString();

    /**
     * Arguments telling whether the recovery runs as the fallback of another key flow.
     */
    static Bundle createFallbackBundle(boolean fallbackFlow) {
        // isFallbackFlow() reads this flag through getArguments(). With no arguments the flow
        // counts as non-fallback.
        Bundle bundle = new Bundle();
        bundle.putBoolean(FALLBACK, fallbackFlow);
        return bundle;
    }

    IbKeyRecoveryBaseController(Bundle savedInstanceState, IbKeyActivity activity, int containerId, Bundle extras) {
        super(savedInstanceState, activity, containerId, extras);
        FragmentManager fm = getFragmentManager();
        if (savedInstanceState == null) {
            IbKeyStartRecoveryFragment startFragment = createStartRecoveryFragment();
            startFragment.setOnIbKeyStartRecoveryFragmentListener(this);
            // Only a fresh start adds the start screen; after recreation the restored one is
            // reused, so no second copy is added.
            fm.beginTransaction().add(containerId, startFragment, "startRecovery").commit();
        } else {
            // Restored fragments lost their listener.
            IbKeyStartRecoveryFragment startFragment = (IbKeyStartRecoveryFragment) fm.findFragmentByTag("startRecovery");
            if (startFragment != null) {
                startFragment.setOnIbKeyStartRecoveryFragmentListener(this);
            }
            loginFragment = (IbKeyEnableUserLoginFragment) fm.findFragmentByTag("login");
            if (loginFragment != null) {
                loginFragment.setOnIbKeyEnableUserLoginFragmentListener(this);
            }
        }
    }

    protected abstract IbKeyStartRecoveryFragment createStartRecoveryFragment();

    /**
     * Restarts the recovery with or without the fallback flow.
     */
    protected abstract void onFallbackChanged(boolean fallbackToIbKey);

    protected void onRecoveryComplete() {
    }

    protected boolean isFallbackFlow() {
        // Missing arguments, or a missing key, give false.
        return getArguments() != null && getArguments().getBoolean(FALLBACK);
    }

    @Override
    protected void registerListener() {
        ((IbKeyModelAction) getModel()).setListener(this);
    }

    @Override
    protected void unregisterListener() {
        ((IbKeyModelAction) getModel()).setListener(null);
    }

    @Override
    public void onRecover() {
        showLoginFragment();
    }

    @Override
    public void onContinue() {
        showLoginFragment();
    }

    /**
     * Declining closes the screen.
     */
    public void onDismissClicked() {
        // Finishes the activity without calling the model.
        getActivity().finish();
    }

    private void showLoginFragment() {
        loginFragment = new IbKeyEnableUserLoginFragment();
        loginFragment.setArguments(IbKeyEnableUserLoginFragment.createBundle(R.string.IBKEY_RECOVERY_TITLE,
                AppResources.getString(R.string.IBKEY_RECOVER_SETUP), R.string.CONTINUE));
        loginFragment.setOnIbKeyEnableUserLoginFragmentListener(this);
        replaceFragment(loginFragment, "login", true);
    }

    @Override
    public void login(String userName, String password) {
        final ParamBuilder validator = getModel().getValidator();
        final Labeled loginValidity = validator.setValue(userName);
        final Labeled passwordValidity = validator.setTag(password);
        loginFragment.usernameValidity(loginValidity);
        loginFragment.passwordValidity(passwordValidity);
        // Unlike the enable-user login, no subclass hook decides; both results must be VALID.
        if (loginValidity == IbKeyValidationResult.VALID && passwordValidity == IbKeyValidationResult.VALID) {
            if (showProgress()) {
                // The password is stored only when the request is actually sent, and before it is
                // sent.
                verifier.setValue(password);
                ((IbKeyModelAction) getModel()).execute(userName, password);
            } else {
                log.warning("IbKeyRecoveryBaseController.login() ignored - progressFragment exist. fast clicks?");
            }
        }
    }

    /**
     * Result of the start step: on success the PIN finishes the recovery; a failure outside the
     * fallback flow restarts the recovery as fallback.
     */
    @Override
    public void onStartResult(IbKeyModel.ActionResult result) {
        if (result == null) {
            return;
        }
        hideProgress();
        if (result.hasError()) {
            // In the fallback flow a failure is shown as an error alert. Outside it, the recovery
            // restarts as fallback and this activity closes without an alert.
            if (isFallbackFlow()) {
                showErrorAlert(result.getError(), IbKeyAlertFragment.ALERT_ERROR, true);
            } else {
                onFallbackChanged(true);
                getActivity().finish();
            }
        } else {
            // The PIN is asked on a separate screen, and its answer arrives in onPinResult with
            // RECOVERY_PIN.
            requestPin(RECOVERY_PIN, true, R.string.IBKEY_RECOVERY_TITLE, R.string.IBKEY_PIN, R.string.CONTINUE);
        }
    }

    @Override
    protected void onPinResult(int requestId, int backStackId, String pin) {
        // The PIN is used only while the verifier holds the password, which only login() in this
        // controller sets.
        if (requestId == RECOVERY_PIN && !verifier.isNull()) {
            final Labeled pinValidity = getModel().getValidator().setType(pin);
            // An invalid PIN is reported in an error alert. When showProgress() refuses a valid
            // PIN, nothing is sent.
            if (pinValidity != IbKeyValidationResult.VALID) {
                showErrorAlert(pinValidity.toText(), IbKeyAlertFragment.ALERT_ERROR, true);
            } else if (showProgress()) {
                ((IbKeyModelAction) getModel()).executeAsync(pin, verifier.getDecryptedValue());
            }
        }
    }

    /**
     * Result of the finish step.
     */
    @Override
    public void onFinishResult(IbKeyModel.ActionResult result) {
        if (result == null) {
            return;
        }
        // As with the start result, a null result leaves the progress shown.
        hideProgress();
        if (result.hasError()) {
            showErrorAlert(result.getError(), IbKeyAlertFragment.ALERT_ERROR, true);
        } else {
            // The subclass hook runs before the done alert appears.
            onRecoveryComplete();
            showAlert(ALERT_RECOVERY_DONE, AppResources.getString(R.string.IBKEY_RECOVERY_TITLE), null,
                    IbKeyAlertFragment.successImage(), R.string.DONE, 0);
        }
    }

    @Override
    public void onPositiveButtonClick(int alertId) {
        // Only the done alert closes the activity; every other alert keeps the base behavior.
        if (alertId == ALERT_RECOVERY_DONE) {
            getActivity().finish();
        } else {
            super.onPositiveButtonClick(alertId);
        }
    }
}
