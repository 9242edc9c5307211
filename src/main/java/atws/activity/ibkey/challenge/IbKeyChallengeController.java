/*
 * Drives the IB Key challenge screen: it picks a challenge mode from the parameters, shows the
 * challenge fragment, and turns the user's PIN (typed in, or decrypted from storage after a
 * fingerprint match) into a passcode through the seamless model. On a fresh start it either offers
 * fingerprint login at once or first starts seamless authentication and offers fingerprint login
 * only after that succeeds. Model results come back through the ChallengeListener callbacks, which
 * hide progress and then show the passcode, finish seamless authentication, finish the wider auth
 * flow or show an error. The challenge mode is fixed in the constructor and selects the branch at
 * almost every step.
 */
package atws.activity.ibkey.challenge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import app.core.AppLog;
import app.core.RetryCounter;
import app.control.Control;
import atws.app.ClientManager;
import atws.activity.config.LoginOptionsActivity;
import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.activity.ibkey.changepin.IbKeyChangePinActivity;
import atws.activity.ibkey.enableuser.IbKeyEnableUserActivity;
import atws.ibkey.EncryptedTokenStore;
import atws.ibkey.IbKeyValidationResult;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.auth.AuthLogic;
import atws.shared.auth.AuthUtils;
import atws.shared.auth.token.FingerprintAuthDialogFragment;
import atws.shared.auth.token.TokenAuthController;
import atws.shared.connection.Providers;
import atws.shared.persistent.ApplicationSettings;

import com.ib.ibkey.Labeled;
import com.ib.ibkey.model.IbKeyModel;
import com.ib.ibkey.model.challenge.ChallengeListener;
import com.ib.ibkey.model.challenge.GeneratePasscodeAction;
import com.ib.ibkey.model.challenge.SeamlessModel;
import com.ib.util.Mapper;

/**
 * Controls the IB Key challenge screen: PIN and challenge input, seamless authentication and fingerprint login.
 */
class IbKeyChallengeController extends IbKeyFragmentController implements
        IbKeyChallengeFragment.ChallengeListener, AuthUtils.AuthCallbacks, ChallengeListener {
    /**
     * Opens the login options after repeated clicks on the name plate.
     */
    private RetryCounter clickCounter = new RetryCounter(5, new Runnable() {
        // Runs once the counter fires; the activity is looked up at that moment rather than kept
        // from construction.
        @Override
        public void run() {
            Context context = getActivity();
            Intent intent = new Intent(context, LoginOptionsActivity.class);
            context.startActivity(intent);
        }
    }, 2000L);

    /**
     * Set either by creating a new fragment or, after a restore, by finding it by tag; it can stay
     * null if a restore finds no fragment.
     */
    private IbKeyChallengeFragment challengeFragment;
    /**
     * Decided once in the constructor; the fragment bundle, fingerprint setup and all result
     * handling branch on it.
     */
    private final ChallengeMode challengeMode;
    private IbKeyChallengeParams params;
    /**
     * The last validation results from isChallengeValid, kept so onGenerate can pass them to the
     * fragment when validation fails.
     */
    private Labeled pinValidity;
    private Labeled challengeValidity;
    /**
     * Both stay null unless the mode allows fingerprint and native fingerprint is ready, so every
     * fingerprint step first checks fingerprintAuth for null.
     */
    private TokenAuthController fingerprintAuth;
    private com.ib.fingerprint.FingerprintCallback fingerprintCallback;

    private class FingerprintCallback implements com.ib.fingerprint.FingerprintCallback {
        /**
         * Fixed when the callback is created; it is returned as the call id and appears in the log
         * lines.
         */
        private long uid = System.currentTimeMillis();

        @Override
        public long callUid() {
            return uid;
        }

        @Override
        public void authSucceedWithFingerprint(long callUid) {
            log.info("IFingerprintAuthCallback.authSucceedWithFingerprint() uid=" + callUid);

            // The stored access is read and decrypted again here, because tryEncryptedAccessLogin
            // only checked that decryption works.
            String encryptedAccess = ((SeamlessModel) getModel()).getStorage().getPrefString("encryptedAccess");
            if (encryptedAccess != null) {
                String access = EncryptedTokenStore.decryptString(encryptedAccess);
                if (AppLog.isNotEmpty(access)) {
                    log.logWithFlag("proceed with decrypted", true);
                    // The decrypted access is passed as the PIN with an empty challenge;
                    // onGenerate replaces the challenge in seamless mode and in modes that need
                    // one.
                    IbKeyChallengeController.this.onGenerate(access, "");
                } else {
                    // The stored value is removed so later screens do not keep starting
                    // fingerprint login for access that cannot be decrypted.
                    log.warn("unable to decrypt");
                    ((SeamlessModel) getModel()).getStorage().removePrefValue("encryptedAccess");
                }
            } else {
                log.info("no encrypted");
            }
        }

        @Override
        public void authSucceedWithPin(long callUid) {
            log.warn("IFingerprintAuthCallback.authSucceedWithPin() uid=" + callUid);
        }


        @Override
        public void authFailed(String msgFromCallback, long callUid, boolean showMessage) {
            log.warn("IFingerprintAuthCallback.authFailed() errorMsg=" + msgFromCallback + "; uid=" + callUid + "; tryAuthWithNoneFingerTokens=" + showMessage);
        }

    }

    @Override
    protected String getControllerName() {
        return SeamlessModel.seamlessType;
    }

    @Override
    protected IbKeyModel createModel() {
        return createSeamlessModel();
    }

    protected SeamlessModel createSeamlessModel() {
        return getResourceHelper().getSeamlessModel(getTransactionId());
    }

    IbKeyChallengeController(Bundle savedInstanceState, IbKeyActivity activity, int containerId, IbKeyChallengeParams params) {
        super(savedInstanceState, activity, containerId);
        this.params = params;
        // Must run before the fingerprint setup and fragment creation below, since both depend on
        // the mode.
        challengeMode = defineChallengeMode();

        // PIN_AND_CHALLENGE is the only mode that never gets fingerprint login.
        boolean useFingerPrint = (challengeMode == ChallengeMode.PIN
                || challengeMode == ChallengeMode.PIN_SEAMLESS || challengeMode == ChallengeMode.CONTACT_US_PIN);
        if (useFingerPrint) {
            boolean isFprPresent = TokenAuthController.isNativeFingerprintReady();
            if (isFprPresent) {
                fingerprintCallback = new FingerprintCallback();
                fingerprintAuth = createFingerprintHelper(getFragmentManager(), fingerprintCallback);
            } else {
                log.info("Fingerprint not Available");
            }
        }
        initChallengeFragment(savedInstanceState, containerId);
    }

    private void initChallengeFragment(Bundle savedInstanceState, int containerId) {
        if (savedInstanceState == null) {
            // First start: the fragment gets its mode and flags through arguments and this
            // controller as its listener.
            challengeFragment = new IbKeyChallengeFragment();
            Bundle bundle = IbKeyChallengeFragment.createBundle(challengeMode,
                    params.isPasscodeEnabled(), params.isFirstUser());
            challengeFragment.setArguments(bundle);
            getFragmentManager().beginTransaction().add(containerId, challengeFragment, "ChallengeTag").commit();
            challengeFragment.setOnIbKeyChallengeFragmentListener(this);

            // In seamless mode, fingerprint login is deferred until onStartSeamlessResult reports
            // a successful start.
            if (challengeMode != ChallengeMode.PIN_SEAMLESS) {
                tryEncryptedAccessLogin();
            } else {
                startSeamless();
            }
        } else {
            // After a restore the fragments already exist, so only the listeners are attached
            // again; no login or seamless start is repeated.
            FragmentManager fragmentManager = getFragmentManager();
            challengeFragment = (IbKeyChallengeFragment) fragmentManager.findFragmentByTag("ChallengeTag");
            if (challengeFragment != null) {
                challengeFragment.setOnIbKeyChallengeFragmentListener(this);
            }
            // the restored fingerprint dialog gets the callback of this controller
            FingerprintAuthDialogFragment fragmentFprAuth = (FingerprintAuthDialogFragment) fragmentManager.findFragmentByTag("fingerprint_auth_fragment");
            if (fragmentFprAuth != null) {
                // Uses this controller's new callback, which is null when fingerprint was not set
                // up in the constructor.
                fragmentFprAuth.setFingerprintAuthCallback(fingerprintCallback);
            }
        }
    }

    /**
     * Starts fingerprint authentication when a decryptable encrypted access is stored.
     */
    private void tryEncryptedAccessLogin() {
        // Decryption is only tested here; the fingerprint prompt opens only when the stored value
        // decrypts to a non-empty string, otherwise the bad value is deleted.
        if (fingerprintAuth != null) {
            String encryptedAccess = ((SeamlessModel) getModel()).getStorage().getPrefString("encryptedAccess");
            if (AppLog.isNotEmpty(encryptedAccess)) {
                String access = EncryptedTokenStore.decryptString(encryptedAccess);
                if (AppLog.isNotEmpty(access)) {
                    fingerprintAuth.startAuthentication();
                } else {
                    log.warn("can not decrypt - remove key");
                    ((SeamlessModel) getModel()).getStorage().removePrefValue("encryptedAccess");
                }
            } else {
                log.info("no Encrypted");
            }
        }

    }

    /**
     * Defines the challenge mode from the challenge parameters.
     */
    private ChallengeMode defineChallengeMode() {
        // Checks run in order of priority: ignore-challenge, then a seamless URL, then a primary
        // challenge that the model verifies against the secondary one; anything else falls back to
        // PIN_AND_CHALLENGE. For example, a primary challenge with an empty secondary one gives
        // PIN_AND_CHALLENGE.
        if (params.isIgnoreChallenge()) {
            return ChallengeMode.CONTACT_US_PIN;
        }

        ChallengeMode challengeMode = ChallengeMode.PIN_AND_CHALLENGE;

        String seamlessAuthUrl = params.getSeamlessAuthUrl();
        log.info("defineChallengeMode() m_params=" + params + " seamlessAuthUrl=" + seamlessAuthUrl);

        if (AppLog.isNotEmpty(seamlessAuthUrl)) {
            challengeMode = ChallengeMode.PIN_SEAMLESS;
        } else if (params.hasPrimaryChallenge() && !params.getPrimaryChallenge().isEmpty()) {
            String challenge = params.getPrimaryChallenge();
            String secretPin = params.getSecondaryChallenge();
            if (AppLog.isNotEmpty(challenge) && AppLog.isNotEmpty(secretPin) && ((SeamlessModel) getModel()).verify(challenge, secretPin)) {
                challengeMode = ChallengeMode.PIN;
            }
        }
        log.info("challengeMode=" + challengeMode);
        return challengeMode;
    }

    @Override
    protected void registerListener() {
        ((SeamlessModel) getModel()).setListener(this);
    }

    @Override
    protected void unregisterListener() {
        ((SeamlessModel) getModel()).setListener((ChallengeListener) null);
    }

    @Override
    public void onResume2() {
        super.onResume2();
        if (challengeFragment != null) {
            // The first-user flag is taken from the model on every resume rather than from the
            // parameters used at creation.
            boolean isFirstUser = ((SeamlessModel) getModel()).isFirstUser();
            challengeFragment.firstUser(isFirstUser);
        }
    }

    @Override
    public IbKeyFragmentController.BackHandling onBackPressed2() {
        BackHandling backHandling = super.onBackPressed2();
        // Only when the base class did not already handle the back press and go back; in PIN mode
        // the auth flow is finished and the press counts as handled.
        if (!backHandling.handledAndBack) {
            if (ChallengeMode.PIN == challengeMode) {
                AuthLogic.finishAuth(true);
                backHandling = BackHandling.HANDLED_AND_BACK;
            }
        }
        return backHandling;
    }

    void showHelp() {
        if (challengeFragment != null) {
            // Entered PIN and passcode are cleared before leaving for the help screen.
            challengeFragment.clearPasscode();
            challengeFragment.clearPin();
        }
        Context context = getActivity();
        Intent intent = new Intent(context, IbKeyHelpActivity.class);
        context.startActivity(intent);
    }

    /**
     * Returns true if pin and challenge are valid; keeps both validation results.
     */
    private boolean isChallengeValid(String pin, String challenge) {
        // Both results are stored before the check so a failed check can report each field on its
        // own.
        pinValidity = ((SeamlessModel) getModel()).getValidator().setType(pin);
        challengeValidity = ((SeamlessModel) getModel()).getValidator().setName(challenge);
        // The PIN must always be valid; the challenge result only matters when the mode is not
        // CONTACT_US_PIN and needsChallenge() is false.
        return pinValidity == IbKeyValidationResult.VALID &&
                (challengeMode == ChallengeMode.CONTACT_US_PIN || challengeMode.needsChallenge() || challengeValidity == IbKeyValidationResult.VALID);
    }

    /**
     * Result of the passcode generation.
     */
    @Override
    public void onChallengeResult(GeneratePasscodeAction.PasscodeResult result) {
        log.info("onChallengeResult challengeMode=" + challengeMode + "; result=" + result);
        // A null result returns before hideProgress, so the progress indicator stays up.
        if (result == null) {
            return;
        }
        hideProgress();

        // Modes that finish auth either continue seamless authentication or close the screen
        // through AuthUtils; other modes just show the passcode or the error.
        if (challengeMode.finishesAuth()) {
            if (challengeMode == ChallengeMode.PIN_SEAMLESS) {
                if (result.hasError()) {
                    showErrorAlert(result.getError());
                } else {
                    finishSeamless(result.getPasscode());
                }
            } else {
                // ChallengeMode.PIN or CONTACT_US_PIN
                if (result.hasError()) {
                    // On error the auth flow is finished with a null passcode, and the activity
                    // closes in both cases.
                    AuthUtils.finishAuthWithCallbacks(false, null, this);
                } else {
                    AuthUtils.finishAuthWithCallbacks(false, result.getPasscode(), this);
                }
                getActivity().finish();
            }
        } else {
            if (result.hasError()) {
                showErrorAlert(result.getError());
            } else {
                challengeFragment.setPasscode(result.getPasscode());
            }
        }
    }

    /**
     * Result of SeamlessModel.startSeamless.
     */
    @Override
    public void onStartSeamlessResult(SeamlessModel.SeamlessStartResult seamlessStartResult) {
        log.info("onStartSeamlessResult result=" + seamlessStartResult);
        if (seamlessStartResult == null) {
            return;
        }
        hideProgress();

        // A simulated start closes the screen without checking for an error.
        boolean ignoreSeamless = seamlessStartResult.isSimulated();
        if (ignoreSeamless) {
            log.info("onStartSeamlessResult ignoreSeamless=" + ignoreSeamless + "; closing challenge screen");
            getActivity().finish();
        } else {
            if (seamlessStartResult.hasError()) {
                showErrorAlert(seamlessStartResult.getError());
            } else {
                // A real, successful seamless start is the point where fingerprint login is
                // offered in seamless mode.
                tryEncryptedAccessLogin();
            }
        }
    }

    /**
     * Result of finishing the seamless authentication.
     */
    @Override
    public void onFinishSeamlessResult(IbKeyModel.ActionResult actionResult) {
        log.info("onFinishSeamlessResult result=" + actionResult);
        if (actionResult == null) {
            return;
        }
        hideProgress();
        // The screen closes only after seamless authentication finishes without error; on error it
        // stays open with an alert.
        if (actionResult.hasError()) {
            showErrorAlert(actionResult.getError());
        } else {
            getActivity().finish();
        }
    }

    private void finishSeamless(String passcode) {
        log.info("finishSeamless");
        // Progress is shown here and hidden in onFinishSeamlessResult when the model reports back.
        showProgress();
        ((SeamlessModel) getModel()).finishSeamless(passcode);
    }

    @Override // IbKeyChallengeFragment.ChallengeListener
    public void onNamePlateClicked() {
        clickCounter.registerEvent();
        log.info("Challenge/namePlate is clicked. count = " + clickCounter.getCount());
    }

    public void startSeamless() {
        log.info("IbKeyChallengeController.startSeamless() challengeMode=" + challengeMode);
        // Has no effect outside PIN_SEAMLESS mode.
        if (challengeMode == ChallengeMode.PIN_SEAMLESS) {
            String seamlessAuthUrl = params.getSeamlessAuthUrl();
            long seamlessArrivalTime = params.getSeamlessArrivalTime();
            log.info(" seamlessAuthUrl=" + seamlessAuthUrl + "; seamlessArrivalTime=" + seamlessArrivalTime);
            showProgress();
            // obtainModel is used so the model that receives the call has this controller as its
            // listener.
            obtainModel().startSeamless(seamlessAuthUrl, seamlessArrivalTime);
        }
    }

    @Override // IbKeyChallengeFragment.ChallengeListener
    public void onGenerate(String pin, String challenge) {
        // On failure nothing is sent to the model; the stored validation results are pushed to the
        // fragment instead.
        if (isChallengeValid(pin, challenge)) {
            // CONTACT_US_PIN never generates a passcode: the PIN is saved as the last login user
            // and the screen closes.
            if (ChallengeMode.CONTACT_US_PIN == challengeMode) {
                saveLastLoginUser(pin);
                getActivity().finish();
            } else {
                // showProgress returning false means progress is already shown, so a second tap
                // while generation runs is dropped.
                if (showProgress()) {
                    SeamlessModel ibKeyModel = obtainModel();
                    if (challengeMode == ChallengeMode.PIN_SEAMLESS) {
                        // The challenge the user typed is replaced: seamless mode uses the model's
                        // last challenge, modes that need one use the primary challenge from the
                        // parameters.
                        challenge = ibKeyModel.getLastChallenge();
                    } else if (challengeMode.needsChallenge()) {
                        challenge = params.getPrimaryChallenge();
                    }
                    // The challenge is logged only when debug logging is enabled.
                    if (ApplicationSettings.instance.isLogDebugEnabled()) {
                        log.info("IbKeyChallengeController.onGenerate() challengeMode=" + challengeMode + "; challengeForAuth=" + challenge);
                    }
                    ibKeyModel.startPasscodeGeneration(challenge, pin);
                } else {
                    log.info("IbKeyChallengeController.onGenerate() ignored - progressFragment exist. fast clicks?");
                }
            }
        } else {
            challengeFragment.pinValidity(pinValidity);
            challengeFragment.challengeValidity(challengeValidity);
        }
    }

    private SeamlessModel obtainModel() {
        // Whatever model handleModelUpdate returns becomes the current model, and the mapper
        // attaches this controller to it as listener.
        SeamlessModel lastModel = (SeamlessModel) handleModelUpdate(getModel(), new Mapper<SeamlessModel, Boolean>() {
            @Override
            public Boolean apply(SeamlessModel seamlessModel) {
                seamlessModel.setListener(IbKeyChallengeController.this);
                return true;
            }
        });
        setModel(lastModel);
        return lastModel;
    }

    private void saveLastLoginUser(String userName) {
        ((ActivityStateBinder) Providers.getAppFacade().getSettings()).getDialogHelper().setLastLoginUser(userName);
    }

    @Override
    public void onEnableUserClicked() {
        // Both fields are cleared before the enable-user screen opens.
        challengeFragment.clearPasscode();
        challengeFragment.clearPin();
        Context context = getActivity();
        Intent intent = new Intent(context, IbKeyEnableUserActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onChangePinClicked() {
        challengeFragment.clearPasscode();
        challengeFragment.clearPin();
        IbKeyChangePinActivity.startIbKeyChangePinActivity(getActivity());
    }

    @Override
    public void onChangeDeviceClicked() {
        // Unlike the result paths, this finishes auth with true and no passcode, then closes the
        // screen.
        AuthUtils.finishAuthWithCallbacks(true, null, this);
        getActivity().finish();
    }

    @Override  // IbKeyChallengeFragment.ChallengeListener
    public void onReadOnlyClicked() {
        // Read-only entry is honoured only in PIN mode: the screen closes, the auth monitor
        // resumes and the alert service is told about the read-only choice; other modes only log
        // an alert.
        if (challengeMode == ChallengeMode.PIN) {
            getActivity().finish();
            Control.getInstance().getDispatcher().getAuthMonitor().resume();
            ClientManager.initAlertService().initFyiSettings().onB2fRo();
        } else {
            AppLog.logAlert("IbKeyChallengeController.onEnterReadOnlyClicked(), but m_challengeMode is not PIN. Something is wrong, because it should not happened.");
        }
    }

    @Override // IbKeyChallengeFragment.ChallengeListener
    public void onPositiveButtonClick(int action) {
        // Both dialog actions go through the activity's normal back handling, whatever the action
        // code is.
        getActivity().onBackPressed();
    }

    @Override // IbKeyChallengeFragment.ChallengeListener
    public void onChangeDevice() {
        Control.getInstance().startChangeDevice();
    }

    @Override // IbKeyChallengeFragment.ChallengeListener
    public void onAuthCodeSubmit(String authCode) {
        // The typed auth code is passed to the alert service unchanged.
        ClientManager.initAlertService().initFyiSettings().sendAuthResponse(authCode);
    }

    @Override// IbKeyChallengeFragment.ChallengeListener
    public void onNegativeButtonClick(int action) {
    }
}
