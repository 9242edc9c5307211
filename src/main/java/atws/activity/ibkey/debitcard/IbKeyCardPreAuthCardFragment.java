/*
 * Shows one debit card and passes the user's actions on it to a CardPreAuthListener. The card, the
 * bitmap source and the spend amount can arrive before or after the view exists. setCard and
 * setBitmapFragment store their value and call bindCard, which does nothing until both the card
 * and the views are there, and onCreateViewGuarded calls it again. The last good spend amount and
 * its time are kept in fields and in the saved state, so the panel of a recreated view starts from
 * them. The pre-authorization button, the switch and the panel's check are each forwarded only
 * when a listener is set.
 */
package atws.activity.ibkey.debitcard;

import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.ibkey.debitcard.DebitCard;
import atws.ibkey.debitcard.HowMuchCanISpendAction;

/**
 * One debit card: its picture and number, the switch that disables it, the pre-authorization
 * button and the panel telling how much can be spent with it.
 */
public class IbKeyCardPreAuthCardFragment extends IbKeyBaseFragment implements HowMuchCanISpendPanel.OnCheckClickListener {

    /**
     * Argument key for the shared element name. AMOUNT and AMOUNT_TIME are keys in the saved
     * state.
     */
    private static final String TRANSITION_NAME = "IbKeyCardPreAuthCardFragment.transitionName";
    private static final String AMOUNT = "IbKeyCardPreAuthCardFragment.amount";
    private static final String AMOUNT_TIME = "IbKeyCardPreAuthCardFragment.amountTime";

    /**
     * Receives what the user asks for on the card screen.
     */
    interface CardPreAuthListener {
        void onPreAuthRequested();

        void onDisableChanged(boolean disabled);

        void onCheckRequested();
    }

    private CardPreAuthListener m_listener;
    private BitmapFragment m_bitmapFragment;
    private DebitCard m_card;
    private ImageView m_cardImage;
    private TextView m_cardNumber;
    private CompoundButton m_disableSwitch;
    private View m_preAuthButton;
    private HowMuchCanISpendPanel m_panel;
    private String m_amountText;
    /**
     * -1 marks that no amount has been received yet. It is also the default when the saved state
     * lacks the key.
     */
    private long m_amountTime = -1;

    public static IbKeyCardPreAuthCardFragment createFragment() {
        return createFragment(null);
    }

    /**
     * @param transitionName - name of the card picture for the shared element transition, or null
     */
    public static IbKeyCardPreAuthCardFragment createFragment(String transitionName) {
        IbKeyCardPreAuthCardFragment fragment = new IbKeyCardPreAuthCardFragment();
        Bundle bundle = createBundle(R.string.DEBIT_CARD);
        // A null name is stored too, and setTransitionName later receives that null.
        bundle.putString(TRANSITION_NAME, transitionName);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setOnIbKeyCardPreAuthCardFragmentListener(CardPreAuthListener listener) {
        m_listener = listener;
    }

    public void setBitmapFragment(BitmapFragment bitmapFragment) {
        m_bitmapFragment = bitmapFragment;
        bindCard();
    }

    public void setCard(DebitCard card) {
        m_card = card;
        bindCard();
    }

    /**
     * Shows the amount that can be spent; an error result leaves the last amount shown.
     */
    public void onHowMuchCanISpendResult(HowMuchCanISpendAction.HowMuchCanISpendResult result) {
        if (!result.hasError()) {
            m_amountText = result.getBalanceText();
            m_amountTime = result.getTimestamp();
            // Without a view the result is still kept in the fields, and the next panel is built
            // from them.
            if (m_panel != null) {
                m_panel.update(result);
            }
        }
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        if (savedInstanceState != null) {
            m_amountText = savedInstanceState.getString(AMOUNT);
            // The -1 default keeps the no-amount marker when the key is missing.
            m_amountTime = savedInstanceState.getLong(AMOUNT_TIME, -1);
        }
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ibkey_card_preauth_card_fragment, container, false);
        m_cardImage = (ImageView) view.findViewById(R.id.cardImage);
        // Relies on arguments being set, which both createFragment methods do.
        ViewCompat.setTransitionName(m_cardImage, getArguments().getString(TRANSITION_NAME));
        m_cardNumber = (TextView) view.findViewById(R.id.cardNumber);
        m_disableSwitch = (CompoundButton) view.findViewById(R.id.disableSwitch);
        m_preAuthButton = view.findViewById(R.id.preAuthButton);
        m_preAuthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null) {
                    m_listener.onPreAuthRequested();
                }
            }
        });
        // The panel starts from the stored amount and time and reports its check click back to
        // onCheckClicked on this fragment.
        m_panel = new HowMuchCanISpendPanel(view, m_amountText, m_amountTime, this);
        bindCard();
        return view;
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        outState.putString(AMOUNT, m_amountText);
        outState.putLong(AMOUNT_TIME, m_amountTime);
    }

    @Override
    public void onDestroyView() {
        // With the ticker stopped and the panel dropped, results that arrive while the view is
        // gone only update the fields.
        if (m_panel != null) {
            m_panel.stopTicker();
            m_panel = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onCheckClicked() {
        if (m_listener != null) {
            m_listener.onCheckRequested();
        }
    }

    /**
     * DebitCard.isEnabled() is true for a disabled card, as in the card list.
     */
    private void bindCard() {
        // m_cardNumber is null until the view is built, so this check also covers the other views,
        // which are assigned at the same time.
        if (m_card == null || m_cardNumber == null) {
            return;
        }
        final boolean disabled = m_card.isEnabled();
        m_cardNumber.setText(m_card.getMaskedNumber());
        // Without the bitmap source the picture is left as it was. A later setBitmapFragment binds
        // it.
        if (m_bitmapFragment != null) {
            m_cardImage.setImageBitmap(disabled ? m_bitmapFragment.getCardDisabled() : m_bitmapFragment.getCardEnabled());
        }
        // The listener is set after the state, so showing the card does not report a change.
        m_disableSwitch.setOnCheckedChangeListener(null);
        m_disableSwitch.setChecked(disabled);
        m_disableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (m_listener != null) {
                    m_listener.onDisableChanged(isChecked);
                }
            }
        });
        // The button is enabled only for a card that is not disabled, read at binding time.
        // Toggling the switch changes it only once the card is bound again.
        m_preAuthButton.setEnabled(!disabled);
    }
}
