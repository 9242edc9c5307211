// Stand-in for com.samsung.android.sdk.SsdkUnsupportedException (Samsung Pass SDK, not served by Maven Central).
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
