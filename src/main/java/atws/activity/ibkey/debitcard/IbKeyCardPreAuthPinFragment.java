/*
 * Builds a PIN screen for a pre-authorization that shows a message, an optional merchant and an
 * amount. Every static factory leads to the four-argument createFragment, which writes all values
 * into the arguments bundle. onCreateViewGuardedInt reads them back into the text views of the
 * root view it receives. getFragmentResId and getActionButtonId give the IbKeyBasePinFragment
 * parent the layout and the authorize button.
 */
package atws.activity.ibkey.debitcard;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;

/**
 * Fragment displaying the pre-authorization data: merchant and amount.
 */
public class IbKeyCardPreAuthPinFragment extends IbKeyBasePinFragment {
    private static final String MESSAGE = "message";
    private static final String MERCHANT = "merchant";
    private static final String AMOUNT = "amount";

    public static IbKeyCardPreAuthPinFragment createFragment(String amount) {
        return createFragment(amount, null);
    }

    public static IbKeyCardPreAuthPinFragment createFragment(String amount, String merchant) {
        // Passes 0 as the title resource id together with the default pre-authorization amount
        // message.
        return createFragment(0, R.string.IBKEY_DEBITCARD_PRE_AUTHORIZATION_AMOUNT, amount, merchant);
    }

    public static IbKeyCardPreAuthPinFragment createFragment(int titleResId, String amount) {
        return createFragment(titleResId, R.string.IBKEY_DEBITCARD_PRE_AUTHORIZATION_AMOUNT, amount, null);
    }

    /**
     * Every factory supplies a message id, so MESSAGE is always present when the view is built.
     */
    public static IbKeyCardPreAuthPinFragment createFragment(int titleResId, int messageResId, String amount, String merchant) {

        IbKeyCardPreAuthPinFragment fragment = new IbKeyCardPreAuthPinFragment();

        Bundle bundle = IbKeyBaseFragment.createBundle(titleResId);

        bundle.putInt(MESSAGE, messageResId);

        bundle.putString(AMOUNT, amount);
        // The merchant key is left out when null, so getString later returns null and the merchant
        // view is hidden.
        if (merchant != null) {
            bundle.putString(MERCHANT, merchant);
        }
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected void onCreateViewGuardedInt(View rootView) {
        TextView messageTextView = (TextView) rootView.findViewById(R.id.messageTextView);
        TextView merchantTextView = (TextView) rootView.findViewById(R.id.merchantTextView);
        TextView amountTextView = (TextView) rootView.findViewById(R.id.amountTextView);

        Bundle bundle = getArguments();

        messageTextView.setText(getArguments().getInt(MESSAGE));

        String merchant = bundle.getString(MERCHANT);
        if (merchant != null) {
            merchantTextView.setText(merchant);
        } else {
            merchantTextView.setVisibility(View.GONE);
        }

        // The "" default covers a null amount, which putString stores as null, so the view shows
        // empty text instead.
        amountTextView.setText(bundle.getString(AMOUNT, ""));
    }

    @Override
    protected int getActionButtonId() {
        return R.id.authorizeButton;
    }

    @Override
    protected int getFragmentResId() {
        return R.layout.ibkey_card_preauth_pin_fragment;
    }
}
