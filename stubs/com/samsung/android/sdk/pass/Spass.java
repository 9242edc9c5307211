// Stand-in for com.samsung.android.sdk.pass.Spass (Samsung Pass SDK, not served by Maven Central), with the
// members that the project calls. A plain stand-in for a device without the Samsung fingerprint service.
package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spass {

    /**
     * This device has no Samsung Pass support.
     */
    public void initialize(Context context) throws SsdkUnsupportedException {
        throw new SsdkUnsupportedException("Samsung Pass is not supported on this device");
    }

    public boolean isFeatureEnabled(int type) {
        return false;
    }
}
