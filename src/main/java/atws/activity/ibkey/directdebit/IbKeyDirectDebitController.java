/*
 * Drives the direct debit and deposit check screens. A PIN dialog comes first, and its result
 * starts a call on the DirectDebitManager model. The model's callbacks then fill the requests
 * list, the authorization screen or the check details screen. The loaded accounts array is the
 * shared state: the selected request and check fields point into it, are saved as ids when the
 * activity is recreated, and are looked up again afterwards. The PIN request ids 7 to 10 decide,
 * in onPinResult and onPinCancelled, which model call a PIN feeds. Returning after more than five
 * seconds in the background finishes the activity.
 */
package atws.activity.ibkey.directdebit;

import AlvoVik.Logger2;

import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.view.View;

import app.core.AppLog;

import atws.app.R;
import atws.directdebit.DirectDebitAccount;
import atws.directdebit.DirectDebitAuthorizeDenyAction;
import atws.directdebit.DirectDebitGetRequestByIdAction;
import atws.directdebit.DirectDebitGetRequestsAction;
import atws.directdebit.DirectDebitListItem;
import atws.directdebit.DirectDebitManager;
import atws.directdebit.DirectDebitRequest;
import atws.ibkey.check.DetailsByIdAction;
import atws.ibkey.check.DirectDebitCheck;
import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.activity.ibkey.depositcheck.IbKeyCheckDetailsFragment;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

import com.ib.ibkey.model.IbKeyModel;
import com.ib.settings.AppContext;
import com.ib.settings.SecureString;
import com.ib.util.Mapper;

import app.control.Control;

/**
 * Controller for IBKey direct debit requests and deposit checks.
 */
public class IbKeyDirectDebitController extends IbKeyFragmentController implements DirectDebitManager.DirectDebitListener, IbKeyDdAllRequestsFragment.AllRequestsListener, IbKeyDdAuthFragment.AuthListener,
        IbKeyDdConfigFragment.ConfigListener,
        IbKeyDdThirdpartyFragment.ThirdpartyListener {

    /**
     * Number of items to request; grows by 5 after each loaded list.
     */
    private int requestCount = 5;

    /**
     * Maximum time in background. If exceeded, the activity is finished on resume.
     */
    private static final int MAX_BACKGROUND_MILLIS = 5000;

    /**
     * Back stack id of the PIN dialog that requested the list, or -1.
     */
    private int requestsBackStackId = -1;

    /**
     * Field initializers run before the constructor body, so the title is already resolved when
     * the constructor's first requestPin call uses it.
     */
    private final int title = resolveTitle();

    /**
     * This and the other fragment fields are found again by tag in the constructor after
     * recreation, because the fragment manager restores the fragments themselves but not these
     * references.
     */
    private IbKeyDdAllRequestsFragment requestsFragment;
    private IbKeyDdConfigFragment configFragment;

    private IbKeyDdAuthFragment authFragment;
    private IbKeyCheckDetailsFragment checkFragment;

    /**
     * Stores the time stamp of when sent to background or device went to sleep.
     * If more than MAX_BACKGROUND_MILLIS have passed when resuming, closes.
     *
     * Stored as SystemClock.elapsedRealtime()
     */
    private long timeStamp;

    /**
     * Accounts with their requests and checks, as last loaded.
     */
    private DirectDebitAccount[] accounts;

    /**
     * The request the user has selected to authorize or deny. Other properties required to perform it.
     */
    private final int requestsMode;
    /**
     * Set while a request is open on the authorization screen and read by PIN case 9. It is
     * cleared on back, on a cancelled refresh and on a failed refresh. onSaveState stores only its
     * id, with Long.MIN_VALUE meaning none.
     */
    private DirectDebitRequest authorizingRequest;
    /**
     * True for authorize and false for deny, depending on which button was pressed. Read when the
     * PIN for case 9 arrives and again when choosing the result alert.
     */
    private boolean authorize;
    /**
     * Non-null while a by-id refresh is outstanding; onRequestByIdResult sets it back to null once
     * the refresh succeeds.
     */
    private DirectDebitRequest updatingRequest;         // a Request selected for details

    /**
     * Cache for check images.  Stored here so is not destroyed during rotation.
     */
    private ImageFragment imageFragment;

    /**
     * The check whose details screen is open; back and PIN cancel clear it.
     */
    private DirectDebitCheck checkToShow;
    /**
     * The check whose details are being fetched. It is often the same object as checkToShow, and
     * onCheckByIdResult clears it after a successful result.
     */
    private DirectDebitCheck checkToUpdate;

    /**
     * On a fresh start the controller asks for the list PIN. On a restore it reads the keys
     * written by onSaveState, rebuilds the selections from the restored accounts, and binds data
     * and listeners to every fragment still present.
     */
    public IbKeyDirectDebitController(Bundle savedInstanceState, IbKeyActivity ibKeyActivity, int targetFragmentId, int requestsMode) {
        super(savedInstanceState, ibKeyActivity, targetFragmentId);
        this.requestsMode = requestsMode;
        FragmentManager fm = getFragmentManager();
        // The image cache is a retained, view-less fragment under the tag "image", so cached check
        // images survive rotation and showCheck can skip a fetch.
        imageFragment = (ImageFragment) fm.findFragmentByTag("image");
        if (imageFragment == null) {
            imageFragment = new ImageFragment();
            imageFragment.setRetainInstance(true);
            fm.beginTransaction().add(imageFragment, "image").commit();
        }

        if (savedInstanceState == null) {
            timeStamp = Long.MAX_VALUE; // so the first resume does not finish the activity
            // PIN request 7 means "get requests"; its result reaches onPinResult, which starts
            // loading the list.
            requestPin(7, true, title, R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT);
        } else {
            timeStamp = savedInstanceState.getLong("IbKeyDdController.timeStamp");
            Parcelable[] parcelables = savedInstanceState.getParcelableArray("IbKeyDdController.accounts");
            if (parcelables != null) {
                // The array returned from the bundle is typed Parcelable[] and cannot be cast to
                // DirectDebitAccount[], so its elements are copied into a typed array of the same
                // length.
                accounts = DirectDebitAccount.CREATOR.newArray(parcelables.length);
                System.arraycopy(parcelables, 0, accounts, 0, parcelables.length);
            }
            requestsBackStackId = savedInstanceState.getInt("IbKeyDdController.getRequestsBackStackId", requestsBackStackId);
            requestCount = savedInstanceState.getInt("IbKeyDdController.requestCount", requestCount);
            // Long.MIN_VALUE is the "no selection" marker written by onSaveState. The lookup only
            // succeeds if accounts were restored just above; otherwise it yields null.
            long authorizingRequestId = savedInstanceState.getLong("IbKeyDdController.authorizingRequestId");
            if (authorizingRequestId != Long.MIN_VALUE) {
                authorizingRequest = findRequestById(authorizingRequestId);
            }
            authorize = savedInstanceState.getBoolean("IbKeyDdController.authorize");
            long requestToUpdateId = savedInstanceState.getLong("IbKeyDdController.updatingRequestId");
            if (requestToUpdateId != Long.MIN_VALUE) {
                // When both ids are equal, the same object is reused, so both fields again refer
                // to one instance, as authorizeRequest left them before saving.
                updatingRequest = requestToUpdateId == authorizingRequestId ? authorizingRequest : findRequestById(requestToUpdateId);
            }
            long checkToShowId = savedInstanceState.getLong("IbKeyDdController.checkToShow");
            if (checkToShowId != Long.MIN_VALUE) {
                checkToShow = findCheckById(checkToShowId);
            }
            long checkToUpdateId = savedInstanceState.getLong("IbKeyDdController.checkToUpdate");
            if (checkToUpdateId != Long.MIN_VALUE) {
                // As with requests, a shared id keeps checkToShow and checkToUpdate pointing at
                // one instance.
                checkToUpdate = checkToShowId == checkToUpdateId ? checkToShow : findCheckById(checkToUpdateId);
            }
            //Rebuild fragment view state
            requestsFragment = (IbKeyDdAllRequestsFragment) fm.findFragmentByTag("requests");
            // The recreated list fragment gets its data and listener back. The expanded positions
            // saved by onSaveState are applied, or null if none were saved.
            if (requestsFragment != null) {
                int[] expandedPositions = savedInstanceState.getIntArray("IbKeyDdController.expandedRequestsPositions");
                showRequests(expandedPositions);
            }

            configFragment = (IbKeyDdConfigFragment) fm.findFragmentByTag("configuration");
            if (configFragment != null) {
                showConfiguration();
            }
            authFragment = (IbKeyDdAuthFragment) fm.findFragmentByTag("authorization");
            if (authFragment != null) {
                showAuthorization(authorizingRequest);
            }
            IbKeyDdThirdpartyFragment thirdFragment = (IbKeyDdThirdpartyFragment) fm.findFragmentByTag("thirdparty");
            if (thirdFragment != null) {
                thirdFragment.setOnIbKeyDdThirdpartyFragmentListener(this);
            }
            checkFragment = (IbKeyCheckDetailsFragment) fm.findFragmentByTag("check");
            // Details are only rebound when the shown check was found again in the restored
            // accounts.
            if (checkFragment != null && checkToShow != null) {
                showCheckDetails(checkToShow, imageFragment);
            }
        }
    }

    @Override
    protected String getControllerName() {
        return DirectDebitManager.NAME;
    }

    @Override
    protected IbKeyModel createModel() {
        return createDirectDebitManager();
    }

    /**
     * The model is the pre-authorization session obtained for this controller's transaction id.
     */
    protected DirectDebitManager createDirectDebitManager() {
        return getResourceHelper().getPreauthSession(getTransactionId());
    }

    @Override
    protected void registerListener() {
        ((DirectDebitManager) getModel()).setListener(this);
    }

    @Override
    protected void unregisterListener() {
        ((DirectDebitManager) getModel()).setListener(null);
    }

    @Override
    public void onResume2() {
        super.onResume2();
        // remove view stack and all data if ibkey was in background too long
        long elapsedTimeFromPause = SystemClock.elapsedRealtime() - timeStamp;
        // Example: paused at 100000 ms and resumed at 106000 ms gives 6000 > 5000, so the activity
        // finishes. Before any pause, timeStamp is Long.MAX_VALUE, the difference is hugely
        // negative, and nothing happens.
        if (elapsedTimeFromPause > MAX_BACKGROUND_MILLIS) {
            getActivity().finish();
        }
    }

    @Override
    public void onPause2() {
        super.onPause2();
        // elapsedRealtime keeps counting while the device sleeps, so sleep time counts as
        // background time.
        timeStamp = SystemClock.elapsedRealtime();
    }

    /**
     * Save data that will need to save when rotate or backgrounds
     */
    @Override
    protected void onSaveState(Bundle bundle) {
        // Each selection is saved as an id, or Long.MIN_VALUE when null, matching the checks in
        // the constructor. The objects themselves come back through the saved accounts array.
        bundle.putLong("IbKeyDdController.timeStamp", timeStamp);
        bundle.putParcelableArray("IbKeyDdController.accounts", accounts);
        bundle.putInt("IbKeyDdController.getRequestsBackStackId", requestsBackStackId);
        bundle.putInt("IbKeyDdController.requestCount", requestCount);
        bundle.putLong("IbKeyDdController.authorizingRequestId", authorizingRequest != null ? authorizingRequest.getId() : Long.MIN_VALUE);
        bundle.putBoolean("IbKeyDdController.authorize", authorize);
        bundle.putLong("IbKeyDdController.updatingRequestId", updatingRequest != null ? updatingRequest.getId() : Long.MIN_VALUE);
        bundle.putLong("IbKeyDdController.checkToShow", checkToShow != null ? checkToShow.getId() : Long.MIN_VALUE);
        bundle.putLong("IbKeyDdController.checkToUpdate", checkToUpdate != null ? checkToUpdate.getId() : Long.MIN_VALUE);
        // Expanded rows are only saved when the list fragment exists; otherwise the key is absent
        // and a restore passes null.
        if (requestsFragment != null) {

            bundle.putIntArray("IbKeyDdController.expandedRequestsPositions", requestsFragment.getExpandedPositions());
        }
    }

    @Override
    public BackHandling onBackPressed2() {
        // The base class handles back first; the direct debit rules below only apply when it did
        // not already handle it and go back.
        BackHandling result = super.onBackPressed2();
        if (!result.handledAndBack) {
            // ib key sub-fragments should reset the state when back button is pressed,
            // so the fragments would get recreated when back element is clicked from activity view stack.
            // first we have to check sub-fragments, handle back button for them if they are displayed at the moment
            // only then check top elements in the IbKey activity view stack
            if (authFragment != null && authFragment.isVisible()) {
                // Dropping the selection means a later selection creates a fresh authorization
                // fragment instead of reusing this state.
                authorizingRequest = null;
                result = BackHandling.HANDLED_AND_BACK;
            }
            // This check is independent of the authorization branch above. When the check fragment
            // is not visible, the alert-id switch runs whatever that branch set.
            if (checkFragment != null && checkFragment.isVisible()) {
                checkToShow = null;
                result = BackHandling.HANDLED_AND_BACK;
            } else {
                switch (getAlertId()) {
                    case 16: // load failed
                    case 17: // request failed
                    case 19: // authorize-deny failed
                        // going back from failure alerts should finish the activity
                        getActivity().finish();
                        result = BackHandling.HANDLED_AND_NOTBACK;
                        break;
                    // Leaving the authorize or deny result pops the whole "authDeny" entry,
                    // including the authorization screen. It then refreshes that request by id so
                    // the list shows its new status.
                    case 18: // authorize-deny done
                        // going back from authorize-deny results dialog
                        // should pop the fragment stack to get to the up-level
                        getFragmentManager().popBackStack("authDeny", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        result = BackHandling.HANDLED_AND_NOTBACK;

                        // A null PIN asks the model to reuse its current session; false means it
                        // could not start, so the list PIN 7 is requested instead.
                        if (!((DirectDebitManager) getModel()).requestGetRequestById(authorizingRequest.getId(), null)) {
                            // the model could not start without a PIN, so request one
                            requestPin(7, true, title, R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
                        } else {
                            // The authorization is over, so the request moves from authorizing to
                            // updating. The list row shows it as updating until
                            // onRequestByIdResult arrives.
                            updatingRequest = authorizingRequest;
                            authorizingRequest = null;
                            updatingRequest.setUpdating(true);
                            requestsFragment.notifyDataItemChanged(updatingRequest);
                        }
                        break;
                    case 20: // sign up
                        result = BackHandling.HANDLED_AND_BACK;
                        break;

                }
            }
        }
        return result;
    }

    /**
     * pinRequestId selects the operation, and requestDialogId is the back stack id of the PIN
     * dialog, or negative when there is none to pop.
     */
    @Override
    protected void onPinResult(int pinRequestId, int requestDialogId, final String pin) {
        IbKeyModel model;
        switch (pinRequestId) {
            case 7: // get requests
                // showProgress returns false while a progress dialog already exists, which blocks
                // a second submission from fast clicks.
                if (showProgress()) {
                    // The dialog is not popped here but in onRequestsResult, after the list has
                    // loaded.
                    requestsBackStackId = requestDialogId;
                    // updateModel stores whatever handleModelUpdate returns, so the model is read
                    // again after it rather than before.
                    updateModel();
                    model = getModel();
                    // A false return means the model refused to start; it is only logged, and no
                    // progress is hidden here.
                    if (!((DirectDebitManager) model).requestGetRequests(requestCount, new SecureString(pin))) {
                        log.error("IbKeyDdModel.getRequests(PIN,...) is not stared, so another Action is running in the Model, but Model is brand new.  Something is not ok.");
                    }
                } else {
                    log.warning("IbKeyDdController.onPinResult() for Get Requests ignored - progressFragment exist. fast clicks?");
                }
                break;
            case 8: // get request by id
                // pop the PIN dialog and everything stacked above it
                if (requestDialogId >= 0) {
                    getFragmentManager().popBackStack(requestDialogId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                updateModel();
                model = getModel();
                // updatingRequest must be non-null here; authorizeRequest, the authorize-deny back
                // handling, or a session-missing result leaves it set.
                if (!((DirectDebitManager) model).requestGetRequestById(updatingRequest.getId(), new SecureString(pin))) {
                    log.error("IbKeyDdModel.getRequestById(PIN,...) is not stared, so another Action is running in the Model, but Model is brand new.  Something is not ok.");
                }
                break;
            case 9: // authorize or deny
                if (showProgress()) {
                    updateModel();
                    model = getModel();
                    // Sends the authorize or deny choice stored by onAuthorizeClicked or
                    // onDenyClicked, for the request opened in authorizeRequest.
                    if (!((DirectDebitManager) model).requestAuthorizeDeny(authorize, authorizingRequest, new SecureString(pin))) {
                        log.error("IbKeyDdModel.authorizeDenyRequest(PIN,...) is not stared, so another Action is running in the Model, but Model is brand new.  Something is not ok.");
                    }
                } else {
                    log.warning("IbKeyDdController.onPinResult() for Disable Card ignored - progressFragment exist. fast clicks?");
                }
                break;
            case 10: // get check by id
                if (requestDialogId >= 0) {
                    getFragmentManager().popBackStack(requestDialogId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                updateModel();
                model = getModel();
                // checkToUpdate is set by showCheck or kept from a session-missing result in
                // onCheckByIdResult.
                if (!((DirectDebitManager) model).requestCheckById(checkToUpdate.getId(), new SecureString(pin))) {
                    log.error("IbKeyDdModel.getCheckById(PIN,...) is not stared, so another Action is running in the Model, but Model is brand new.  Something is not ok.");
                }
                break;
            default:
                log.error("Unexpected PIN request id = " + pinRequestId + " arrived.");
        }
    }

    @Override
    protected boolean onPinCancelled(int pinRequestCode) {
        // Each case undoes the state set up before that PIN was requested, so no row is left
        // marked as updating.
        switch (pinRequestCode) {
            case 8: // get request by id
                if (authorizingRequest != null) {
                    authorizingRequest = null;
                    // Without refreshed details, the authorization screen is closed together with
                    // its whole "authDeny" back stack entry.
                    getFragmentManager().popBackStack("authDeny", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                //updatingRequest may have been set to null in onRequestByIdResult(...)
                if (updatingRequest != null) {
                    updatingRequest.setUpdating(false);
                    requestsFragment.notifyDataItemChanged(updatingRequest);
                    updatingRequest = null;
                } else {
                    log.error("Get PIN is cancelled for GetRequestById, but requestToUpdate is null. This is a contradicting state and should not happen.");
                }
                // Case 8 returns true directly, without calling super, unlike the other cases,
                // which fall through to super.onPinCancelled.
                return true;

            case 10: // get check by id
                if (checkToShow != null) {
                    //even if the checkToUpdate is null - the show means we want to go back
                    checkToShow = null;
                    onBackPressed2();
                }
                if (checkToUpdate != null) {
                    // The row stops showing as updating and is redrawn; checkToUpdate must be set
                    // again by showCheck before another fetch.
                    checkToUpdate.setUpdating(false);
                    requestsFragment.notifyDataItemChanged(checkToUpdate);
                    checkToUpdate = null;
                } else {
                    log.error("Get PIN is cancelled for GetCheckById, but checkToShow is null. This is a contradicting state and should not happen.");
                }
                break;
            case 7: // get requests
            case 9: // authorize or deny
                //ignored
                break;
            default:
                log.error("Unexpected PIN request id = " + pinRequestCode + " arrived in Direct Debit onRequestPinCancelled(...).");
        }

        return super.onPinCancelled(pinRequestCode);
    }

    /**
     * Determines the title to use for the header and each popup. The
     * string depends whether direct debit and deposit checks are available:
     * both, only checks, or otherwise just Direct Debit.
     *
     * @return resource identifier for the title string.
     */
    private int resolveTitle() {
        Logger2 log = AppContext.getEnvironment().getConnectionInfo();
        // The same two feature checks decide the title. Example: direct debit on and checks off
        // gives IBKEY_DIRECTDEBIT_TITLE, checks only gives IBKEY_DIRECTDEBIT_TITLE_CHECK, both
        // gives IBKEY_DIRECTDEBIT_TITLE_BOTH.
        boolean direcDebit = Control.getInstance().getIbKeyFeatures().isDirectDebitAvailable(IbKeyModel.isActive(), log);

        boolean depositCheck = Control.getInstance().getIbKeyFeatures().isDepositCheckAvailable(IbKeyModel.isActive(), log);
        if (!direcDebit && !depositCheck) {
            // With neither feature available, an alert is logged but the direct debit title is
            // still returned, so the controller keeps working.
            AppLog.logAlert("DirectDebit Controller is created, but neither DirectDebit nor DepositCheck is available.");
            return R.string.IBKEY_DIRECTDEBIT_TITLE;
        }
        if (!depositCheck)
            return R.string.IBKEY_DIRECTDEBIT_TITLE;
        if (!direcDebit)
            return R.string.IBKEY_DIRECTDEBIT_TITLE_CHECK;
        return R.string.IBKEY_DIRECTDEBIT_TITLE_BOTH;
    }

    /**
     * Updates the model and registers this controller as its listener.
     */
    private void updateModel() {
        // The mapper runs on the model handed to it and makes this controller its listener. The
        // model handleModelUpdate returns becomes the controller's model.
        setModel((DirectDebitManager) handleModelUpdate(getModel(), new Mapper<DirectDebitManager, Boolean>() {
            @Override
            public Boolean apply(DirectDebitManager model) {
                model.setListener(IbKeyDirectDebitController.this);
                return true;
            }
        }));
    }

    /**
     * Linear search over every account's requests that returns the first id match. It gives null
     * when accounts were never loaded or the id is absent, and callers must handle that.
     */
    private DirectDebitRequest findRequestById(long id) {
        if (accounts != null) {
            for (DirectDebitAccount account : accounts) {
                for (DirectDebitRequest request : account.getRequests()) {
                    if (id == request.getId()) {
                        return request;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same search as findRequestById, but over each account's extras, which hold the deposit
     * checks.
     */
    private DirectDebitCheck findCheckById(long id) {
        if (accounts != null) {
            for (DirectDebitAccount account : accounts) {
                for (DirectDebitCheck extra : account.getExtras()) {
                    if (id == extra.getId()) {
                        return extra;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Shows the requests provided by the {@link #accounts} in the requests
     * fragment and registers this controller as its listener.
     *
     * @param expandedPositions position of expanded requests
     */
    private void showRequests(int... expandedPositions) {
        if (accounts != null) {
            // Data is only bound after a load, but the listener is always set so clicks reach this
            // controller.
            requestsFragment.setDataItems(accounts, expandedPositions);
        }
        requestsFragment.setOnIbKeyDirectDebitRequestsFragmentListener(this);
    }

    private void showConfiguration() {
        configFragment.setOnIbKeyDirectDebitConfigFragmentListener(this);
        if (accounts != null) {
            configFragment.setAccounts(accounts);
        }
    }

    private void showAuthorization(DirectDebitRequest auth) {
        authFragment.setRequest(auth);
        authFragment.setOnIbKeyDirectDebitRequestsFragmentListener(this);
    }

    private void showCheckDetails(DirectDebitCheck check, ImageFragment imageFile) {
        // The cached images may be null if they were never fetched; the details fragment receives
        // them as they are.
        ImageFragment.CheckImage checkImages = imageFile.getCheckImages(check.getId());
        checkFragment.setCheck(check, checkImages);
    }

    private void addRequestsFragment() {
        // The fragment is built with the title and requestsMode, gets its data before it is shown,
        // and starts with no expanded rows.
        requestsFragment = IbKeyDdAllRequestsFragment.createFragment(title, requestsMode);
        showRequests(new int[0]);
        replaceFragment(requestsFragment, "requests");
    }

    private void addConfigFragment() {
        // The config fragment is reused if it already exists, and is rebound to the latest
        // accounts each time.
        if (configFragment == null) {
            configFragment = new IbKeyDdConfigFragment();
        }
        showConfiguration();
        replaceFragment(configFragment, "configuration", true);
    }

    private void authorizeRequest(DirectDebitRequest selRequest) {
        // The row is first refreshed by id without a PIN. The authorization screen only opens if
        // the model accepted that call; otherwise the list PIN 7 is requested.
        if (((DirectDebitManager) getModel()).requestGetRequestById(selRequest.getId(), null)) {
            authorizingRequest = selRequest;
            updatingRequest = selRequest;
            selRequest.setUpdating(true);
            requestsFragment.notifyDataItemChanged(selRequest);
            //the new authFragment needs its request and listener set
            authFragment = IbKeyDdAuthFragment.createFragment(selRequest.getParent().getDisplayName());
            showAuthorization(selRequest);
            // The "authDeny" back stack name lets result handling and PIN cancel pop this screen
            // and everything above it in one call.
            replaceFragment(authFragment, "authorization", true, "authDeny");
        } else
            requestPin(7, true, title, R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
    }

    private void showCheck(DirectDebitCheck check) {
        ImageFragment.CheckImage checkImages = imageFragment.getCheckImages(check.getId());
        // A fetch is needed when the check has no details yet or no images are cached. Example: a
        // check seen before with both details and images goes straight to the else branch without
        // a model call.
        if (!check.hasDetails() || checkImages == null) {
            if (((DirectDebitManager) getModel()).requestCheckById(check.getId(), null)) {
                // The details screen opens at once with whatever is known; onCheckByIdResult fills
                // it in when checkToShow still matches.
                checkToShow = check;
                checkToUpdate = check;
                check.setUpdating(true);
                requestsFragment.notifyDataItemChanged(check);
                if (checkFragment == null) {
                    checkFragment = IbKeyCheckDetailsFragment.createFragment();
                }
                checkFragment.setCheck(check, checkImages);
                replaceFragment(checkFragment, "check", true);
            } else {
                requestPin(7, true, title, R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
            }
        } else {
            if (checkFragment == null) {
                checkFragment = IbKeyCheckDetailsFragment.createFragment();
            }
            checkToShow = check;
            checkFragment.setCheck(check, checkImages);
            replaceFragment(checkFragment, "check", true);
        }
    }

    /**
     * Finishes the activity and opens account management.
     */
    private void openAccountManagement() {
        // The activity is finished and the model's status text is shown as a message.
        getActivity().finish();
        UiUtils.showMessage(((DirectDebitManager) getModel()).getStatusText());
    }

    /**
     * Creates and shows the third party dialog.
     */
    private void showThirdpartyDialog() {
        IbKeyDdThirdpartyFragment fragment = new IbKeyDdThirdpartyFragment();
        fragment.setOnIbKeyDdThirdpartyFragmentListener(this);
        fragment.show(getFragmentManager(), "thirdparty");
    }


    /********************************** Listener Callbacks *********************************/

    @Override
    public void onPositiveButtonClick(int alertId) {
        // The result and failure alerts route through the activity's back button, so
        // onBackPressed2 applies the per-alert rules: it finishes on failures and pops "authDeny"
        // on done.
        switch (alertId) {
            case 18: // authorize-deny done
                getActivity().onBackPressed();
                break;
            case 19: // authorize-deny failed
            case 17: // request failed
            case 16: // load failed
                // fall back and finish current activity
                getActivity().onBackPressed();
                break;
            case 20:  //Sign Up button
                openAccountManagement();
                break;
            default:
                super.onPositiveButtonClick(alertId);
        }
    }


    @Override
    public void onItemSelected(DirectDebitListItem item, View view) {
        // Item types follow the list fragment: 5 configuration, 6 load more, 3 request, 9 check;
        // other types are ignored.
        int type = item.getItemType();
        switch (type) {
            case 5: // configuration
                addConfigFragment();
                break;
            case 6: // load more
                // Load more asks for the grown requestCount without a PIN. Example: after two
                // loads it is 15; if the model refuses, the list PIN 7 is requested.
                if (((DirectDebitManager) getModel()).requestGetRequests(requestCount, null)) {
                    showProgress();
                } else {
                    requestPin(7, true, title, R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
                }
                break;
            case 3: // request
                authorizeRequest((DirectDebitRequest) item);
                break;
            case 9: // check
                showCheck((DirectDebitCheck) item);
                break;
            default:
                //do nothing
                break;
        }
    }

    /**
     * config icon was clicked
     */
    @Override
    public void onConfigClicked() {
        addConfigFragment();
    }

    @Override
    public void onAccountSelected(DirectDebitAccount account, View anchor) {
        // Alert 20 offers sign-up; its positive button leads to openAccountManagement, and back
        // simply dismisses it.
        showAlert(20, true, AppResources.getString(R.string.IBKEY_DIRECTDEBIT_SIGNUP_TITLE), AppResources.getString(R.string.IBKEY_DIRECTDEBIT_SIGNUP_CONTENT), IbKeyAlertFragment.signupImage(), R.string.SIGN_UP, 0);
    }

    /**
     * Click on help icon; shows the third party dialog.
     */
    @Override
    public void onHelpClicked() {
        showThirdpartyDialog();
    }

    @Override
    public void onAuthorizeClicked(long requestId) {
        // The flag is stored before asking for PIN 9. The request sent is authorizingRequest, not
        // this id.
        authorize = true;
        requestPin(9, true, 0, R.string.IBKEY_DIRECTDEBIT_AUTH_PIN_TITLE, R.string.IBKEY_DEBITCARD_AUTHORIZE, true, null);
    }

    @Override
    public void onDenyClicked(long requestId) {
        authorize = false;
        requestPin(9, true, 0, R.string.IBKEY_DIRECTDEBIT_AUTH_PIN_TITLE, R.string.DENY, true, null);
    }

    @Override
    public void onActionClicked(IbKeyDdThirdpartyFragment fragment) {
        AppLog.warn("onActionButtonClicked() at IbkeyDdThirdpartyFragment. Opening Account Management.");
        // The dialog is dismissed before the activity is finished.
        fragment.dismiss();
        openAccountManagement();
    }

    /******************************* DD Model Callbacks *************************************/
    @Override
    public void onRequestsResult(DirectDebitGetRequestsAction.GetRequestsResult requestsResult) {
        // A null result is ignored before hideProgress, so any progress dialog stays shown.
        if (requestsResult == null) {
            return;
        }
        hideProgress();
        if (requestsResult.hasError()) {
            // A missing session asks for PIN 7 again, whose result retries the load with a new
            // PIN.
            if (requestsResult.isSessionMissing()) {
                log.warning("Invalid session during requesting transactions. Retrying with new session.");
                requestPin(7, true, title, R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
            } else {
                // Alert 16 is a load failure; its button or back finishes the activity.
                showErrorAlert(requestsResult.getErrorMessage(), 16, false);
            }
        } else {
            // The whole accounts array is replaced, so every later lookup by id searches the new
            // data.
            accounts = requestsResult.getAccounts();
            //if the request is coming from PIN dialog from the pop-up menu, then we have to take additional steps - for the popBackStack(...) of the dialog before loading all data
            if (requestsBackStackId >= 0) {
                // The list was loaded from the PIN dialog, so that dialog and everything above it
                // are popped; on the first load the requests fragment is made after it.
                getFragmentManager().popBackStack(requestsBackStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                requestsBackStackId = -1;
            }
            // The first successful load creates the list fragment; later loads only rebind data.
            if (requestsFragment == null) {
                addRequestsFragment();
            } else {
                requestsFragment.setDataItems(accounts);
            }
            //Bump up the number of records for next request
            requestCount += 5;
        }
    }

    @Override
    public void onRequestByIdResult(DirectDebitGetRequestByIdAction.GetRequestByIdResult requestByIdResult) {
        if (requestByIdResult == null) {
            return;
        }

        // Unlike the list load, no progress is hidden here, because by-id refreshes only mark the
        // row as updating.
        if (requestByIdResult.hasError()) {
            if (requestByIdResult.isSessionMissing()) {
                log.warning("Invalid session during requesting transaction for id. Retrying with new session.");
                // PIN case 8 leaves updatingRequest set, so onPinResult can send the same id
                // again.
                requestPin(8, true, R.string.IBKEY_DIRECTDEBIT_REQUEST_BYID_PIN_TITLE, R.string.SUBMIT, true, null);
            } else {
                updatingRequest = null;
                authorizingRequest = null;
                // Alert 17 is a request failure, and going back from it finishes the activity.
                showErrorAlert(requestByIdResult.getErrorMessage(), 17, false);
            }
        } else {
            long idArrived = requestByIdResult.getRequest().requestId;
            // If the arrived id differs from the row being updated, the matching request is looked
            // up in the loaded accounts instead.
            if (updatingRequest.getId() != idArrived) {
                log.error("requestToUpdate.id != arrivedRequest.id in onGetRequestByIdResult(...) - It is strange.");
                updatingRequest = findRequestById(idArrived);
            }
            if (updatingRequest == null) {
                log.error("DD Request(id = " + requestByIdResult.getRequest().requestId +
                        ") arrived, but we don't have it in our list. It is dropped and requesting all from server. - It is strange.");
                // An unknown request triggers a full list reload without a PIN, falling back to
                // PIN 7 if the model refuses.
                if (((DirectDebitManager) getModel()).requestGetRequests(requestCount, null)) {
                    showProgress();
                } else {
                    requestPin(7, true, title, R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
                }
            } else {
                updatingRequest.updateFrom(requestByIdResult.getRequest());
                requestsFragment.notifyDataItemChanged(updatingRequest);
                // When the authorization screen shows this same request, it is given the refreshed
                // object, so its buttons act on current data.
                if (authorizingRequest != null && authorizingRequest.getId() == updatingRequest.getId()) {
                    authorizingRequest = updatingRequest;
                    authFragment.setRequest(authorizingRequest);
                }
            }
            // Cleared on every success path, which ends the refresh; a later refresh needs a new
            // selection.
            updatingRequest = null;
        }
    }

    @Override
    public void onCheckByIdResult(DetailsByIdAction.DetailsResult detailsResult) {
        if (detailsResult == null) {
            return;
        }

        if (detailsResult.hasError()) {
            if (detailsResult.isSessionMissing()) {
                log.warning("Invalid session during requesting check for id. Retrying with new session.");
                // PIN case 10 keeps checkToUpdate, so onPinResult can resend the fetch for the
                // same check.
                requestPin(10, true, R.string.IBKEY_DIRECTDEBIT_CHECK_BYID_PIN_TITLE, R.string.SUBMIT, true, null);
            } else {
                checkToUpdate = null;
                checkToShow = null;
                showErrorAlert(detailsResult.getErrorMessage(), 17, false);
            }
        } else {
            long idArrived = detailsResult.getDetails().requestId;
            // A mismatched id is resolved against the accounts; null then means the check is
            // unknown and a full reload starts.
            if (checkToUpdate.getId() != idArrived) {
                log.error("checkToShow.id != arrivedCheck.id in onGetCheckByIdResult(...) - It is strange.");
                checkToUpdate = findCheckById(idArrived);
            }
            if (checkToUpdate == null) {
                log.error("Check Details (id = " + detailsResult.getDetails().requestId +
                        ") arrived, but we don't have it out list. It is dropped and requesting all from server. - It is strange.");
                if (((DirectDebitManager) getModel()).requestGetRequests(requestCount, null)) {
                    showProgress();
                } else {
                    requestPin(7, true, title, R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
                }
            } else {
                checkToUpdate.loadFields(detailsResult.getDetails());
                // The raw image data and signature are cached under the check's id, so showCheck
                // can later open it without fetching.
                ImageFragment.CheckImage checkImages = new ImageFragment.CheckImage(detailsResult.getRawData(), detailsResult.getSignature());
                imageFragment.addCheckImages(checkImages, detailsResult.getDetails().requestId);
                requestsFragment.notifyDataItemChanged(checkToUpdate);
                // The open details screen is only updated when it shows this same check.
                if (checkToShow != null && checkToShow.getId() == checkToUpdate.getId()) {
                    checkToShow = checkToUpdate;
                    checkFragment.setCheck(checkToShow, checkImages);
                }
            }
            // Cleared after every success path, including the reload branch.
            checkToUpdate = null;
        }
    }

    @Override
    public void onAuthorizeDenyResult(DirectDebitAuthorizeDenyAction.AuthorizeDenyResult authorizeDenyResult) {
        if (authorizeDenyResult == null) {
            return;
        }
        // A null result returns before hideProgress, matching onRequestsResult.
        hideProgress();
        if (authorizeDenyResult.hasError()) {
            // Alert 19 is an authorize or deny failure; its button or back finishes the activity.
            showErrorAlert(authorizeDenyResult.getErrorMessage(), 19, false);
        } else {
            // plural texts when the request has children
            boolean plural = authorizingRequest.getRelated().length > 0;

            if (authorize) {
                // When authorizing, a true getAuthorized result shows the pending review alert,
                // and false shows the authorized success alert. Deny always shows the denied
                // alert. All of them use alert id 18.
                if (authorizeDenyResult.getAuthorized()) {
                    int titleId = R.string.IBKEY_DIRECTDEBIT_AUTH_CSRREVIEW_TITLE;
                    int messageRes = plural ? R.string.IBKEY_DIRECTDEBIT_AUTH_CSRREVIEW_MESSAGE_P : R.string.IBKEY_DIRECTDEBIT_AUTH_CSRREVIEW_MESSAGE_S;

                    showAlert(18, true, 0, false, AppResources.getString(titleId), AppResources.getString(messageRes), null
                            , IbKeyAlertFragment.pendingImage(), R.attr.colorAccent, R.string.DONE, 0);
                } else {
                    int titleId = plural ? R.string.IBKEY_DIRECTDEBIT_AUTH_AUTHORIZED_TITLE_P : R.string.IBKEY_DIRECTDEBIT_AUTH_AUTHORIZED_TITLE_S;
                    int messageRes = plural ? R.string.IBKEY_DIRECTDEBIT_AUTH_AUTHORIZED_MESSAGE_P : R.string.IBKEY_DIRECTDEBIT_AUTH_AUTHORIZED_MESSAGE_S;
                    showAlert(18, true, AppResources.getString(titleId), AppResources.getString(messageRes), IbKeyAlertFragment.successImage(), R.string.DONE, 0);
                }
            } else {
                int titleId = R.string.IBKEY_DIRECTDEBIT_AUTH_DENIED_TITLE;
                int messageRes = R.string.IBKEY_DIRECTDEBIT_AUTH_DENIED_MESSAGE;
                showAlert(18, true, 0, false, AppResources.getString(titleId), AppResources.getString(messageRes), null, IbKeyAlertFragment.deniedImage(), R.attr.icon_tint, R.string.DONE, 0);
            }
        }
    }
}
