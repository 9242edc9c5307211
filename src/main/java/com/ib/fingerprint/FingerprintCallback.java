package com.ib.fingerprint;

/**
 * Every result carries the callUid so the client can match it to its request.
 */
public interface FingerprintCallback {

    /**
     * Call UID set by client call
     */
    long callUid();

    /**
     * Authentication failed
     */
    void authFailed(String msgId, long callUid, boolean auth_failed);

    /**
     * Authentication succeeded with fingerprint
     */
    void authSucceedWithFingerprint(long callUid);

    /**
     * Authentication succeeded with lock pattern/pin code
     */
    void authSucceedWithPin(long callUid);
}
