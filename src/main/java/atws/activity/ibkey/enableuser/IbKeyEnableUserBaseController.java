/*
 * Runs the first and last steps of enabling a user and leaves the middle to subclasses. For login,
 * login() checks the name and password with the model's validator, marks both fields, and starts
 * the model action if the subclass accepts them. onStartResult then reports the outcome and calls
 * onLoginSucceeded. For activation, showActivationFragment shows the subclass's screen and
 * onActivate checks the code and PIN and starts the asynchronous step. onFinishResult passes that
 * step's result to onActivationResult. Both fragments are kept in fields and found again by their
 * "login" and "activation" tags after recreation.
 */
package atws.activity.ibkey.enableuser;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.ibkey.IbKeyValidationResult;

import com.ib.ibkey.Labeled;
import com.ib.ibkey.ParamBuilder;
import com.ib.ibkey.model.IbKeyModel;
import com.ib.ibkey.model.IbKeyModelAction;
import com.ib.ibkey.model.listeners.PhoneTypeCallback;

/**
 * The login and activation steps of enabling a user: the user logs in with name and password,
 * and at the end activates the key under a PIN. The steps in between belong to the subclass.
 */
abstract class IbKeyEnableUserBaseController extends IbKeyFragmentController
        implements IbKeyEnableUserLoginFragment.OnLoginListener, IbKeyEnableUserActivationFragment.OnActivateListener, PhoneTypeCallback {

    /**
     * Null until showLoginFragment runs or a restored fragment is found. login() calls it
     * directly, relying on the login screen being the sender.
     */
    private IbKeyEnableUserLoginFragment loginFragment;
    private IbKeyEnableUserActivationFragment activationFragment;

    IbKeyEnableUserBaseController(Bundle savedInstanceState, IbKeyActivity activity, int containerId) {
        super(savedInstanceState, activity, containerId);
        // On first creation no fragment is added here; the subclass chooses which screen to show.
        if (savedInstanceState != null) {
            // Restored fragments lost their listener.
            FragmentManager fm = getFragmentManager();
            loginFragment = (IbKeyEnableUserLoginFragment) fm.findFragmentByTag("login");
            if (loginFragment != null) {
                loginFragment.setOnIbKeyEnableUserLoginFragmentListener(this);
            }
            activationFragment = (IbKeyEnableUserActivationFragment) fm.findFragmentByTag("activation");
            if (activationFragment != null) {
                activationFragment.setOnIbKeyActivateListener(this);
            }
        }
    }

    /** Title of the login screen. */
    protected abstract int getLoginScreenTitleId();

    /** Text above the login fields. */
    protected abstract String getLoginTitleText();

    /** Text of the login button. */
    protected abstract int getLoginButtonTextId();

    /** Builds the activation screen. */
    protected abstract IbKeyEnableUserActivationFragment createActivationFragment();

    /** Whether the checked user name and password may be sent. */
    protected abstract boolean areValid(Labeled login, Labeled password);

    protected abstract void onLoginSucceeded();

    public abstract void onActivationResult(IbKeyModel.ActionResult result);

    /**
     * The model is cast to IbKeyModelAction, so this controller works only with a model of that
     * type.
     */
    @Override
    protected void registerListener() {
        ((IbKeyModelAction) getModel()).setListener(this);
    }

    @Override
    protected void unregisterListener() {
        ((IbKeyModelAction) getModel()).setListener(null);
    }

    protected void showLoginFragment() {
        loginFragment = new IbKeyEnableUserLoginFragment();
        loginFragment.setArguments(IbKeyEnableUserLoginFragment.createBundle(getLoginScreenTitleId(), getLoginTitleText(), getLoginButtonTextId()));
        loginFragment.setOnIbKeyEnableUserLoginFragmentListener(this);
        // The "login" tag is what the constructor searches for after recreation.
        replaceFragment(loginFragment, "login", true);
    }

    protected void showActivationFragment() {
        activationFragment = createActivationFragment();
        activationFragment.setOnIbKeyActivateListener(this);
        replaceFragment(activationFragment, "activation", true);
    }

    protected IbKeyEnableUserActivationFragment getActivationFragment() {
        return activationFragment;
    }

    @Override
    public void login(String userName, String password) {
        // setValue checks the user name and setTag checks the password. Both results go to the
        // fields whether or not they pass.
        final ParamBuilder validator = getModel().getValidator();
        final Labeled loginValidity = validator.setValue(userName);
        final Labeled passwordValidity = validator.setTag(password);
        loginFragment.usernameValidity(loginValidity);
        loginFragment.passwordValidity(passwordValidity);
        // areValid lets the subclass decide. The request is sent only when showProgress()
        // succeeds; otherwise the click is only logged.
        if (areValid(loginValidity, passwordValidity)) {
            if (showProgress()) {
                ((IbKeyModelAction) getModel()).execute(userName, password);
            } else {
                log.warning("IbKeyEnableUserBaseController.login() ignored - progressFragment exist. fast clicks?");
            }
        }
    }

    /**
     * The activation code is checked only when the screen asked for it; a first user also confirms
     * the new PIN.
     */
    @Override
    public void onActivate(String activationCode, String pin, String pinConfirmation) {
        final ParamBuilder validator = getModel().getValidator();
        // A null code means the screen did not ask for one, so it counts as valid without a check.
        final Labeled codeValidity = activationCode != null ? validator.setLabel(activationCode) : IbKeyValidationResult.VALID;
        Labeled pinValidity = validator.setType(pin);
        // The match is tested only for a PIN that already passed, so a bad format is reported
        // before a mismatch. Example: if "1234" passes setType and the confirmation is "1243", the
        // PIN field shows ERROR_MATCH. A null confirmation skips the test.
        if (pinValidity == IbKeyValidationResult.VALID && pinConfirmation != null && !pinConfirmation.equals(pin)) {
            pinValidity = IbKeyValidationResult.ERROR_MATCH;
        }
        // Both fields are marked before the decision, so each shows its own result even when only
        // one fails.
        activationFragment.activationCodeValidity(codeValidity);
        activationFragment.pinValidity(pinValidity);
        // The action receives the PIN first and the activation code second, which may be null.
        if (codeValidity == IbKeyValidationResult.VALID && pinValidity == IbKeyValidationResult.VALID) {
            if (showProgress()) {
                ((IbKeyModelAction) getModel()).executeAsync(pin, activationCode);
            } else {
                log.warning("IbKeyEnableUserBaseController.onActivate() ignored - progressFragment exist. fast clicks?");
            }
        }
    }

    /**
     * Result of the login.
     */
    @Override
    public void onStartResult(IbKeyModel.ActionResult result) {
        // A null result is ignored and the progress stays shown.
        if (result == null) {
            return;
        }
        hideProgress();
        if (result.hasError()) {
            showErrorAlert(result.getError(), IbKeyAlertFragment.ALERT_LOGIN_FAILED, true);
        } else {
            onLoginSucceeded();
        }
    }

    /**
     * Result of the activation.
     */
    @Override
    public void onFinishResult(IbKeyModel.ActionResult result) {
        // The result, null included, goes to the subclass unchanged; hiding the progress is left
        // to it.
        onActivationResult(result);
    }
}
