/*
 * Handles a pre-authorization request pushed to the device, showing a single fragment with the
 * card number and payment details. Those values arrive through the arguments built by
 * createArguments. The user can authorize (a PIN request with id 1), deny, or disable the card as
 * not recognized, while PurchaseAction is the model and reports results to this controller. The
 * outcome alerts end the activity through their buttons or Back. On recreation only the fragment's
 * listener is reattached.
 */
package atws.activity.ibkey.debitcard;

import AlvoVik.DebitCardInfo;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import app.core.DateTimeUtils;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.activity.ibkey.challenge.IbKeyChallengeActivitySingleInstance;
import atws.app.R;
import atws.ibkey.debitcard.CardDetails;
import atws.ibkey.debitcard.DebitCard;
import atws.ibkey.debitcard.HowMuchCanISpendAction;
import atws.ibkey.debitcard.PurchaseAction;
import atws.shared.auth.token.TokenAuthController;
import atws.shared.localization.AppResources;

import com.ib.fingerprint.FingerprintCallback;
import com.ib.ibkey.model.IbKeyModel;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Controller for a pushed debit card pre-authorization request.
 */
class PushPreAuthController extends BaseCardController implements IbKeyCardPushPreAuthFragment.PreAuthListener {
    @Override
    protected IbKeyModel createModel() {
        return getPushController();
    }

    @Override
    protected String getControllerName() {
        return PurchaseAction.purchaseTag;
    }

    protected PurchaseAction getPushController() {
        return getResourceHelper().getPurchaseAction(getTransactionId());
    }

    @Override
    protected void registerListener() {
        ((PurchaseAction) getModel()).setResult(this);
    }

    @Override
    protected void unregisterListener() {
        ((PurchaseAction) getModel()).setResult(null);
    }

    @Override
    protected String formatElapsed(long elapsed) {
        final String suffix;
        // Same scheme as the card screen's formatElapsed, but the relative case uses the
        // run-card-again text.
        final String sElapsed = DateTimeUtils.formatDuration(elapsed - System.currentTimeMillis());
        if (sElapsed != null) {
            suffix = AppResources.getFormattedString(R.string.IBKEY_DEBITCARD_RUN_CARD_AGAIN_PERIOD, sElapsed);
        } else {
            suffix = AppResources.getFormattedString(R.string.IBKEY_DEBITCARD_PREAUTHORIZE_SUCCESS_DATE, new SimpleDateFormat().format(new Date(elapsed)));
        }
        return suffix;
    }

    /**
     * The keys must match the ones the constructor reads; the payment is always typed IN_PERSON.
     */
    public static Bundle createArguments(String rpm, String detailThree, String detailTwo, String detailOne) {
        final Bundle arguments = new Bundle();
        arguments.putString("IbKeyCardPushPreAuthController.rpm", rpm);

        final CardDetails payment = new CardDetails(DebitCardInfo.IN_PERSON);
        payment.setDetailThree(detailThree);
        payment.setDetailOne(detailOne);
        payment.setDetailTwo(detailTwo);
        arguments.putParcelable("IbKeyCardPushPreAuthController.payment", payment);

        return arguments;
    }

    PushPreAuthController(Bundle bundle, IbKeyActivity activity, int containerId, Bundle args) {
        super(bundle, activity, containerId, args);
        final FragmentManager fm = getFragmentManager();
        if (bundle == null) {
            // On a fresh start the card is built only from the number in the arguments, and the
            // payment is taken from the parcel written by createArguments.
            final DebitCard card = new DebitCard(getArguments().getString("IbKeyCardPushPreAuthController.rpm"), false);
            setCard(card);
            setPayment((CardDetails) getArguments().getParcelable("IbKeyCardPushPreAuthController.payment"));
            final IbKeyCardPushPreAuthFragment preAuthFragment = IbKeyCardPushPreAuthFragment.createFragment(card.getMaskedNumber(), getPayment());
            preAuthFragment.setOnIbKeyCardPushPreAuthFragmentListener(this);
            // The tag is what recreation uses to find the fragment again.
            fm.beginTransaction().add(containerId, preAuthFragment, "PushPreauthTag").commit();
        } else {
            final IbKeyCardPushPreAuthFragment preAuthFragment = (IbKeyCardPushPreAuthFragment) fm.findFragmentByTag("PushPreauthTag");
            if (preAuthFragment != null) {
                preAuthFragment.setOnIbKeyCardPushPreAuthFragmentListener(this);
            }
        }
    }

    @Override
    protected TokenAuthController createFingerprintHelper(FragmentManager fm, FingerprintCallback activity) {
        // Supplies the single-instance challenge activity's auth controller in place of the base
        // helper.
        return new IbKeyChallengeActivitySingleInstance.SingleInstanceAuthController(fm, activity);
    }

    @Override
    public IbKeyFragmentController.BackHandling onBackPressed2() {
        IbKeyFragmentController.BackHandling res = super.onBackPressed2();
        // Alerts 11 and 12 finish the activity on Back; 12 is the disable success alert shown by
        // onDisableCompleted. Any other case is reported as not handled and lets Back proceed.
        if (!res.handledAndBack) {
            switch (getAlertId()) {
                case 11:  // these alerts of the push screen just finish() it
                case 12:
                    getActivity().finish();
                    res = IbKeyFragmentController.BackHandling.HANDLED_AND_NOTBACK;
                    break;
                default:
                    res = IbKeyFragmentController.BackHandling.NOTHANDLED_AND_BACK;
                    break;
            }
        }
        return res;
    }

    @Override
    public void onDenyClicked() {
        // Alert 8 shows no positive button (0) and a Back-labelled negative one, whose click
        // onNegativeButtonClick turns into finish().
        showAlert(8, AppResources.getString(R.string.IBKEY_DEBITCARD_TRANSACTION_DENIED),
                AppResources.getString(R.string.IBKEY_DEBITCARD_TRANSACTION_DENIED_MSG), IbKeyAlertFragment.warningImage(), 0, R.string.BACK);
    }

    @Override
    public void onAuthorizeClicked() {
        // Same PIN request id and arguments as the card screen's amount authorization, except that
        // it adds a title.
        requestPin(1, true, R.string.AUTHORIZE_TRANSACTION, R.string.IBKEY_DEBITCARD_PRE_AUTHORIZATION_AMOUNT, R.string.IBKEY_DEBITCARD_AUTHORIZE,
                true, null);
    }

    @Override
    public void onDontRecognizeClicked() {
        // Same disable prompt as the card screen; its positive button leads to showPinPrompt(true)
        // in onDialogClick.
        if (!isAlertDialogVisible()) {
            showAlertDialogWithButtons(
                    AppResources.getString(R.string.IBKEY_DEBITCARD_DISABLE_CARD_),
                    AppResources.getString(R.string.IBKEY_DEBITCARD_DISABLING_CARD_WILL_DENY),
                    AppResources.getString(R.string.IBKEY_DEBITCARD_DISABLE_CARD),
                    AppResources.getString(R.string.CANCEL));
        }
    }

    @Override
    public void onDialogClick(int alertId, DialogInterface dialog, int btn) {
        switch (btn) {
            case DialogInterface.BUTTON_POSITIVE:
                showPinPrompt(true);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Nothing to restore here, as this screen has no toggle to revert.
                break;
            default:
                log.error("non supported: " + btn);
        }
    }


    @Override
    public void onNegativeButtonClick(int alertId) {
        if (alertId == 8) { // the transaction denied alert just finishes this screen
            getActivity().finish();
        } else {
            super.onNegativeButtonClick(alertId);
        }
    }

    @Override
    protected void onDisableCompleted(int requestPinBackstackId) {
        // The back stack id is not used, because the success alert replaces the flow and its Done
        // or Back finishes the activity.
        showAlert(12, AppResources.getString(R.string.IBKEY_DEBITCARD_DISABLE_SUCCESS), null,
                IbKeyAlertFragment.successImage(), R.string.DONE, 0);
    }

    @Override
    public void onHowMuchCanISpendResult(HowMuchCanISpendAction.HowMuchCanISpendResult result) {
        //do nothing
    }

    @Override
    protected int getAuthorizedMessageId() {
        return R.string.IBKEY_DEBITCARD_AUTHORIZATION_SUCCESSFUL;
    }
}
