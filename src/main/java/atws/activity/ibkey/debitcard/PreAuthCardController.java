/*
 * Runs the debit-card pre-authorization flow inside an IbKeyActivity by swapping a card list, a
 * single-card screen and an amount screen in one container, and routing their callbacks to the
 * CardsAction model. On a fresh start it picks the first screen from the PIN settings and the
 * number of cards. On recreation it reads the cards array and the HowMuchCanISpend back stack id
 * from the saved Bundle, finds the restored fragments by tag and reattaches their listeners and
 * data. Disabling, the balance check and pre-authorization each pass through a PIN request, and
 * model results then update the fragments. A retained bitmap fragment is shared by the list and
 * card screens.
 */
package atws.activity.ibkey.debitcard;

import AlvoVik.DebitCardInfo;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.transition.Slide;
import android.transition.TransitionInflater;
import android.view.View;

import app.core.DateTimeUtils;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.activity.ibkey.depositcheck.IbKeyCheckActivity;
import atws.activity.ibkey.directdebit.IbKeyDdActivity;
import atws.app.R;
import atws.ibkey.IbKeyValidationResult;
import atws.ibkey2.IbKeyPlatform;
import atws.ibkey.debitcard.CardDetails;
import atws.ibkey.debitcard.CardsAction;
import atws.ibkey.debitcard.DebitCard;
import atws.ibkey.debitcard.HowMuchCanISpendAction;
import atws.ibkey.debitcard.Merchant;
import atws.ibkey.debitcard.UpdateMerchantsAction;
import atws.shared.connection.Providers;
import atws.shared.localization.AppResources;

import com.ib.ibkey.Labeled;
import com.ib.ibkey.model.IbKeyModel;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.control.Control;

/**
 * Controller for the debit card pre-authorization screens.
 */
class PreAuthCardController extends BaseCardController implements CardsAction.CardsListener, IbKeyAlertFragment.AlertListener, IbKeyCardPreAuthCardFragment.CardPreAuthListener,
        IbKeyCardPreAuthListFragment.CardListListener,IbKeyCardPreAuthSelectAmountFragment.MerchantSelectionListener {
    /**
     * Parcelled into the saved state and restored in the constructor; onDisableCompleted updates
     * the matching entry in place so the list shows the new state.
     */
    private final DebitCard[] cards; // cards with their current enabled state
    /**
     * -1 means no such PIN screen is recorded; the value survives recreation through onSaveState
     * and is popped inclusively by back handling or once a balance result no longer needs a PIN.
     */
    private int hmcisBackstackId = -1; // back stack id of the pin request for HowMuchCanISpend
    private BitmapFragment bitmapFragment;
    private IbKeyCardPreAuthCardFragment cardFragment;
    private IbKeyCardPreAuthListFragment listFragment;
    private IbKeyCardPreAuthSelectAmountFragment selectAmountFragment;

    @Override
    protected IbKeyModel createModel() {
        return getPreAuthController();
    }

    PreAuthCardController(Bundle bundle, IbKeyActivity activity, int containerId) {
        super(bundle, activity, containerId);
        log.logDebug("IbKeyCardPreAuthController<>");
        final FragmentManager fm = getFragmentManager();
        // Reuses an instance retained across recreation; otherwise a view-less one is added under
        // the same tag so later lookups find it.
        bitmapFragment = (BitmapFragment) fm.findFragmentByTag("bitmap");
        if (bitmapFragment == null) {
            bitmapFragment = new BitmapFragment();
            bitmapFragment.setRetainInstance(true);
            fm.beginTransaction().add(bitmapFragment, "bitmap").commit();
        }
        // A null bundle means a fresh start, so the cards come from the model and the first screen
        // is added. Otherwise the fragment manager has already restored the fragments, and only
        // the listeners and data set through setters are reattached.
        if (bundle == null) {
            cards = ((CardsAction) getModel()).getCards();
            showInitialScreen();
            getActivity().getTwsToolbar().getTitleView().setVisibility(View.VISIBLE);
            hmcisBackstackId = -1;
        } else {
            final Parcelable[] p = bundle.getParcelableArray("IbKeyCardPreAuthController.cards");
            // getParcelableArray returns a Parcelable[], which can't be cast to DebitCard[], so
            // the entries are copied into a typed array; p is assumed non-null, as onSaveState
            // always writes it.
            cards = DebitCard.CREATOR.newArray(p.length);
            System.arraycopy(p, 0, cards, 0, p.length);
            hmcisBackstackId = bundle.getInt("IbKeyCardPreAuthController.hmcisBackstackId", -1);
            //recreate listFragment if exists
            listFragment = (IbKeyCardPreAuthListFragment) fm.findFragmentByTag("list");
            if (listFragment != null) {
                configureListFragment();
            }
            //recreate cardFragment if exists
            cardFragment = (IbKeyCardPreAuthCardFragment) fm.findFragmentByTag("card");
            if (cardFragment != null) {
                configureCardFragment(cardFragment);
            }
            selectAmountFragment = (IbKeyCardPreAuthSelectAmountFragment) fm.findFragmentByTag("select_amount");
            if (selectAmountFragment != null) {
                selectAmountFragment.setOnIbKeyCardPreAuthSelectAmountFragmentListener(this);
            }
        }
    }

    @Override
    protected String getControllerName() {
        return CardsAction.cardsTag;
    }

    protected CardsAction getPreAuthController() {
        return getResourceHelper().getCardAction(getTransactionId());
    }

    @Override
    protected void registerListener() {
        ((CardsAction) getModel()).setResult(this);
    }

    /**
     * Clears the listener so model results stop reaching this controller while it is detached.
     */
    @Override
    protected void unregisterListener() {
        ((CardsAction) getModel()).setResult((CardsAction.CardsListener) null);
    }

    @Override
    protected String formatElapsed(long elapsed) {
        final String suffix;
        // elapsed is an absolute time in milliseconds, and the time left until it is formatted;
        // for example elapsed = now + 90,000 gives 90,000 ms to formatDuration. When that yields
        // null, the absolute date is shown in the default SimpleDateFormat pattern instead.
        final String sElapsed = DateTimeUtils.formatDuration(elapsed - System.currentTimeMillis());
        if (sElapsed != null) {
            suffix = AppResources.getFormattedString(R.string.IBKEY_DEBITCARD_PREAUTHORIZE_SUCCESS_PERIOD, sElapsed);
        } else {
            suffix = AppResources.getFormattedString(R.string.IBKEY_DEBITCARD_PREAUTHORIZE_SUCCESS_DATE, new SimpleDateFormat().format(new Date(elapsed)));
        }
        return suffix;
    }


    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        outState.putParcelableArray("IbKeyCardPreAuthController.cards", cards);
        outState.putInt("IbKeyCardPreAuthController.hmcisBackstackId", hmcisBackstackId);
    }

    @Override
    public IbKeyFragmentController.BackHandling onBackPressed2() {
        // The base class decides first; alert-specific handling runs only when it did not already
        // handle the press and go back.
        IbKeyFragmentController.BackHandling res = super.onBackPressed2();
        if (!res.handledAndBack) {
            switch (getAlertId()) {
                case 11:
                    // Pops the "select_amount" entry pushed by showSelectAmount and everything
                    // above it, so Back leaves the amount screen without leaving the activity.
                    getFragmentManager().popBackStack("select_amount", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    res = IbKeyFragmentController.BackHandling.HANDLED_AND_NOTBACK;
                    break;
                case 13:
                    // With a recorded PIN entry, pops back to before it and resets the id; without
                    // one, reports the press as handled but lets back navigation go on.
                    if (hmcisBackstackId >= 0) {
                        getFragmentManager().popBackStack(hmcisBackstackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        hmcisBackstackId = -1;
                        res = IbKeyFragmentController.BackHandling.HANDLED_AND_NOTBACK;
                    } else {
                        res = IbKeyFragmentController.BackHandling.HANDLED_AND_BACK;
                    }
                    break;
                default:
                    // nothing here
                    break;
            }
        }
        return res;
    }

    @Override
    public void onPositiveButtonClick(int alertId) {
        switch (alertId) {
            case 13:
                // The positive button of alert 13 acts as a Back press.
                getActivity().onBackPressed();
                break;
            default:
                super.onPositiveButtonClick(alertId);
        }
    }

    /**
     * Called both for new fragments and for ones found by tag after recreation, so both get the
     * cards, the shared bitmap fragment and this listener.
     */
    private void configureListFragment() {
        this.listFragment.setCards(cards);
        this.listFragment.setBitmapFragment(bitmapFragment);
        this.listFragment.setOnIbKeyCardPreAuthListListener(this);
    }

    private void createListFragment(boolean requestPinOnStartup, boolean saveEnteredPin) {
        listFragment = IbKeyCardPreAuthListFragment.createFragment(requestPinOnStartup, saveEnteredPin);
        configureListFragment();
    }

    private void createSelectAmountFragment() {
        // The title uses the selected card's masked number, so setCard must have run before this.
        selectAmountFragment = IbKeyCardPreAuthSelectAmountFragment.createFragment(AppResources.getString(R.string.PRN) + ": " + getCard().getMaskedNumber());
        selectAmountFragment.setOnIbKeyCardPreAuthSelectAmountFragmentListener(this);
    }

    private void showSelectAmount() {
        createSelectAmountFragment();
        // The back stack name is the one onBackPressed2 pops for alert 11.
        replaceFragment(selectAmountFragment, "select_amount", true, "select_amount");
    }

    private void showInitialScreen() {
        final IbKeyPlatform activePlatform = new IbKeyPlatform(Providers.getServiceProvider().getApplication());
        final boolean passCodeEnabled = Control.getInstance().stopAuth().isPinRequired(IbKeyModel.isActive(), activePlatform);
        final boolean passCodeSaved = Control.getInstance().stopAuth().isPinSaved(IbKeyModel.isActive(), activePlatform);
        // The list is skipped only when no PIN is required, none is saved and there is exactly one
        // card; an empty cards array also goes to the list. The list is told whether to ask for
        // the PIN at startup and whether to save what is entered.
        if (!passCodeEnabled && !passCodeSaved && cards.length == 1) {
            setCard(cards[0]); // in case if we have single card only we avoid displaying additional screen with cards list.
            cardFragment = IbKeyCardPreAuthCardFragment.createFragment();
            configureCardFragment(cardFragment);
            // Added without a back stack entry, as the root screen of this flow.
            getFragmentManager().beginTransaction().add(getContainerId(), cardFragment, "card").commit();
        } else {
            createListFragment(passCodeEnabled, passCodeSaved);
            getFragmentManager().beginTransaction().add(getContainerId(), listFragment, "list").commit();

        }
    }


    /**
     * Uses the current card from getCard(), so the card must be set before this is called.
     */
    private void configureCardFragment(IbKeyCardPreAuthCardFragment fragment) {
        fragment.setOnIbKeyCardPreAuthCardFragmentListener(this);
        fragment.setBitmapFragment(bitmapFragment);
        fragment.setCard(getCard());
    }

    @Override
    public void onCardClicked(DebitCard card, View holder) {
        setCard(card);
        // The clicked row's transition name is passed in so the card screen can take part in the
        // shared-element transition set up below.
        cardFragment = IbKeyCardPreAuthCardFragment.createFragment(ViewCompat.getTransitionName(holder));
        configureCardFragment(cardFragment);

        cardFragment.setSharedElementEnterTransition(TransitionInflater.from(getActivity()).inflateTransition(android.R.transition.move));
        //for lollipop and above we add slide transition
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cardFragment.setEnterTransition(new Slide());
        }
        // Replaces the list and adds a back stack entry so Back returns to the list, animating the
        // row into the card screen.
        getFragmentManager().beginTransaction().addSharedElement(holder, ViewCompat.getTransitionName(holder))
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(getContainerId(), cardFragment, "card")
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onDirectDebitClicked() {
        IbKeyDdActivity.startDirectDebitActivity(getActivity());
    }

    @Override
    public void onDepositCheckClicked() {
        IbKeyCheckActivity.startDepositCheckActivity(getActivity());
    }

    @Override
    public void onPreAuthRequested() {
        // The amount screen is created first because onUpdateMerchantsResult writes the merchants
        // into selectAmountFragment when the model replies.
        showSelectAmount();
        updateModel();
        ((CardsAction) getModel()).updateMerchants();
    }

    @Override
    public void onDisableChanged(boolean disabled) {
        final boolean currentEnabledState = getCard().isEnabled();
        // Prompts only when isEnabled() is false and disabled is true, and goes straight to the
        // PIN when isEnabled() is true and disabled is false; the other two combinations do
        // nothing.
        if (!currentEnabledState && disabled) {
            // show prompt before disabling
            if (!isAlertDialogVisible()) {
                showAlertDialogWithButtons(
                        AppResources.getString(R.string.IBKEY_DEBITCARD_DISABLE_CARD_),
                        AppResources.getString(R.string.IBKEY_DEBITCARD_DISABLING_CARD_WILL_DENY),
                        AppResources.getString(R.string.IBKEY_DEBITCARD_DISABLE_CARD),
                        AppResources.getString(R.string.CANCEL));
            }
        } else if (currentEnabledState && !disabled) {
            // no additional prompt needed, ask the pin
            showPinPrompt(false);
        }
    }

    @Override
    public void onCheckRequested() {
        // Request id 5 sends the entered PIN to the HowMuchCanISpend branch of onPinResult.
        requestPin(5, true, R.string.IBKEY_DEBITCARD_HMCIS, R.string.SUBMIT, true, null); //we need to show HMCIS after this result
    }

    @Override
    protected void onPinResult(int requestId, int requestPinBackstackId, String pin) {
        switch (requestId) {
            case 5:
                //we are done with UI for balance, can initiate request
                if (showProgress()) {
                    hmcisBackstackId = requestPinBackstackId;
                    updateModel();
                    ((CardsAction) getModel()).startHowMuchCanISpend(getCard().getNumber(), pin);
                } else {
                    log.warn("IbKeyCardPreAuthController.onPinResult() for HowMuchCanISpend (Balance) ignored - progressFragment exist. fast clicks?");
                }
                break;
            default:
                super.onPinResult(requestId, requestPinBackstackId, pin);
        }
    }

    @Override
    public void onAmountSubmitted(Merchant merchant, int amount, String comment) {
        //validation
        final Labeled merchantValid = ((CardsAction) getModel()).getValidator().setInt(amount);
        selectAmountFragment.setAmountValidity(merchantValid);
        if (merchantValid == IbKeyValidationResult.VALID) {
            //if we are here, all validations succeeded
            setPayment(new CardDetails(DebitCardInfo.ONLINE));
            // Details are filled as three = merchant id or null, two = amount as a decimal string
            // (250 gives "250"), one = the comment; PIN request id 1 is then handled by the base
            // class.
            getPayment().setDetailThree(merchant != null ? merchant.getMerchantId() : null);
            getPayment().setDetailTwo(Integer.toString(amount));
            getPayment().setDetailOne(comment);
            requestPin(1, true, 0, R.string.IBKEY_DEBITCARD_PRE_AUTHORIZATION_AMOUNT, R.string.IBKEY_DEBITCARD_AUTHORIZE,
                    true, null);
        }
    }


    private void refreshCard() {
        // Pushes the unchanged card back to the card screen so a toggled switch reverts when the
        // disable prompt is declined, cancelled or dismissed.
        cardFragment.setCard(getCard());
    }


    @Override
    public void onDialogClick(int alertId, DialogInterface dialog, int btn) {
        switch (btn) {
            case DialogInterface.BUTTON_POSITIVE:
                // The confirmed disable goes on to the PIN prompt; Cancel only restores the card
                // view.
                showPinPrompt(true);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                refreshCard();
                break;
            default:
                log.error("non supported: " + btn);
        }
    }

    @Override
    public void onDialogCancelled(int alertId, DialogInterface dialog) {
        // returning card to the initial state
        refreshCard();
    }

    @Override
    public void onDialogDismissed(int alertId, DialogInterface dialog) {
        // returning card to the initial state
        refreshCard();
    }

    @Override
    protected void onDisableCompleted(int requestPinBackstackId) {
        super.onDisableCompleted(requestPinBackstackId);
        // Finds the array entry with the same number and copies the current card's enabled flag
        // into it. If no entry matches, a warning is logged and the list is notified with null.
        final String prn = getCard().getNumber();
        // update local card state
        DebitCard affectedCard = null;
        for (DebitCard card : cards) {
            if (card.getNumber().equals(prn)) {
                affectedCard = card;
                affectedCard.setEnabled(getCard().isEnabled());
                break;
            }
        }
        if (affectedCard == null) {
            log.warn("Disable/Enable debit card result arrived from server, but related card not found locally (prn: " + prn);
        }
        if (listFragment != null) {
            listFragment.notifyCardItemChange(affectedCard);
        }
        cardFragment.setCard(getCard());
        // Removes the PIN screen used for the change once it has completed.
        if (requestPinBackstackId >= 0) {
            getFragmentManager().popBackStack(requestPinBackstackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onHowMuchCanISpendResult(HowMuchCanISpendAction.HowMuchCanISpendResult result) {
        if (result == null) {
            // A null result returns before hideProgress, so the progress screen stays.
            return;
        }
        hideProgress();
        if (result.needsPin()) {
            // Only the first PIN screen's id is kept, so popping it inclusively removes every PIN
            // screen stacked since; for example ids 4 then 6 leave hmcisBackstackId at 4, and
            // popping 4 removes both.
            final int requestPinBackstackId = requestPin(5, true, R.string.IBKEY_DEBITCARD_HMCIS, R.string.SUBMIT, true, null);
            if (hmcisBackstackId < 0) {
                hmcisBackstackId = requestPinBackstackId;
            }
        } else {
            if (hmcisBackstackId >= 0) {
                getFragmentManager().popBackStack(hmcisBackstackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                hmcisBackstackId = -1;
            }
            // The balance reaches the card screen only after the PIN screens are gone.
            cardFragment.onHowMuchCanISpendResult(result);
        }
    }

    @Override
    public void onUpdateMerchantsResult(UpdateMerchantsAction.UpdateMerchantsResult result) {
        if (result == null) {
            return;
        }
        // The merchants are read from the model; the result object serves only as a non-null
        // signal.
        selectAmountFragment.setMerchants(((CardsAction) getModel()).getMerchants());
    }

    @Override
    protected int getAuthorizedMessageId() {
        return R.string.IBKEY_DEBITCARD_PRE_AUTHORIZATION_RECEIVED;
    }

}
