/*
 * Shows a scrollable list of debit cards, with optional direct-debit and deposit-check buttons
 * above it, and forwards every tap to one CardListListener. createFragment stores the two feature
 * flags and a title in the arguments. onAttach builds the CardsAdapter, and onCreateViewGuarded
 * reads the flags to show, hide and label the buttons before attaching that adapter to the
 * RecyclerView. Cards and the bitmap fragment can arrive before or after attach: they wait in
 * fields until the adapter exists and afterwards go straight to it.
 */
package atws.activity.ibkey.debitcard;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.ibkey.debitcard.DebitCard;
import atws.shared.ui.SelectableAdapter;
import atws.shared.util.UiUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Fragment displaying a list of debit cards.
 */
public class IbKeyCardPreAuthListFragment extends IbKeyBaseFragment {
    /**
     * Argument keys for the two feature flags; createFragment writes them and onCreateViewGuarded
     * reads them back, so both places must use the same keys.
     */
    private static final String HAS_DIRECTDEBIT = "IbKeyCardPreAuthListFragment.isDirectDebit";
    private static final String HAS_DEPOSIT_CHECK = "IbKeyCardPreAuthListFragment.isDepositCheck";
    private CardsAdapter m_cardAdapter;
    /**
     * Holds cards delivered by setCards before any adapter exists; onAttach passes them to the
     * adapter it builds.
     */
    private List<DebitCard> m_cardList;
    /**
     * Always kept, even after it is forwarded, so that an adapter created by a later onAttach also
     * receives it.
     */
    private BitmapFragment m_bitmapFragment;

    /**
     * May stay null; every click handler below checks it and ignores the tap when it is missing.
     */
    private CardListListener m_listener;

    public void setOnIbKeyCardPreAuthListListener(CardListListener listener) {
        m_listener = listener;
    }

    /**
     * @param hasDirectDebit Tells whether Direct Debit functionality is available.
     * @param isDepositCheck Tells whether Deposit Check functionality is available.
     */
    public static IbKeyCardPreAuthListFragment createFragment(boolean hasDirectDebit, boolean isDepositCheck) {
        IbKeyCardPreAuthListFragment fragment = new IbKeyCardPreAuthListFragment();

        // The banking title is chosen when either feature is on, e.g. (false, true) gives the
        // banking title and (false, false) gives the plain debit card title.
        int titleResId = hasDirectDebit || isDepositCheck ? R.string.IBKEY_DEBITCARD_BANKING_TITLE : R.string.DEBIT_CARD;
        Bundle bundle = createBundle(titleResId);

        bundle.putBoolean(HAS_DIRECTDEBIT, hasDirectDebit);
        bundle.putBoolean(HAS_DEPOSIT_CHECK, isDepositCheck);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A new adapter is built on each attach, from the pending cards if setCards already ran,
        // so it exists before onCreateViewGuarded attaches it to the RecyclerView.
        if (m_cardList == null) {
            m_cardAdapter = new CardsAdapter(context, m_bitmapFragment);
        } else {
            m_cardAdapter = new CardsAdapter(context, m_cardList, m_bitmapFragment);
        }

        m_cardAdapter.setClickListener(new SelectableAdapter.OnItemClickListener<DebitCard>() {
            @Override
            public void onItemClick(SelectableAdapter adapter, DebitCard preAuthCard, View view) {

                if (m_listener != null) {
                    m_listener.onCardClicked(preAuthCard, view);
                }
            }
        });
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ibkey_card_preauth_list_fragment, container, false);

        View directDebitPanel = rootView.findViewById(R.id.directDebitButton);

        boolean hasDirectDebit = getArguments().getBoolean(HAS_DIRECTDEBIT);
        boolean isDepositCheck = getArguments().getBoolean(HAS_DEPOSIT_CHECK);
        // The first panel appears when either flag is set; its icon and label then depend on which
        // flags are on.
        boolean showDirectDebit = hasDirectDebit || isDepositCheck;
        if (showDirectDebit) {
            directDebitPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_listener != null) {
                        m_listener.onDirectDebitClicked();
                    }
                }
            });

            ImageView directDebitIcon = (ImageView) directDebitPanel.findViewById(R.id.directDebitIcon);
            TextView directDebitLabel = (TextView) directDebitPanel.findViewById(R.id.directDebitLabel);

            // Traced cases: (true, false) shows the direct debit icon and title; (false, true)
            // shows the deposit history icon with the check title; (true, true) shows the deposit
            // history icon with the combined title.
            if (!isDepositCheck) {
                directDebitIcon.setImageResource(R.drawable.directdebit);
                directDebitLabel.setText(R.string.IBKEY_DIRECTDEBIT_TITLE);
            } else if (!hasDirectDebit) {
                directDebitIcon.setImageResource(R.drawable.deposithistory);
                directDebitLabel.setText(R.string.IBKEY_DIRECTDEBIT_TITLE_CHECK);
            } else {
                directDebitIcon.setImageResource(R.drawable.deposithistory);
                directDebitLabel.setText(R.string.IBKEY_DIRECTDEBIT_TITLE_BOTH);
            }
        } else {
            directDebitPanel.setVisibility(View.GONE);
        }

        View depositCheckPanel = rootView.findViewById(R.id.depositCheckButton);
        // The deposit check button depends on its own flag only, so with (true, false) it is
        // hidden while the first panel stays.
        if (isDepositCheck) {
            depositCheckPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_listener != null) {
                        m_listener.onDepositCheckClicked();
                    }
                }
            });
        } else {
            depositCheckPanel.setVisibility(View.GONE);
        }

        View cardsHeader = rootView.findViewById(R.id.cardsHeader);
        View cardsHeaderSeparator = rootView.findViewById(R.id.cardsHeaderSeparator);
        // The cards header and its separator appear only together with the buttons, so a list with
        // neither feature has no header.
        UiUtils.setVisibleOrGone(cardsHeader, showDirectDebit);
        UiUtils.setVisibleOrGone(cardsHeaderSeparator, showDirectDebit);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.cardsRecyclerView);
        // Tells the RecyclerView that its own size does not depend on the adapter contents, so
        // item changes need no full relayout.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(m_cardAdapter);

        return rootView;
    }

    /**
     * Before attach, the list is kept for onAttach; after attach it goes only to the adapter and
     * the field is not updated.
     */
    public void setCards(List<DebitCard> cards) {
        if (m_cardAdapter != null) {
            m_cardAdapter.setCards(cards);
        } else {
            m_cardList = cards;
        }
    }

    public void setCards(DebitCard[] cards) {
        // Arrays.asList wraps the array as a fixed-size list backed by that array.
        setCards(Arrays.asList(cards));
    }

    /**
     * Does nothing before attach or when the adapter does not hold the card, which indexOfCard
     * reports as -1; otherwise only that row is redrawn.
     */
    public void notifyCardItemChange(DebitCard card) {
        if (m_cardAdapter != null) {
            int index = m_cardAdapter.indexOfCard(card);
            if (index != -1) {
                m_cardAdapter.notifyItemChanged(index);
            }
        }
    }

    /**
     * Stored first and then forwarded, so the current adapter and any adapter built later both use
     * the same instance.
     */
    public void setBitmapFragment(BitmapFragment bitmapFragment) {
        m_bitmapFragment = bitmapFragment;
        if (m_cardAdapter != null) {
            m_cardAdapter.setBitmapFragment(bitmapFragment);
        }
    }

    /**
     * Callbacks implemented by the host: the two banking buttons and a card row, which also passes
     * the tapped view.
     */
    interface CardListListener {
        void onDirectDebitClicked();

        void onDepositCheckClicked();

        void onCardClicked(DebitCard card, View view);
    }
}
