/*
 * Shows an incoming charge for approval, with its amount, merchant and PRN. The deny, authorize
 * and "don't recognize" actions go to a PreAuthListener. createFragment stores the PRN and the
 * CardDetails parcelable in the arguments, and onCreateViewGuarded reads them back to fill the
 * text views. The handlers call the listener without a null check, so it must be set before the
 * user can tap.
 */
package atws.activity.ibkey.debitcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.ibkey.debitcard.CardDetails;
import atws.shared.localization.AppResources;
import atws.shared.ui.component.LinkTextView;
import atws.shared.util.UiUtils;

/**
 * Fragment displaying the incoming pre-authorization data: merchant, amount and PRN.
 */
public class IbKeyCardPushPreAuthFragment extends IbKeyBaseFragment {

    private static final String PAYMENT = "payment";
    private static final String PRN = "prn";
    private PreAuthListener m_listener;

    public void setOnIbKeyCardPushPreAuthFragmentListener(PreAuthListener listener) {
        m_listener = listener;
    }

    public static IbKeyCardPushPreAuthFragment createFragment(String prn, CardDetails payment) {

        IbKeyCardPushPreAuthFragment fragment = new IbKeyCardPushPreAuthFragment();

        Bundle bundle = new Bundle();
        bundle.putString(PRN, prn);
        // The payment must be non-null, since onCreateViewGuarded reads its details without
        // checking.
        bundle.putParcelable(PAYMENT, payment);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.ibkey_card_push_preauth_fragment, container, false);

        Bundle bundle = getArguments();
        String prn = bundle.getString(PRN);
        CardDetails payment = bundle.getParcelable(PAYMENT);

        // merchant - detailThree
        // amount - detailTwo + detailOne
        TextView amountTextView = (TextView) rootView.findViewById(R.id.amountTextView);
        // Joined with one space, detailTwo first and then detailOne.
        amountTextView.setText(payment.getDetailTwo() + " " + payment.getDetailOne());
        TextView merchantTextView = (TextView) rootView.findViewById(R.id.merchantTextView);
        merchantTextView.setText(payment.getDetailThree());

        TextView prnTextView = (TextView) rootView.findViewById(R.id.prnTextView);
        // Plain string concatenation, so a null PRN is shown as the text "null".
        prnTextView.setText(AppResources.getString(R.string.PRN) + ": " + prn);

        LinkTextView dontRecognizeLink = (LinkTextView) rootView.findViewById(R.id.disable_card);

        // The resource text is parsed as HTML so that its link markup renders as a link; tapping
        // it runs the callback below.
        CharSequence html = UiUtils.fromHtmlText(AppResources.getString(R.string.DONT_RECOGNIZE_TRANSACTION));

        dontRecognizeLink.setText(html);
        dontRecognizeLink.linkClickCallback(new Runnable() {
            @Override
            public void run() {
                m_listener.onDontRecognizeClicked();
            }
        }, true);

        rootView.findViewById(R.id.denyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_listener.onDenyClicked();
            }
        });

        rootView.findViewById(R.id.authorizeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_listener.onAuthorizeClicked();
            }
        });

        return rootView;
    }

    @Override
    protected int getTitleTextResId() {
        return R.string.CHARGE_ATTEMPTED;
    }

    interface PreAuthListener {
        void onDenyClicked();

        void onAuthorizeClicked();

        void onDontRecognizeClicked();
    }
}
