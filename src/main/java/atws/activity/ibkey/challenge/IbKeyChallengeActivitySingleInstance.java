/*
 * Variant of the challenge activity that is transparent, runs in its own task, and reports resume
 * to the platform only while Control says it is connected. Its controller is an anonymous
 * IbKeyChallengeController that changes only the fingerprint helper. The helper,
 * SingleInstanceAuthController, returns a ChallengeFingerprintAuthDialogFragment from
 * canUseFingerprint on every call. That dialog's allowedToShow always returns true.
 */
package atws.activity.ibkey.challenge;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import app.control.Control;

import atws.activity.ibkey.IbKeyActivity;
import atws.shared.auth.token.FingerprintAuthDialogFragment;
import atws.shared.auth.token.TokenAuthController;

import com.ib.fingerprint.FingerprintCallback;

/**
 * Standalone variant of the challenge activity that runs transparently in its own task.
 */
public class IbKeyChallengeActivitySingleInstance extends IbKeyChallengeActivity {
    @Override
    protected boolean reportResumeToPlatform() {
        return Control.getInstance().isConnected();
    }

    @Override
    protected boolean isTransparent() {
        return true;
    }

    @Override
    protected boolean runInSeparateTask() {
        return true;
    }

    @Override
    protected IbKeyChallengeController createController(Bundle state, IbKeyActivity activity, int containerId, IbKeyChallengeParams params) {
        // Params are passed through unchanged; only createFingerprintHelper is overridden.
        return new IbKeyChallengeController(state, activity, containerId, params) {
            @Override
            protected TokenAuthController createFingerprintHelper(FragmentManager fragmentManager, FingerprintCallback callback) {
                return new SingleInstanceAuthController(fragmentManager, callback);
            }
        };
    }

    // supplies the dialog fragment that is always allowed to show
    public static class SingleInstanceAuthController extends TokenAuthController {

        public SingleInstanceAuthController(final FragmentManager fm, final FingerprintCallback callback) {
            super(fm, callback);
        }

        @Override
        protected FingerprintAuthDialogFragment canUseFingerprint() {
            // Returns a new dialog instance on each call and never null.
            return new ChallengeFingerprintAuthDialogFragment();
        }

    }

    public static class ChallengeFingerprintAuthDialogFragment extends FingerprintAuthDialogFragment {
        @Override
        protected boolean allowedToShow() {
            return true;
        }
    }
}
