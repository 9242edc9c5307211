/*
 * Runs the PIN-protected debit card actions (pre-authorizing a payment and disabling or enabling a
 * card) for the concrete card screens, on top of the IB Key fragment controller. A PIN request
 * carries request id 1 for pre-authorization or 2 for disable/enable. onPinResult starts the
 * matching action on the model, after updateModel has made this controller the model's result
 * listener. The results come back to onPreauthorize or onDisableEnableResult, which show alert 11
 * or 12. The card, payment, disabling flag and back stack id are kept in fields, saved in
 * onSaveState and restored in the constructor under the same keys, so the flow survives
 * recreation.
 */
package atws.activity.ibkey.debitcard;

import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.app.R;
import atws.ibkey.debitcard.CardDetails;
import atws.ibkey.debitcard.DebitCard;
import atws.ibkey.debitcard.DebitCardActionBase;
import atws.ibkey.debitcard.DisableEnableCardAction;
import atws.ibkey.debitcard.PreauthorizeAction;
import atws.shared.localization.AppResources;

import com.ib.util.Mapper;

abstract class BaseCardController<M extends DebitCardActionBase> extends IbKeyFragmentController<M> implements DebitCardActionBase.ResultListener {

    private DebitCard card;
    private CardDetails payment;
    private boolean disabling;
    /**
     * Back stack id to pop when the disable/enable error alert is dismissed; -1 means none. It is
     * set from the PIN fragment when the action starts, or from the error alert if none was set.
     */
    private int disableBackstackId = -1;

    BaseCardController(Bundle savedInstanceState, IbKeyActivity activity, int containerResId) {
        this(savedInstanceState, activity, containerResId, null);
    }

    BaseCardController(Bundle savedInstanceState, IbKeyActivity activity, int containerResId, Bundle intentExtras) {
        super(savedInstanceState, activity, containerResId, intentExtras);
        if (savedInstanceState != null) {
             card = savedInstanceState.getParcelable("IbKeyBaseCardController.card");
             payment = savedInstanceState.getParcelable("IbKeyBaseCardController.payment");
             disabling = savedInstanceState.getBoolean("IbKeyBaseCardController.disable");
             disableBackstackId = savedInstanceState.getInt("IbKeyBaseCardController.disableCardBackstackId", disableBackstackId);
          }
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        outState.putParcelable("IbKeyBaseCardController.card", card);
        outState.putParcelable("IbKeyBaseCardController.payment", payment);
        outState.putBoolean("IbKeyBaseCardController.disable", disabling);
        outState.putInt("IbKeyBaseCardController.disableCardBackstackId", disableBackstackId);
    }

    protected DebitCard getCard() {
        return card;
    }

    protected CardDetails getPayment() {
        return payment;
    }

    protected void setCard(DebitCard model) {
        this.card = model;
    }

    protected void setPayment(CardDetails model) {
        this.payment = model;
    }

    @Override
    public BackHandling onBackPressed2() {
        BackHandling handling = super.onBackPressed2();
        // Alert 12 is the disable/enable error alert. With a stored id, the PIN screen (or alert)
        // and everything above it are popped and back is consumed; without one, the normal back
        // runs.
        if (!handling.handledAndBack && getAlertId() == 12) {
            if (disableBackstackId >= 0) {
                // 1 = pop inclusive
                getFragmentManager().popBackStack(disableBackstackId, 1);
                disableBackstackId = -1;
                handling = BackHandling.HANDLED_AND_NOTBACK;
            } else {
                handling = BackHandling.HANDLED_AND_BACK;
            }
        }
        return handling;
    }

    abstract protected int getAuthorizedMessageId();

    protected void onDisableCompleted(int currentBackstackId) {
    }

    @Override
    protected IbKeyBasePinFragment createPinFragment(int requestId, int titleResId, int actionId, int fragmentId) {
        IbKeyBasePinFragment fragment = null;
        switch (requestId) {
            case 1: // pre-authorization PIN
                CardDetails payment = getPayment();
                String paymentSummary = payment.getDetailOne() + " " + payment.getDetailTwo();
                String description = payment.getDetailThree();
                fragment = IbKeyCardPreAuthPinFragment.createFragment(titleResId, actionId, paymentSummary, description);
                break;
            default:
                fragment = super.createPinFragment(requestId, titleResId, actionId, fragmentId);
                break;
        }
        return fragment;
    }

    /**
     * Turns the seconds left before a pre-authorization expires into the text shown under the
     * success message.
     */
    protected abstract String formatElapsed(long secondsLeft);

    /**
     * handleModelUpdate is given a mapper that registers this controller as the result listener on
     * the model. Whatever model it returns replaces the current one, so later results reach this
     * controller.
     */
    void updateModel() {
        DebitCardActionBase model = getModel();
        DebitCardActionBase visible = (DebitCardActionBase)handleModelUpdate(model, new Mapper<M, Boolean>() {
            @Override
            public Boolean apply(M model) {
                model.setResult(BaseCardController.this);
                return true;
            }
        });
        setModel((M)visible);
    }

    /**
     * Remembers the direction for onPinResult and requests PIN 2. The prompt and button texts
     * differ between disable and enable.
     */
    void showPinPrompt(boolean disabling) {
        this.disabling = disabling;
        requestPin(2, true,
                disabling ? R.string.IBKEY_DEBITCARD_PLEASE_ENTER_PIN_DISABLE : R.string.IBKEY_DEBITCARD_PLEASE_ENTER_PIN_ENABLE,
                disabling ? R.string.IBKEY_DEBITCARD_DISABLE_CARD : R.string.IBKEY_DEBITCARD_ENABLE_CARD,
                true, null);
    }

    @Override
    protected void onPinResult(int requestId, int backstackId, String pin) {
        switch (requestId) {
            case 1: // pre-authorization PIN
                // The action starts only when showProgress() is true; otherwise the PIN result
                // is logged and dropped.
                if (showProgress()) {
                    updateModel();
                    DebitCardActionBase model = getModel(); 
                    model.startPreauthorize(getCard().getNumber(), getPayment(), pin);
                } else {
                    log.info("IbKeyBaseCardController.onPinResult() for PreAuth. ignored - progressFragment exist. fast clicks?");
                }
                break;
            case 2: // disable/enable card PIN
                if (showProgress()) {
                    // The PIN fragment's back stack id is kept so that an error alert can later
                    // pop back past the PIN screen.
                    this.disableBackstackId = backstackId;
                    updateModel();
                    DebitCardActionBase model = getModel();
                    model.startDisableEnable(card.getNumber(), pin, disabling);
                } else {
                    log.info("IbKeyBaseCardController.onPinResult() for Disable Card ignored - progressFragment exist. fast clicks?");
                }
                break;
            default:
                log.warn("Unexpected PIN request id = " + requestId + " arrived.");
                break;
        }
    }

    @Override
    public void onPositiveButtonClick(int alertId) {
        // Both result alerts close the current screen on their positive button, by way of the
        // activity's back handling.
        if (alertId == 11 || alertId == 12) {
            getActivity().onBackPressed();
        } else {
            super.onPositiveButtonClick(alertId);
        }
    }

    @Override
    public void onPreauthorize(PreauthorizeAction.PreauthorizeResult result) {
        // A null result returns before hideProgress, so the progress indicator stays up.
        if (result == null) {
            return;
        }
        hideProgress();
        if (result.hasError()) {
            showErrorAlert(result.getError(), 11, true);
        } else {
            // Success shows the subclass's authorized message, with the time to expiry as detail
            // text, under the same alert id 11 as the error.
            showAlert(
                    11,
                    true,
                    AppResources.getString(getAuthorizedMessageId()),
                    formatElapsed(result.getExpiration()),
                    IbKeyAlertFragment.successImage(),
                    R.string.DONE, 0);
        }
    }

    @Override
    public void onDisableEnableResult(DisableEnableCardAction.DisableEnableCardResult result) {
        if (result == null) {
            return;
        }
        hideProgress();
        if (result.hasError()) {
            // The alert id is used as the pop target only when no PIN back stack id was stored.
            int alertId = showErrorAlert(result.getError(), 12, true);
            if (disableBackstackId < 0) {
                this.disableBackstackId = alertId;
            }
        } else {
            // On success the card's enabled flag is updated in place, and the subclass hook gets
            // the stored id before it is reset to -1.
            getCard().setEnabled(result.isEnabled());
            onDisableCompleted(disableBackstackId);
            disableBackstackId = -1;
        }
    }
}
