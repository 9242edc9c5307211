/*
 * Runs the activation flow for a user as a fragment controller, moving from a streamline or info
 * screen through login, an optional auth-method picker and second-factor screen, phone selection
 * or entry, SMS sending, and finally the activation screen and a result alert. The ActivationModel
 * moves the flow forward by calling back through the ClientListener methods (onEntries,
 * onSecondFactor, onSmsResult, onActivationResult), while each fragment reports user actions
 * through its listener interface. Fragment fields are created lazily and reused; after a restore
 * they are found again by tag and get this controller reattached as listener. The auth token list
 * is the only state carried through saved instance state. Each model request is guarded by
 * showProgress(), so a second tap while a progress fragment exists is logged and dropped.
 */
package atws.activity.ibkey.enableuser;

import AlvoVik.SecondFactorType;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.core.AppLog;

import atws.activity.base.ActivityCollapser;
import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.activity.login.LoginActivity;
import atws.app.ClientManager;
import atws.app.R;
import atws.ibkey.IbKeyValidationResult;
import atws.shared.activity.login.SelectAuthFragment;
import atws.shared.auth.AuthLogic;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;

import com.ib.auth.AuthToken;
import com.ib.ibkey.IbKeyResult;
import com.ib.ibkey.Labeled;
import com.ib.ibkey.model.ActivationModel;
import com.ib.ibkey.model.IbKeyModel;
import com.ib.ibkey.model.listeners.ClientListener;
import com.ib.ibkey.model.listeners.PhoneNumber;

import java.util.ArrayList;
import java.util.List;

class IbKeyEnableUserController extends IbKeyEnableUserBaseController implements IbKeyAddPhoneFragment.PhoneListener, IbKeyEnableUserInfoFragment.OnContinueListener,
        IbKeyEnableUserPhoneFragment.OnPhoneListener, IbKeyEnableUserStreamlineFragment.OnMigrateListener, SecondFactorFragment.SecondFactorListener, SelectAuthFragment.SelectAuthListener,
        ClientListener {
    private IbKeyEnableUserInfoFragment infoFragment;
    private IbKeyEnableUserStreamlineFragment streamlineFragment;

    private SelectAuthFragment selectAuthFragment;
    private SecondFactorFragment secondFactorFragment;

    private IbKeyEnableUserPhoneFragment phoneFragment;
    private IbKeyAddPhoneFragment addPhoneFragment;

    /**
     * Auth methods reported by the model in onEntries; saved under "atws.auth.second_factor.list"
     * and used to show the change-auth button only when there are at least two.
     */
    private ArrayList<AuthToken> authTokens;

    @Override
    protected IbKeyModel createModel() {
        return getActivationModel();
    }

    @Override
    protected String getControllerName() {
        return ActivationModel.TAG;
    }

    /**
     * Delegates to the resource helper keyed by the transaction id; createModel returns this, and
     * several methods below call it directly to read or set the SMS activation code.
     */
    protected ActivationModel getActivationModel() {
        return getResourceHelper().createActivationModel(getTransactionId());
    }

    @Override
    protected int getLoginScreenTitleId() {
        // Streamline mode is read from the activity on each call, so the title follows the current
        // mode.
        if (IbKeyEnableUserActivity.isStreamlineMode(getActivity())) {
            return R.string.LOGIN;
        } else {
            return IbKeyEnableUserActivity.getDefTitle();
        }
    }

    @Override
    protected String getLoginTitleText() {
        // The "${companyNameLong}" placeholder is passed as the format argument, then each
        // non-overlapping pair of spaces becomes one: "a  b" gives "a b", but "a   b" still gives
        // "a  b".
        return AppResources.getFormattedString(R.string.IBKEY_ENABLE_USER_LOGIN_LONG_TITLE, "${companyNameLong}").replace("  ", " ");
    }

    @Override
    protected int getLoginButtonTextId() {
        return isStreamlineMode() ? R.string.LOG_IN : R.string.CONTINUE;
    }

    IbKeyEnableUserController(Bundle savedInstanceState, IbKeyActivity activity, int containerId) {
        super(savedInstanceState, activity, containerId);
        AppLog.warn("IbKeyEnableUserController<>");

        // With no saved state this adds the first screen; otherwise it reattaches the fragments
        // the fragment manager recreated and restores the token list.
        restoreFragments(savedInstanceState, containerId);
    }

    @Override
    protected IbKeyEnableUserActivationFragment createActivationFragment() {
        IbKeyEnableUserActivationFragment activationFragment = new IbKeyEnableUserActivationFragment();
        // The code is null after onPhoneSent and set after an SMS second-factor response in
        // onResponseSubmitted; it drives the bundle flag and the first-user note, while the PIN
        // guidelines text is passed only for a first user, with 0 where no text applies.
        boolean noSmsCode = getActivationModel().getSmsActivationCode() == null;
        boolean firstUser = ((ActivationModel) getModel()).isFirstUser();
        activationFragment.setArguments(
                IbKeyEnableUserActivationFragment.createBundle(
                        isStreamlineMode() ? R.string.IBKEY_PIN : IbKeyEnableUserActivity.getDefTitle(),
                        noSmsCode, firstUser, R.string.ACTIVATE,
                        firstUser ? R.string.IBKEY_PIN_GUIDELINES_CONTENT : 0,
                        noSmsCode ? R.string.IBKEY_ENABLE_USER_NOTE_FIRSTUSER : 0) );
        return activationFragment;
    }

    @Override
    protected boolean areValid(Labeled login, Labeled password) {
        // The password must be VALID; an invalid login is still accepted once an SMS activation
        // code is set, e.g. password VALID, login not VALID, code present gives true.
        if (!(password == IbKeyValidationResult.VALID)) {
            return false;
        }

        return login == IbKeyValidationResult.VALID ||
                getActivationModel().getSmsActivationCode() != null;
    }

    /**
     * Arguments are set only when the fragment is first created, but the listener is reattached on
     * every call, which restoreFragments relies on after recreation.
     */
    private void ensureInfoFragment() {
        if (infoFragment == null) {
            infoFragment = new IbKeyEnableUserInfoFragment();
            boolean firstUser = ((ActivationModel) getModel()).isFirstUser();

            boolean streamlineMode = isStreamlineMode();
            // Streamline mode uses the INSTRUCTIONS title and the EARL texts, otherwise the
            // default title and the SIMPLIFIED texts; each pair is split by whether this is the
            // first user.
            Bundle bs = IbKeyEnableUserInfoFragment.createBundle(
                    streamlineMode ? R.string.INSTRUCTIONS : IbKeyEnableUserActivity.getDefTitle(),
                    streamlineMode ?
                            (firstUser ? R.string.IBKEY_ENABLE_USER_INSTRUCTIONS_FIRSTUSER_EARL : R.string.IBKEY_ENABLE_USER_INSTRUCTIONS_ADDITIONALUSER_EARL) :
                            (firstUser ? R.string.IBKEY_ENABLE_USER_INSTRUCTIONS_FIRSTUSER_SIMPLIFIED : R.string.IBKEY_ENABLE_USER_INSTRUCTIONS_ADDITIONALUSER_SIMPLIFIED));

            infoFragment.setArguments(bs);
        }

        infoFragment.setOnIbKeyEnableUserInfoFragmentListener(this);
    }

    private void ensureStreamlineFragment() {
        if (streamlineFragment == null) {
            streamlineFragment = new IbKeyEnableUserStreamlineFragment();
        }
        streamlineFragment.setFragmentListener(this);
    }

    /**
     * A new fragment is built whenever a type is given or none exists; with a null type the
     * existing fragment is reused with its earlier arguments. Two tokens show the change-auth
     * button, one or null hides it.
     */
    private void showSecondFactorFragment(SecondFactorType secondFactorType, String requestId, Bitmap imageFromServer) {
        AppLog.warn("initSecondFactorFragment() secondFactorType=" + secondFactorType + "; secondFactorFragment=" + secondFactorFragment);
        if (secondFactorFragment == null || secondFactorType != null) {
            secondFactorFragment = new SecondFactorFragment();
            boolean showChangeAuthButton = authTokens != null && authTokens.size() > 1;
            Bundle readOnlyBundle = SecondFactorFragment.createBundle(secondFactorType, requestId, imageFromServer, showChangeAuthButton);
            secondFactorFragment.setArguments(readOnlyBundle);
        }
        secondFactorFragment.setOnSecondFactorFragmentListener(this);

        replaceFragment(secondFactorFragment, "secondFactor");
    }

    private void showPhoneFragment() {
        // Older Android versions need the soft keyboard hidden explicitly
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0, null);
        }

        // Runs on every show so the phone list is refreshed from the model's current second
        // factors.
        initPhoneFragment();

        replaceFragment(phoneFragment, "phone");
    }

    private void initPhoneFragment() {
        if (phoneFragment == null) {
            phoneFragment = new IbKeyEnableUserPhoneFragment();
        }
        List<PhoneNumber> secondFactors = ((ActivationModel) getModel()).getSecondFactors();
        phoneFragment.init(secondFactors);
        phoneFragment.setOnIbKeyEnableUserPhoneFragmentListener(this);
    }

    private void ensureAddPhoneFragment() {
        if (addPhoneFragment == null) {
            addPhoneFragment = new IbKeyAddPhoneFragment();
        }
        addPhoneFragment.setOnIbKeyAddPhoneFragmentListener(this);
    }

    /**
     * The tags looked up here must match those used when each fragment is added or replaced, or
     * the restored fragment is left without this controller as listener.
     */
    private void restoreFragments(Bundle b, int containerId) {
        if (b == null) {
            addInitialFragment(containerId);
        } else {
            FragmentManager manager = getFragmentManager();

            streamlineFragment = (IbKeyEnableUserStreamlineFragment) manager.findFragmentByTag("streamline");
            if (streamlineFragment != null) {
                streamlineFragment.setFragmentListener(this);
            }
            infoFragment = (IbKeyEnableUserInfoFragment) manager.findFragmentByTag("info");
            if (infoFragment != null) {
                ensureInfoFragment();
            }

            selectAuthFragment = (SelectAuthFragment) manager.findFragmentByTag("selectAuth");
            if (selectAuthFragment != null) {
                selectAuthFragment.setOnIbKeySelectAuthFragmentListener(this);
            }
            secondFactorFragment = (SecondFactorFragment) manager.findFragmentByTag("secondFactor");
            if (secondFactorFragment != null) {
                secondFactorFragment.setOnSecondFactorFragmentListener(this);
            }

            phoneFragment = (IbKeyEnableUserPhoneFragment) manager.findFragmentByTag("phone");
            if (phoneFragment != null) {
                initPhoneFragment();
            }
            addPhoneFragment = (IbKeyAddPhoneFragment) manager.findFragmentByTag("addPhone");
            if (addPhoneFragment != null) {
                ensureAddPhoneFragment();
            }

            // Reads back the list written by onSaveState; it stays null if no tokens had been
            // received before the save.
            authTokens = (ArrayList<AuthToken>) b.getSerializable("atws.auth.second_factor.list");
        }
    }

    private void addInitialFragment(int containerId) {
        if (isStreamlineMode()) {
            addStreamlineFragment(containerId);
        } else {
            addInfoFragment(containerId);
        }
    }

    private boolean isStreamlineMode() {
        return IbKeyEnableUserActivity.isStreamlineMode(getActivity());
    }

    private void addStreamlineFragment(int containerId) {
        ensureStreamlineFragment();
        getFragmentManager().beginTransaction().add(containerId, streamlineFragment, "streamline").commit();
    }

    private void addInfoFragment(int containerId) {
        ensureInfoFragment();
        getFragmentManager().beginTransaction().add(containerId, infoFragment, "info").commit();
    }


    @Override
    public void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        outState.putSerializable("atws.auth.second_factor.list", authTokens);
    }

    @Override
    public IbKeyFragmentController.BackHandling onBackPressed2() {
        // The base controller gets the first chance; this flow's own back steps apply only when it
        // left the press unhandled.
        IbKeyFragmentController.BackHandling bh = super.onBackPressed2();
        if (!bh.handled) {
            // From the add-phone screen, or from an activation screen reached by sending an SMS
            // (no code set), back returns to the phone list; since && binds tighter than ||, the
            // code check applies only to the activation case. Clearing addPhoneFragment makes the
            // next add create a fresh one.
            if (addPhoneFragment != null && addPhoneFragment.isAdded() ||
                    (getActivationFragment() != null && getActivationFragment().isAdded() && ((ActivationModel) getModel()).getSmsActivationCode() == null)) {
                showPhoneFragment();
                addPhoneFragment = null;
                return IbKeyFragmentController.BackHandling.HANDLED_AND_NOTBACK;
            } else if (isStreamlineMode() && infoFragment != null && infoFragment.isVisible()) {
                ensureStreamlineFragment();
                replaceFragment(streamlineFragment, "streamline");
                return IbKeyFragmentController.BackHandling.HANDLED_AND_NOTBACK;
            } else if (isStreamlineMode() && (streamlineFragment == null || !streamlineFragment.isVisible())) {
                ActivityCollapser.getInstance().collapseToClass(getActivity(), LoginActivity.class);
                return IbKeyFragmentController.BackHandling.HANDLED_AND_NOTBACK;
            }
        }
        return bh;
    }

    /**
     * The dialog is created once with the token list at that moment; later calls reuse it with
     * those first arguments.
     */
    private void showSelectAuthDialog() {
        if (selectAuthFragment == null) {
            selectAuthFragment = new SelectAuthFragment();
            selectAuthFragment.setArguments(SelectAuthFragment.createBundle(authTokens));
            selectAuthFragment.setOnIbKeySelectAuthFragmentListener(this);
        }
        selectAuthFragment.show(getFragmentManager(), "selectAuth");
    }


    @Override
    public void onContinue() {
        // In streamline mode pending auth is finished and the alert manager reset before the login
        // screen is shown.
        if (isStreamlineMode()) {
            AuthLogic.finishAuth(false);
            ClientManager.initAlertService().initFyiSettings().getAlertManager().reset();
        }
        showLoginFragment();
    }

    @Override
    public void onAuthSelected(SelectAuthFragment fragment, AuthToken authToken) {
        AppLog.warn("onAuthTokenSelected() authToken=" + authToken);
        fragment.dismiss();

        // showProgress returns false while a progress fragment exists, per the log below, so
        // repeated selections are ignored.
        if (showProgress()) {
            // Dropping the fragment makes the next showSecondFactorFragment build a new one for
            // the newly selected method.
            secondFactorFragment = null;
            ((ActivationModel) getModel()).selectSecondFactor(authToken);
        } else {
            log.warning("IbKeyEnableUserController.onAuthTokenSelected() ignored - progressFragment exist. fast clicks?");
        }
    }

    @Override
    public void onAddPhoneNumber() {
        ensureAddPhoneFragment();
        replaceFragment(addPhoneFragment, "addPhone");
    }

    @Override
    public void onPhoneSubmitted(PhoneNumber phoneNumber) {
        // A null number becomes an empty string, so the length check covers both null and empty.
        final String number = AppLog.emptyIfNull(phoneNumber.getNumber());
        if (number.length() > 0) {
            if (showProgress()) {
                ((ActivationModel) getModel()).sendSms(phoneNumber);
            } else {
                log.warning("IbKeyEnableUserController.onActivationClicked() ignored - progressFragment exist. fast clicks?");
            }
        } else {
            // An empty number is reported as a validation message on the add-phone screen instead
            // of sending an SMS.
            addPhoneFragment.phoneNumberValidity(AppResources.getString(R.string.IBKEY_ADD_PHONE_NUMBER));
        }
    }

    @Override
    protected void onLoginSucceeded() {
        log.logWithFlag("loginOK", true);

        List<PhoneNumber> secondFactors = ((ActivationModel) getModel()).getSecondFactors();
        // Existing phones go to the selection list; with none (null or empty) the user goes
        // straight to adding a phone.
        if (secondFactors != null && !secondFactors.isEmpty()) {
            showPhoneFragment();
        } else {
            onAddPhoneNumber();
        }
    }

    @Override
    public void onEntries(ArrayList<AuthToken> authTokens) {
        // Progress is hidden before the picker appears because this callback ends the request
        // started by login.
        hideProgress();
        this.authTokens = authTokens;
        showSelectAuthDialog();
    }

    @Override
    public void onSecondFactor(SecondFactorType clientType, String requestId, Bitmap imageFromServer, String url) {
        AppLog.warn("IbKeyEnableUserController.loginSecondFactor() secondFactorType=" + clientType);
        hideProgress();
        showSecondFactorFragment(clientType, requestId, imageFromServer);
    }

    @Override
    public void onChangeAuthClicked() {
        showSelectAuthDialog();
    }

    @Override
    public void onResponseSubmitted(SecondFactorType clientType, String response) {
        // The validator result is handed to the fragment so it can show its state before any
        // request is made.
        Labeled responseValidityResult = ((ActivationModel) getModel()).getValidator().setSource(response);
        secondFactorFragment.setResponseValidity(responseValidityResult);

        if (responseValidityResult == IbKeyValidationResult.VALID) {
            // An SMS response is not sent to the server here; it is kept as the activation code,
            // which also lets areValid accept a non-valid login.
            if (clientType == SecondFactorType.SMS) {
                ((ActivationModel) getModel()).setSmsActivationCode(response);
                showActivationFragment();
            } else {
                if (showProgress()) {
                    ((ActivationModel) getModel()).sendSecondFactor(clientType, response);
                } else {
                    log.warning("IbKeyEnableUserController.onSubmitClicked() ignored - progressFragment exist. fast clicks?");
                }
            }
        }
    }

    @Override
    public void onSmsResult(ActivationModel.SmsResult smsResult) {
        // A null result returns early, leaving any progress fragment shown.
        if (smsResult == null) {
            return;
        }

        hideProgress();
        if (smsResult.hasError()) {
            showSendPhoneFailed(smsResult.getError());
        } else {
            onPhoneSent(smsResult.isLoginBroken(), smsResult.getPhoneNumber());
        }
    }

    private void onPhoneSent(boolean fuckedLogin, String phoneNumber) {
        log.logWithFlag("sendPhoneOK", true);

        // Cleared before the activation screen is shown, since createActivationFragment and
        // onBackPressed2 treat a null code as the sent-SMS path.
        getActivationModel().setSmsActivationCode(null);

        showActivationFragment();

        Snackbar snackbar = Snackbar.make(getActivity().findViewById(getContainerId()),
                AppResources.getFormattedString(R.string.IBKEY_ENABLE_USER_TARGET_PHONE, phoneNumber),
                Snackbar.LENGTH_LONG);
        // The Edit action is offered only when the result does not report a broken login; it goes
        // back to the phone list and drops the add-phone fragment.
        if (!fuckedLogin) {
            snackbar.setAction(R.string.EDIT, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPhoneFragment();
                    addPhoneFragment = null;
                }
            });
        }
        snackbar.show();
    }

    private void showSendPhoneFailed(IbKeyResult result) {
        log.error("sendPhoneFailed - " + result);
        // Alert id 6 makes onPositiveButtonClick step back.
        showErrorAlert(result, 6, AppResources.getString(R.string.IBKEY_ENABLE_USER_SELECT_PHONE_FAILED), R.string.DONE, 0);
    }

    @Override
    public void onActivationResult(IbKeyModel.ActionResult result) {
        if (result == null) {
            return;
        }

        hideProgress();
        if (result.hasError()) {
            showActivationFailed(result.getError());
        } else {
            showActivationSucceeded();
        }
    }

    private void showActivationSucceeded() {
        log.logWithFlag("activationOK", true);

        // Clears the same UUID recovery flag that IbKeyUuidRecoveryController clears when its
        // recovery completes.
        ApplicationSettings.instance.setIbKeyUuidRecoveryNeeded(false);

        boolean streamlineMode = isStreamlineMode();
        // Alert id 4, whose confirmation finishes the activity; the streamline variant uses
        // formatted texts with placeholders and adds a note, the other passes null for the note.
        showAlert(4,
                streamlineMode ? R.string.SPACE : 0,
                streamlineMode,

                streamlineMode ? AppResources.getFormattedString(R.string.IBKEY_SUCCESSFULLY_ACTIVATED, "${keyApp}") :
                        AppResources.getString(R.string.IBKEY_ENABLE_USER_ACTIVATION_SUCCEEDED_TITLE),
                streamlineMode ? AppResources.getString(R.string.IBKEY_SUCCESS_HEADER) :
                        AppResources.getFormattedString(R.string.IBKEY_ENABLE_USER_ACTIVATION_SUCCEEDED_CONTENT_2, "${companyName}"),
                streamlineMode ? AppResources.getFormattedString(R.string.IBKEY_SUCCESS_NOTE, "${keyApp}") : null,
                IbKeyAlertFragment.successImage(), R.string.DONE, 0);
    }

    private void showActivationFailed(IbKeyResult result) {
        log.error("activationFailed - " + result);

        String title = AppResources.getString(R.string.IBKEY_ENABLE_USER_ACTIVATION_FAILED_TITLE);
        // On the sent-SMS path (no code) the full error alert is used; with a code from the
        // second-factor step a plain alert shows the result's description. Both use id 5, which
        // steps back on confirm.
        if (getActivationModel().getSmsActivationCode() == null) {
            showErrorAlert(result, 5, title, R.string.DONE, 0);
        } else {
            showAlert(5, title, result.getDescription(), IbKeyAlertFragment.errorImage(),
                    R.string.DONE, 0);
        }
    }

    @Override
    public void onPositiveButtonClick(int alertId) {
        // Ids 3–6 are this flow's result alerts; confirming the success (4) ends the flow, the others step back.
        switch (alertId) {
            case 4:
                getActivity().finish();
                break;
            case 3:
            case 5:
            case 6:

                getActivity().onBackPressed();
                break;
            default:
                super.onPositiveButtonClick(alertId);
                break;
        }
    }

    @Override
    public void onMigrate() {
        ensureInfoFragment();
        replaceFragment(infoFragment, "info");
    }

    @Override
    public void onDismissed() {
        // No op
    }
}
