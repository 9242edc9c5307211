// Stand-in for com.samsung.android.sdk.pass.SpassFingerprint (Samsung Pass SDK, not served by Maven Central),
// with the members that the project calls. A plain stand-in for a device with no registered fingerprint.
package com.samsung.android.sdk.pass;

import android.content.Context;

public class SpassFingerprint {

    /**
     * Told of the steps of one identification.
     */
    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();

        void onCompleted();
    }

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        return false;
    }

    /**
     * Identification needs a registered fingerprint, and there is none.
     */
    public void startIdentify(IdentifyListener listener) {
        throw new IllegalStateException("Identify failed: no registered fingerprint");
    }

    public void cancelIdentify() {
    }

    public String getGuideForPoorQuality() {
        return null;
    }
}
