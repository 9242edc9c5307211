package atws.activity.ibkey.debitcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;

import com.ib.ibkey.Labeled;

/**
 * PIN screen: a PIN field and an action button that hands the entered PIN to the listener.
 * Subclasses give the layout, which holds the pin_input field, and fill in their own views.
 */
public abstract class IbKeyBasePinFragment<L extends IbKeyBasePinFragment.PinListener> extends IbKeyBaseFragment {

    private static final String REQUEST_ID = "IbKeyBasePinFragment.requestId";
    private static final String CANCELABLE = "IbKeyBasePinFragment.cancelable";

    /**
     * Receives the PIN that the user submitted.
     */
    public interface PinListener {
        void onPinEntered(String pin);
    }

    protected Button m_actionButton;
    private EditText m_pinInput;
    private L m_listener;

    public static Bundle createBundle(int requestId) {
        Bundle bundle = new Bundle();
        bundle.putInt(REQUEST_ID, requestId);
        return bundle;
    }

    public static void setCancelable(Bundle bundle, boolean cancelable) {
        bundle.putBoolean(CANCELABLE, cancelable);
    }

    public int getRequestId() {
        return getArguments() != null ? getArguments().getInt(REQUEST_ID) : 0;
    }

    public boolean isCancelable() {
        return getArguments() == null || getArguments().getBoolean(CANCELABLE, true);
    }

    public void setOnIbKeyPinFragmentListener(L listener) {
        m_listener = listener;
    }

    /**
     * Shows the check result of the entered PIN on the PIN field; a null text clears the error.
     */
    public void setPinValidity(Labeled validity) {
        if (m_pinInput != null) {
            m_pinInput.setError(validity.toText());
        }
    }

    protected abstract int getFragmentResId();

    protected abstract int getActionButtonId();

    protected abstract void onCreateViewGuardedInt(View view);

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getFragmentResId(), container, false);
        m_pinInput = (EditText) view.findViewById(R.id.pin_input);
        m_pinInput.setFilters(createPinFilter());
        m_actionButton = (Button) view.findViewById(getActionButtonId());
        m_actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; a click before it is set is ignored.
                if (m_listener != null) {
                    m_listener.onPinEntered(m_pinInput.getText().toString());
                }
            }
        });
        onCreateViewGuardedInt(view);
        return view;
    }

    @Override
    protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
    }
}
