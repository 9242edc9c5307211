/*
 * Confirms the device's lock-screen credential through KeyguardManager's confirm-credential
 * screen, then reports the result to the controller's callback with callId(). The fragment has no
 * view of its own. onCreateViewGuarded launches the confirm activity on first creation only, and
 * onActivityResultGuarded turns the result into authSucceedWithPin or authFailed, then always
 * dismisses.
 */
package atws.shared.auth.token;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.core.AppLog;

import atws.shared.localization.AppResources;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.util.RequestCodes;

import com.ib.fingerprint.FingerprintCallback;

/**
 * Starts Pin auth.
 */
public class PinAuthDialogFragment extends TstBaseFragment {

    @Override
    protected String logPrefix() {
        return "Pin fragment";
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only on first creation; after recreation the prompt is not launched a second time.
        if (savedInstanceState == null) {
            authenticate();
        }
        setCancelable(false);
        // Returns no layout; the system credential screen is the only UI.
        return null;
    }

    private void authenticate() {
        KeyguardManager km = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
        // createConfirmDeviceCredentialIntent exists from API 21 (Lollipop), so older devices
        // report auth as unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // With no secure lock screen there is no credential to confirm; the failure lets login
            // continue.
            if (km.isKeyguardSecure()) {
                Intent authIntent = km.createConfirmDeviceCredentialIntent(AppResources.getString(StringIds.LOG_IN_PIN_PATTERN), AppResources.getFormattedString(StringIds.PLEASE_UNLOCK, "${mobileTws}"));
                startActivityForResult(authIntent, RequestCodes.PIN_AUTH_REQUEST);
                log("Started");
            } else {
                authFailed(AppResources.getString(StringIds.USE_PIN_OR_PASSWORD));
                log("Failed: Keyguard is not secure");
                dismiss();
            }
        } else {
            authFailed(AppResources.getString(StringIds.AUTHENTICATION_NOT_AVAILABLE));
            log("Not available");
            dismiss();
        }
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // A cancelled screen or any other request code counts as a failure that lets login
        // continue.
        if (requestCode == RequestCodes.PIN_AUTH_REQUEST && resultCode == Activity.RESULT_OK) {
            log("Succeed");
            authSucceedWithPin();
        } else {
            log("Failed");
            authFailed(AppResources.getString(StringIds.AUTH_FAILED));
        }
        dismiss();
    }

    private void authSucceedWithPin() {
        // Reads the controller's callback directly rather than through callback().
        FingerprintCallback callback = tstController().getAuthCallback();
        if (callback != null) {
            callback.authSucceedWithPin(callId());
        } else {
            AppLog.logAlert("PinAuthDialogFragment.authSucceedWithPin ignored since callback is missing");
        }
    }
}
