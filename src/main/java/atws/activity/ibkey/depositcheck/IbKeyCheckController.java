/*
 * Runs a check deposit from the form to the result screen. The deposit form is built from the
 * model's accounts, and each side of the check is captured by a separate activity whose image
 * bytes are kept unscaled. On submit, the amount and both images are validated and a PIN is
 * requested; the PIN callback then starts the deposit on the CheckModel and shows the processing
 * screen. The model reports back through onUploadResult and then onDepositResult, and the second
 * of these swaps in an accepted or failed screen. Amount, images, account and result details go
 * into the Bundle in onSaveState and are restored in the constructor, which reattaches listeners
 * and data to fragments found by tag.
 */
package atws.activity.ibkey.depositcheck;

import AlvoVik.ResultCode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.activity.ibkey.directdebit.ImageFragment;
import atws.app.R;
import atws.ibkey.IbKeyErrorEntry;
import atws.ibkey.IbKeyValidationResult;
import atws.directdebit.DirectDebitAccount;
import atws.ibkey.check.CheckModel;
import atws.ibkey.check.DirectDebitCheck;
import atws.ibkey.check.ResultAction;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.util.UiUtils;

import com.ib.ibkey.Labeled;
import com.ib.ibkey.model.IbKeyModel;
import com.ib.settings.SecureString;
import com.ib.util.Mapper;

/**
 * Drives the IB Key check deposit flow: capturing the check images, PIN entry, upload and deposit result screens.
 */
public class IbKeyCheckController extends IbKeyFragmentController implements CheckModel.CheckListener, IbKeyCheckDepositFragment.OnDepositListener {
    /**
     * Screen fragments; after a restore each is looked up by tag and is null if that screen was
     * never added.
     */
    private IbKeyCheckDepositFragment depositFragment;
    private IbKeyCheckProcessingFragment processingFragment;
    private IbKeyCheckAcceptedFragment acceptedFragment;
    private Fragment failedFragment;
    
    /**
     * NaN marks "no amount": onSaveState skips it, and it is set to NaN once a deposit starts.
     */
    private double amount;
    private DirectDebitAccount account;
    /**
     * Raw bytes returned by the capture activity, null until that side is captured; uploaded as is
     * and only decoded to scaled bitmaps for display.
     */
    private byte[] checkFront;
    private byte[] checkBack;
    /**
     * Filled from the deposit outcome; its parent is set from the separately held account each
     * time it is obtained or restored.
     */
    private DirectDebitCheck checkDetails;
    /**
     * Display size in pixels, read once in the constructor and used as the bound for every image
     * decode.
     */
    private final int screenWidth;
    private final int screenHeight;
    
    @Override
    protected IbKeyModel createModel() {
        return createCheckModel();
    }
    
    @Override
    protected String getControllerName() {
        return CheckModel.TYPE;
    }
    
    protected CheckModel createCheckModel() {
        // The model is looked up by this controller's transaction id; createModel delegates here.
        return getResourceHelper().getBalanceSession(getTransactionId());
    }
    
    @Override
    protected void registerListener() {
        final CheckModel model = (CheckModel)getModel();
        // Model callbacks such as onUploadResult and onDepositResult reach this controller only
        // while it is set as the listener.
        model.setListener(this);
    }
    
    @Override
    protected void unregisterListener() {
        final CheckModel model = (CheckModel)getModel();
        model.setListener(null);
    }
    
    public IbKeyCheckController(Bundle savedState, IbKeyActivity activity, int containerId) {
        super(savedState, activity, containerId);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        
        FragmentManager fm = getFragmentManager();
        // A null state means a fresh start that builds the form; otherwise fields and fragments
        // are rebuilt from the saved state.
        if (null == savedState) {
            DirectDebitAccount[] accounts = ((CheckModel)getModel()).getAccounts();
            // With null or empty accounts no form is added and an error alert is shown instead.
            if ((accounts != null) && (accounts.length > 0)) {
                // The default account comes from settings, which onSubmit updates after a valid
                // submission.
                depositFragment = IbKeyCheckDepositFragment.createFragment(accounts, ApplicationSettings.instance.getIbKeyCheckDefaultAccount());
                fm.beginTransaction().add(containerId, depositFragment, DEPOSIT_CHECK_TAG).commit();
                depositFragment.setOnIbKeyCheckDepositFragmentListener(this);
            } else {
                log.logDebug("IbKeyCheckController is created while accounts returned by IB Key lib is " + accounts);
                this.showErrorAlert(new IbKeyErrorEntry(ResultCode.ERROR));
            }
        } else {
            // NaN is the fallback because onSaveState omits an amount that is NaN.
            amount = savedState.getDouble(KEY_CHECK_AMOUNT, Double.NaN);
            checkFront = savedState.getByteArray(KEY_CHECK_FRONT);
            checkBack = savedState.getByteArray(KEY_CHECK_BACK);
            account = savedState.getParcelable(KEY_ACCOUNT);
            checkDetails = savedState.getParcelable(KEY_CHECK_DETAILS);
            if (checkDetails != null) {
                checkDetails.setParent(account);
            }
            
            // Fragments come back from the FragmentManager by tag; bitmaps are not saved, so
            // images are decoded again from the restored bytes.
            depositFragment = (IbKeyCheckDepositFragment)fm.findFragmentByTag(DEPOSIT_CHECK_TAG);
            if (depositFragment != null) {
                depositFragment.setOnIbKeyCheckDepositFragmentListener(this);
                showCheckImages();
            }
            processingFragment = (IbKeyCheckProcessingFragment)fm.findFragmentByTag(PROCESSING_CHECK_TAG);
            acceptedFragment = (IbKeyCheckAcceptedFragment)fm.findFragmentByTag(ACCEPTED_CHECK_TAG);
            // The accepted screen gets its check details and images again, since these are set
            // directly on the fragment.
            if (acceptedFragment != null) {
                ImageFragment.CheckImage image = new ImageFragment.CheckImage(checkFront, checkBack);
                acceptedFragment.setCheck(checkDetails, image);
            }
            failedFragment = fm.findFragmentByTag(FAILED_CHECK_TAG);
        }
    }

    /**
     * Decodes each side that has bytes, scaled to the screen size, and skips any side not yet
     * captured.
     */
    private void showCheckImages() {
        if (checkFront != null) {
            Bitmap scaledFront = UiUtils.decodeScaledBytes(checkFront, screenWidth, screenHeight);
            depositFragment.setCheckFront(scaledFront);
        }
        if (checkBack != null) {
            Bitmap scaledBack = UiUtils.decodeScaledBytes(checkBack, screenWidth, screenHeight);
            depositFragment.setCheckBack(scaledBack);
        }
    }
    
    private int showProcessingFragment() {
        processingFragment = new IbKeyCheckProcessingFragment();
        return replaceFragment(processingFragment, PROCESSING_CHECK_TAG, false);
    }
    
    /**
     * A non-null check result shows the accepted screen with both images. Otherwise the failed
     * screen shows the error messages and only the front image.
     */
    private int showDepositResult(ResultAction.ResultOutcome outcome) {
        ImageFragment.CheckImage image = new ImageFragment.CheckImage(checkFront, checkBack);
        checkDetails = outcome.getCheckResult();
        if (checkDetails != null) {
            checkDetails.setParent(account);
            acceptedFragment = IbKeyCheckAcceptedFragment.createFragment();
            acceptedFragment.setCheck(checkDetails, image);
            return replaceFragment(acceptedFragment, ACCEPTED_CHECK_TAG);
        } else {
            failedFragment = IbKeyCheckFailedFragment.createFragment(outcome.getErrorMessages(), UiUtils.decodeScaledBytes(checkFront, screenWidth, screenHeight));
            return replaceFragment(failedFragment, FAILED_CHECK_TAG);
        }
    }
    
    @Override
    protected void onSaveState(Bundle state) {
        super.onSaveState(state);
        
        //Save fields.
        if (!Double.isNaN(amount)) {
            state.putDouble(KEY_CHECK_AMOUNT, amount);
        }
        if (checkFront != null) {
            state.putByteArray(KEY_CHECK_FRONT, checkFront);
        }
        if (checkBack != null) {
            state.putByteArray(KEY_CHECK_BACK, checkBack);
        }
        if (account != null) {
            state.putParcelable(KEY_ACCOUNT, account);
        }
        if (checkDetails != null) {
            state.putParcelable(KEY_CHECK_DETAILS, checkDetails);
        }
    }
    
    @Override
    public BackHandling onBackPressed2() {
        // The base handling runs first, and this only acts when it has not already handled the
        // press.
        BackHandling handling = super.onBackPressed2();
        if (!handling.handledAndBack) {
            // The processing, accepted and failed screens, as well as alert id 1, are end states,
            // so back closes the activity instead of returning to the form.
            if (((processingFragment != null) && processingFragment.isVisible()) ||
                    ((acceptedFragment != null) && acceptedFragment.isVisible()) ||
                    ((failedFragment != null) && failedFragment.isVisible()) ||
                    getAlertId() == 1) {
                getActivity().finish();
                handling = BackHandling.HANDLED_AND_NOTBACK;
            }
        }
        return handling;    
    }
    
    /**
     * Returns new bytes only for RESULT_OK with data whose result code extra is SuccessVideo or
     * SuccessStillCamera. Every other case logs and returns the previous image, so cancelling a
     * retake of the front keeps the earlier front.
     */
    private byte[] parseMiSnapResult(byte[] image, int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                String miSnapResultCode = null;
                if ( data != null ) {
                    miSnapResultCode = data.getStringExtra("com.lanlazo.misnap.ResultCode");
                    if ("SuccessVideo".equals(miSnapResultCode) || "SuccessStillCamera".equals(miSnapResultCode)) {
                        log.logWithFlag("onMiSnapResult - RESULT_OK - " + miSnapResultCode, true);
                        return data.getByteArrayExtra("com.lanlazo.misnap.PICTURE");
                    } else {
                        log.logDebug("onMiSnapResult() with invalid miSnapResultCode = " + miSnapResultCode);
                    }
                } else {
                    log.logDebug("onMiSnapResult() with RESULT_OK but data is null.");
                }
                break;
            case Activity.RESULT_CANCELED:
                String miSnapResultCode2 = null;
                if ( data != null ) {
                    miSnapResultCode2 = data.getStringExtra("com.lanlazo.misnap.ResultCode");
                }
                log.logWithFlag("onMiSnapResult() with RESULT_CANCELED - miSnapResultCode = " + miSnapResultCode2, true);
        }
        return image;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request codes 0 and 1 match those passed by onCheckFrontClicked and
            // onCheckBackClicked.
            case 0: // front side of the check
                // The validity flag is set only when bytes exist, so cancelling the first capture
                // leaves the side null and the flag untouched.
                checkFront = parseMiSnapResult(checkFront, resultCode, data);
                if (checkFront != null) {
                    Bitmap scaledFront = UiUtils.decodeScaledBytes(checkFront, screenWidth, screenHeight);
                    depositFragment.setCheckFront(scaledFront);
                    depositFragment.setCheckFrontValid(true);
                }
                break;
            case 1: // back side of the check
                checkBack = parseMiSnapResult(checkBack, resultCode, data);
                if (checkBack != null) {
                    Bitmap scaledBack = UiUtils.decodeScaledBytes(checkBack, screenWidth, screenHeight);
                    depositFragment.setCheckBack(scaledBack);
                    depositFragment.setCheckBackValid(true);
                }
                break;
        }
    }
    
    @Override
    protected void onPinResult(int actionId, int status, String pin) {
        switch (actionId) {
            case 11: // check deposit confirmed with PIN
                // The model returned by handleModelUpdate replaces the current one, and the mapper
                // makes this controller its listener before the deposit starts.
                setModel((CheckModel)handleModelUpdate(getModel(), new Mapper<CheckModel, Boolean>() {
                    @Override
                    public Boolean apply(CheckModel model) {model.setListener(IbKeyCheckController.this); return true;}}));
                // Uses the account and amount stored by onSubmit. On success the processing screen
                // opens with the upload step in progress and the amount is cleared to NaN. A false
                // return is only logged.
                if (((CheckModel)getModel()).startDepositCheck(new SecureString(pin), account.getAccountId(), amount, checkFront, checkBack)) {
                    showProcessingFragment();
                    // The fragment's views are not bound yet; the state is stored and applied when
                    // its view is created.
                    processingFragment.setUploadingCheckState(IbKeyCheckProcessingFragment.CheckState.IN_PROGRESS);
                    amount = Double.NaN;
                } else {
                    log.logDebug("IbKeyCheckModel.depositCheck(...) is not stared, so another Action is running in the Model, but Model is brand new.  Something is not ok.");
                }
                break;
            default:
                // Other action ids are handled by the base controller.
                super.onPinResult(actionId, status, pin);
        }
    }
    
    private void launchMiSnap(int requestCode, String type) {
        // The capture activity is started by class name, and the document type extra tells it
        // which side to capture.
        Intent intent = new Intent().setClassName(getActivity(), CLASS_NAME_DEBIT).putExtra("MiSnapDocumentType", type);
        getActivity().startActivityForResult(intent, requestCode);
    }
    
    @Override
    public void onCheckFrontClicked() {
        // Request codes 0 and 1 must match the cases in onActivityResult.
        launchMiSnap(0, "CheckFront");
    }
    
    @Override
    public void onCheckBackClicked() {
        launchMiSnap(1, "CheckBack");
    }
    
    @Override
    public void onSubmit(DirectDebitAccount acc, double amt, String depositTo) {
        // The validator result is compared with VALID by reference below.
        Labeled amountValidation = ((CheckModel)getModel()).getValidator().setDouble(amt);
        boolean isFrontValid = checkFront != null;
        boolean isBackValid = checkBack != null;
        // All three indicators are refreshed on every submit, so the form shows each failing input
        // at once.
        depositFragment.setAmountValidation(amountValidation);
        depositFragment.setCheckFrontValid(isFrontValid);
        depositFragment.setCheckBackValid(isBackValid);
        // Only when all three checks pass are the default account saved, the account and amount
        // kept for the PIN callback (action 11), and the PIN requested.
        if (amountValidation == IbKeyValidationResult.VALID && isFrontValid && isBackValid) {
            ApplicationSettings.instance.setIbKeyCheckDefaultAccount(depositTo);
            account = acc;
            amount = amt;
            requestPin(11, true,  R.string.IBKEY_DEPOSITCHECK_DEPOSIT_PIN_TITLE, R.string.IBKEY_DEPOSITCHECK_DEPOSIT_TITLE, true, null);
        }
    }
    
    @Override
    public void onUploadResult(IbKeyModel.ActionResult actionResult) {
        // A null result is ignored and leaves the processing screen unchanged.
        if (actionResult == null) {
            return;
        }
        
        // The upload step is marked done even on error. On error the alert is shown and the scan
        // step never starts; otherwise the scan step starts and the model is asked for the result,
        // which arrives in onDepositResult.
        processingFragment.setUploadingCheckState(IbKeyCheckProcessingFragment.CheckState.COMPLETED);
        if (actionResult.hasError()) {
            this.showErrorAlert(actionResult.getError());
        } else {
            processingFragment.setScanningCheckState(IbKeyCheckProcessingFragment.CheckState.IN_PROGRESS);
            ((CheckModel)getModel()).getDepositResult();
        }
    }
    
    @Override
    public void onDepositResult(ResultAction.ResultOutcome result) {
        // A null outcome is ignored.
        if (result == null) return;
        
        // The scan step is marked done before either the error alert or the result screen.
        processingFragment.setScanningCheckState(IbKeyCheckProcessingFragment.CheckState.COMPLETED);
        if (result.hasError()) {
            this.showErrorAlert(result.getError());
        } else {
            showDepositResult(result);
        }
    }
    
    /**
     * These keys are prefixed with the class name to keep them apart from the base controller's
     * keys in the same Bundle.
     */
    private static final String KEY_ACCOUNT = "IbKeyCheckController.account";
    private static final String KEY_CHECK_DETAILS = "IbKeyCheckController.checkDetails";
    private static final String KEY_CHECK_FRONT = "IbKeyCheckController.checkFront";
    private static final String KEY_CHECK_BACK = "IbKeyCheckController.checkBack";
    private static final String KEY_CHECK_AMOUNT = "IbKeyCheckController.amount";
    /**
     * Tags are used both when a fragment is added or replaced and when it is found again on
     * restore, so both uses must stay in step.
     */
    private static final String DEPOSIT_CHECK_TAG = "depositCheck";
    private static final String ACCEPTED_CHECK_TAG = "acceptedCheck";
    private static final String FAILED_CHECK_TAG = "failedCheck";
    private static final String PROCESSING_CHECK_TAG = "processingCheck";
    /**
     * The class name of the capture activity started by launchMiSnap.
     */
    private static final String CLASS_NAME_DEBIT = "com.ib.TwsMiSnapActivity";
}
