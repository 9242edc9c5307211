/*
 * Collects a country code, a number and a phone type, and hands them as one PhoneNumber to a
 * PhoneListener when the action button is clicked. The number field filters its input with
 * PhoneNumberInputFilter, and the type spinner lists every PhoneType value. The caller's check of
 * the number comes back through phoneNumberValidity, which shows or clears the error on the number
 * field. That field gets the clearing listener once the view state is restored.
 */
package atws.activity.ibkey.enableuser;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.activity.ibkey.PhoneNumberInputFilter;
import atws.app.R;

import com.ib.ibkey.model.listeners.PhoneNumber;

/**
 * Entry of a phone that is to get the SMS with the activation code: country code, number and the
 * kind of phone.
 */
public class IbKeyAddPhoneFragment extends IbKeyBaseFragment {

    /**
     * Receives the phone the user entered.
     */
    interface PhoneListener {
        void onPhoneSubmitted(PhoneNumber number);
    }

    private PhoneListener m_listener;
    private TextInputLayout m_countryCodeHolder;
    private TextInputLayout m_numberHolder;
    private Spinner m_typeSpinner;

    public void setOnIbKeyAddPhoneFragmentListener(PhoneListener listener) {
        m_listener = listener;
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ibkey_add_phone_fragment, container, false);
        m_countryCodeHolder = (TextInputLayout) view.findViewById(R.id.country_code_holder);
        m_numberHolder = (TextInputLayout) view.findViewById(R.id.phone_number_holder);
        // Only the number field is filtered. The country code is taken as typed.
        m_numberHolder.getEditText().setFilters(new InputFilter[]{new PhoneNumberInputFilter()});
        m_typeSpinner = (Spinner) view.findViewById(R.id.phone_type_spinner);
        // Each spinner row shows the type's toString() text, since ArrayAdapter uses it for the
        // row.
        ArrayAdapter<PhoneNumber.PhoneType> types = new ArrayAdapter<PhoneNumber.PhoneType>(getActivity(),
                android.R.layout.simple_spinner_item, PhoneNumber.PhoneType.values());
        types.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_typeSpinner.setAdapter(types);

        Button actionButton = (Button) view.findViewById(R.id.actionButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are dropped unless a listener is set and the fragment is resumed.
                if (m_listener != null && isResumed()) {
                    // The constructor takes the number before the country code. The cast holds
                    // because the adapter contains only PhoneType values.
                    m_listener.onPhoneSubmitted(new PhoneNumber(
                            m_numberHolder.getEditText().getText().toString(),
                            m_countryCodeHolder.getEditText().getText().toString(),
                            (PhoneNumber.PhoneType) m_typeSpinner.getSelectedItem()));
                }
            }
        });
        return view;
    }

    @Override
    public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
        // Only the number field gets the clearing listener, matching the only field
        // phoneNumberValidity marks.
        addClearingTextChangedListener(m_numberHolder);
    }

    /**
     * Shows the message on the number field; null clears it.
     */
    public void phoneNumberValidity(String message) {
        if (message == null) {
            clearEditTextError(m_numberHolder);
        } else {
            m_numberHolder.setError(message);
        }
    }

    @Override
    protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
    }
}
