/*
 * Shows a newly issued password and a Done button that acts as Back. The password travels as a
 * ParcelableSecureString in the fragment arguments. On save, the current secret bytes from Control
 * are stored; on recreation the password is decrypted and shown only when the stored bytes equal
 * the current ones, otherwise the text view is left empty.
 */
package atws.activity.ibkey.newpassword;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.control.Control;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;

import com.ib.settings.ParcelableSecureString;
import com.ib.settings.SecureString;

import java.util.Arrays;

public class IbKeyNewPasswordFragment extends IbKeyBaseFragment {
    private static final String PASSWORD = "password";
    private static final String SECURITY_SEED = "IbKeyNewPasswordFragment.securitySeed";

    /**
     * The password goes into the arguments Bundle, so it survives fragment recreation together
     * with the saved seed check.
     */
    public static IbKeyNewPasswordFragment createFragment(ParcelableSecureString password) {
        IbKeyNewPasswordFragment f = new IbKeyNewPasswordFragment();
        Bundle b = new Bundle();
        b.putParcelable(PASSWORD, password);
        f.setArguments(b);
        return f;
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ibkey_newpassword_fragment, container, false);
        TextView passwordView = (TextView)v.findViewById(R.id.passwordTextView);
        if (savedInstanceState == null || Arrays.equals(savedInstanceState.getByteArray(SECURITY_SEED), Control.getInstance().getSecretBytes())) {
            // The password is shown only while the security seed is the same as when the state was saved.
            passwordView.setText(((SecureString)getArguments().getParcelable(PASSWORD)).getDecryptedValue());
        }
        v.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done goes through the activity's back handling rather than finishing it
                // directly.
                getActivity().onBackPressed();
            }
        });
        return v;
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        outState.putByteArray(SECURITY_SEED, Control.getInstance().getSecretBytes());
    }
}
