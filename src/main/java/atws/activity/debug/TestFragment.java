/*
 * Authentication test tab: one button starts TokenAuthController's authentication, the other calls
 * its onFingerprintUnavailable, and m_dialogOpened records which flow (1 or 2) was started. That
 * value is saved in the instance state, and when the view is recreated the same flow is started
 * again; each auth callback shows a toast and resets it to 0.
 */
package atws.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import atws.activity.base.BaseRootFragment;
import atws.app.R;
import atws.shared.auth.token.TokenAuthController;

import com.ib.fingerprint.FingerprintCallback;

public class TestFragment extends BaseRootFragment implements FingerprintCallback {

    private TokenAuthController m_manager;
    private static final String AUTH_TYPE = "auth_type";
    /**
     * 0 means no flow open, 1 startAuthentication, 2 onFingerprintUnavailable.
     */
    private int m_dialogOpened;

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.test, container, false);

        // This fragment is the FingerprintCallback, so the controller reports results through the
        // three auth methods below.
        m_manager = new TokenAuthController(getActivity().getSupportFragmentManager(), this);

        v.findViewById(R.id.auth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_manager.startAuthentication();
                m_dialogOpened = 1;
            }
        });
        v.findViewById(R.id.auth2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_manager.onFingerprintUnavailable();
                m_dialogOpened = 2;
            }
        });

        // A missing key reads as 0, which starts nothing.
        if (savedInstanceState != null) {
            final int authType = savedInstanceState.getInt(AUTH_TYPE);
            if (authType == 1) {
                m_manager.startAuthentication();
            } else if (authType == 2) {
                m_manager.onFingerprintUnavailable();
            }
            m_dialogOpened = authType;
        }

        return v;
    }

    @Override
    public String toString() {
        return "Authentication";
    }

    @Override
    public void authSucceedWithFingerprint(long callUid) {
        Toast.makeText(getActivity(), "Fingerprint auth succeed", Toast.LENGTH_LONG).show();
        m_dialogOpened = 0;
    }

    @Override
    public void authSucceedWithPin(long callUid) {
        Toast.makeText(getActivity(), "Pin auth succeed", Toast.LENGTH_LONG).show();
        m_dialogOpened = 0;
    }

    @Override
    public void authFailed(String err, long callUid, boolean retry) {
        Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
        m_dialogOpened = 0;
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Saved so that a flow still open when the fragment is recreated is started again in
        // onCreateViewGuarded.
        outState.putInt(AUTH_TYPE, m_dialogOpened);
    }

    @Override
    public long callUid() {
        // Fixed at 0 for every request.
        return 0L;
    }
}
