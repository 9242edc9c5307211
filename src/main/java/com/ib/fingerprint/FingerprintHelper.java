package com.ib.fingerprint;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.os.CancellationSignal;

import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;

/**
 * Delegation class for FingerprintManager
 */
@SuppressWarnings("MissingPermission")
public final class FingerprintHelper {
    private final Context context;

    public static FingerprintHelper create(Context context) {
        return new FingerprintHelper(context);
    }

    private FingerprintHelper(Context context) {
        this.context = context;
    }

    /**
     * Determine if there is at least one fingerprint enrolled.
     *
     * @return true if at least one fingerprint is enrolled, false otherwise
     */
    public boolean hasEnrolledFingerprints() {
        // FingerprintManager exists only from API 23 (M). Earlier versions report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        FingerprintManager manager = getFingerprintManager(context);
        return manager != null && manager.hasEnrolledFingerprints();
    }

    /**
     * Determine if fingerprint hardware is present and functional.
     *
     * @return true if hardware is present and functional, false otherwise.
     */
    public boolean isHardwareDetected() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        FingerprintManager manager = getFingerprintManager(context);
        return manager != null && manager.isHardwareDetected();
    }

    /**
     * Request authentication of a crypto object. This call warms up the fingerprint hardware
     * and starts scanning for a fingerprint. It terminates when
     * {@link com.ib.fingerprint.FingerprintHelper.AuthCallback#onError(int, CharSequence)} or
     * {@link com.ib.fingerprint.FingerprintHelper.AuthCallback#onSuccess(AuthResult)} is called, at which point the object is
     * no longer valid. The operation can be canceled by using the provided cancel object.
     *
     * @param crypto        object associated with the call or null if none required.
     * @param callback      an object to receive authentication events
     */
    public void authenticate(CryptoWrapper crypto, int flags, CancellationSignal cancel, AuthCallback callback, Handler handler) {
        //noinspection deprecation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager manager = getFingerprintManager(context);
            if (manager != null) {
                // Unwraps the support-library signal into the platform one. A null cancel passes
                // null through.
                android.os.CancellationSignal cancellationSignal = cancel == null
                        ? null
                        : (android.os.CancellationSignal) cancel.getCancellationSignalObject();

                manager.authenticate(toCryptoObject(crypto), cancellationSignal,
                        flags, toAuthCallback(callback), handler);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static FingerprintManager getFingerprintManager(Context context) {
        // From API 24 the manager is requested only if the fingerprint feature is declared.
        // Otherwise null is returned.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            return context.getSystemService(FingerprintManager.class);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (context.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_FINGERPRINT)) {
                return context.getSystemService(FingerprintManager.class);
            }
        }

        return null;
    }


    @TargetApi(Build.VERSION_CODES.M)
    private static FingerprintManager.CryptoObject toCryptoObject(CryptoWrapper wrapper) {
        if (wrapper == null) {
            return null;
        }

        // Only one of cipher, signature or mac is ever set, because each constructor nulls the
        // other two.
        if (wrapper.cipher != null) {
            return new FingerprintManager.CryptoObject(wrapper.cipher);
        } else if (wrapper.signature != null) {
            return new FingerprintManager.CryptoObject(wrapper.signature);
        } else if (wrapper.mac != null) {
            return new FingerprintManager.CryptoObject(wrapper.mac);
        }

        return null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    static CryptoWrapper fromCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        if (cryptoObject == null) {
            return null;
        }

        if (cryptoObject.getCipher() != null) {
            return new CryptoWrapper(cryptoObject.getCipher());
        } else if (cryptoObject.getSignature() != null) {
            return new CryptoWrapper(cryptoObject.getSignature());
        } else if (cryptoObject.getMac() != null) {
            return new CryptoWrapper(cryptoObject.getMac());
        }

        return null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static FingerprintManager.AuthenticationCallback toAuthCallback(final AuthCallback callback) {
        // Adapts the platform callbacks to AuthCallback one to one. Success wraps the crypto
        // object, which may be null.
        return new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                callback.onError(errorCode, errString);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                callback.onHelp(helpCode, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                callback.onSuccess(new AuthResult(fromCryptoObject(result.getCryptoObject())));
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onFailure();
            }
        };
    }

    /**
     * A wrapper which makes either a {@link Signature}, {@link Cipher} or a {@link Mac} instance available
     * for cryptographic transactions.
     */
    public static class CryptoWrapper {
        /**
         * Exactly one field is non-null, chosen by the constructor.
         */
        private final Signature signature;
        private final Cipher cipher;
        private final Mac mac;

        public Signature getSignature() {
            return signature;
        }

        public Cipher getCipher() {
            return cipher;
        }

        public Mac getMac() {
            return mac;
        }

        public CryptoWrapper(Signature signature) {
            this.signature = signature;
            this.cipher = null;
            this.mac = null;
        }

        public CryptoWrapper(Cipher cipher) {
            this.cipher = cipher;
            this.signature = null;
            this.mac = null;
        }

        public CryptoWrapper(Mac mac) {
            this.mac = mac;
            this.cipher = null;
            this.signature = null;
        }
    }

    /**
     * This class contains information about a successful fingerprint authentication attempt
     * and includes the {@link javax.crypto.Cipher}, {@link java.security.Signature}
     * or {@link javax.crypto.Mac} instance which was authorized by this authentication
     */
    public static final class AuthResult {
        private final CryptoWrapper cryptoWrapper;

        public AuthResult(CryptoWrapper wrapper) {
            this.cryptoWrapper = wrapper;
        }
    }

    /**
     * This class consisting solely of empty virtual methods is for use as a callback for fingerprint authentications
     */
    public static abstract class AuthCallback {

        /**
         * Called when a fatal error has occurred. After this method is called,
         * further fingerprint actions made during the ongoing operation are ignored.
         *
         * @param errMsgId   an integer identifying the error message
         * @param errString a human-readable error message that can be presented to the user
         */
        public void onError(int errMsgId, CharSequence errString){
            //do nothing
        }

        /**
         * Called when a recoverable error has been encountered during authentication.
         * This function is only called if the authentication continues after the error has been encountered.
         *
         * @param helpMsgId   an integer identifying the error message
         * @param helpString a human-readable string that can be presented to the user
         */
        public void onHelp(int helpMsgId, CharSequence helpString){
            //do nothing
        }

        /**
         * Called when a fingerprint is valid but not recognized.
         */
        public void onFailure(){
            //do nothing
        }

        /**
         * Called when the authentication operation succeeds.
         *
         * @param result the authentication result information object
         */
        public void onSuccess(AuthResult result){
            //do nothing
        }
    }
}
