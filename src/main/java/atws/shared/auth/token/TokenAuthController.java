/*
 * Chooses and shows the device-credential prompt for token authentication. When the base manager
 * reports fingerprint ready it shows a fingerprint dialog, otherwise a PIN dialog; each appears
 * once under a fixed fragment tag and carries the callback's uid as an argument. The static
 * helpers map the Android version and credential state to help-text ids, HTML help text and a help
 * dialog. All of them use the same three-way choice: before Lollipop, cannot authenticate, or can
 * authenticate.
 */
package atws.shared.auth.token;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import atws.shared.localization.AppResources;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.util.UiUtils;

import com.ib.fingerprint.FingerprintAuthManager;
import com.ib.fingerprint.FingerprintCallback;
import com.ib.settings.AppLogger;

public class TokenAuthController extends FingerprintAuthManager {
    public static void initialize(Application application) {
        initialize(TokenAuthController.logger, application);
    }

    private static final AppLogger logger = new AppLogger("FAM TST: ", 2000L);

    public TokenAuthController(FragmentManager m, FingerprintCallback fingerprintCallback) {
        super(m, fingerprintCallback);
        // When the fragment manager has restored a fingerprint dialog under this tag, the dialog
        // is given this controller's callback so its result reaches the current caller.
        FingerprintAuthDialogFragment fingerprintFragment = (FingerprintAuthDialogFragment) m.findFragmentByTag("fingerprint_auth_fragment");
        if (fingerprintFragment != null) {
            fingerprintFragment.setFingerprintAuthCallback(fingerprintCallback);
        }
    }

    @Override
    protected String getPromptMessage() {
        return AppResources.getString(StringIds.AUTHENTICATION_NOT_AVAILABLE);
    }

    @Override
    protected void onFingerprintReady() {
        FragmentManager fragmentManager = getFragmentManager();
        FingerprintAuthDialogFragment fingerprintFragment = (FingerprintAuthDialogFragment) fragmentManager.findFragmentByTag("fingerprint_auth_fragment");
        // The tag lookup keeps a second fingerprint dialog from being shown while one is already
        // present.
        if (fingerprintFragment == null) {
            fingerprintFragment = canUseFingerprint();
            fingerprintFragment.setFingerprintAuthCallback(getCallback());
            putUidArgument(fingerprintFragment);
            fingerprintFragment.show(fragmentManager, "fingerprint_auth_fragment");
        }
    }

    /**
     * Factory hook that a subclass can override to supply another fingerprint dialog type.
     */
    protected FingerprintAuthDialogFragment canUseFingerprint() {
        return new FingerprintAuthDialogFragment();
    }

    @Override
    public void onFingerprintUnavailable() {
        FragmentManager fragmentManager = getFragmentManager();
        PinAuthDialogFragment pinFragment = (PinAuthDialogFragment) fragmentManager.findFragmentByTag("pin_auth_fragment");
        // Same once-per-tag rule as the fingerprint path; the PIN dialog gets the uid argument but
        // no callback here.
        if (pinFragment == null) {
            pinFragment = new PinAuthDialogFragment();
            putUidArgument(pinFragment);
            pinFragment.show(fragmentManager, "pin_auth_fragment");
        }
    }

    private void putUidArgument(DialogFragment fragment) {
        Bundle b = new Bundle();
        // Replaces any earlier arguments with a bundle holding only the callback's uid under
        // "atws.uid".
        b.putLong("atws.uid", getCallback().callUid());
        fragment.setArguments(b);
    }

    /**
     * Token auth needs the device credential check, which the device has from Lollipop on.
     */
    public static boolean isTokenAuthEnabled() {
        return isLollipopOrLater();
    }

    /**
     * Returns a string resource id rather than a flag, following the same branches as
     * getAccessHelpText without formatting.
     */
    public static int isDeviceCredentialSet() {
        if (!isLollipopOrLater()) {
            return StringIds.SECURE_ACCESS_NONE_HELP;
        }
        if (!canAuthenticate()) {
            return isNativeFingerprintSupported() ? StringIds.FINGERPRINT_ACCESS_DISABLED_HELP : StringIds.PIN_PATTERN_ACCESS_DISABLED_HELP;
        } else {
            return isNativeFingerprintReady() ? StringIds.FINGERPRINT_ACCESS_ENABLED_HELP : StringIds.PIN_PATTERN_ACCESS_ENABLED_HELP;
        }
    }

    public static String getAccessHelpText() {
        if (!isLollipopOrLater()) {
            return AppResources.getString(StringIds.SECURE_ACCESS_NONE_HELP);
        }
        if (!canAuthenticate()) {
            // Fingerprint texts take four format arguments, adding a double line break between
            // paragraphs; PIN texts take three. The arguments wrap the text in a minimal HTML page
            // with an h3 heading.
            return isNativeFingerprintSupported() ? AppResources.formatString(StringIds.FINGERPRINT_ACCESS_DISABLED_HELP, "<html><body><h3>", "</h3><p>", "<br/><br/>", "</p></body></html>") : AppResources.formatString(StringIds.PIN_PATTERN_ACCESS_DISABLED_HELP, "<html><body><h3>", "</h3><p>", "</p></body></html>");
        } else {
            return isNativeFingerprintReady() ? AppResources.formatString(StringIds.FINGERPRINT_ACCESS_ENABLED_HELP, "<html><body><h3>", "</h3><p>", "<br/><br/>", "</p></body></html>") : AppResources.formatString(StringIds.PIN_PATTERN_ACCESS_ENABLED_HELP, "<html><body><h3>", "</h3><p>", "</p></body></html>");
        }
    }

    public static Dialog createAccessHelpDialog(final Activity activity) {
        String text = getAccessHelpText();
        Dialog dlg = UiUtils.createMessageDialogText(activity, text, null);
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Removing the managed dialog on dismiss makes the activity build it anew the next
                // time a dialog with this id is shown.
                activity.removeDialog(129);
            }
        });
        return dlg;
    }
}
