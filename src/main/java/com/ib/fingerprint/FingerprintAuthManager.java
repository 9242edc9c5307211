package com.ib.fingerprint;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;

import com.ib.util.Logger2;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

public abstract class FingerprintAuthManager {

    private static Logger2 logger;
    private static Application appContext;

    private final FragmentManager fragmentManager;
    private final FingerprintCallback callback;
    private final FingerprintHelper helper;

    public static SpassFingerprint spassFingerprint;

    /**
     * @return The <code>FragmentManager</code> passed at construction
     */
    protected FragmentManager getFragmentManager(){
        return fragmentManager;
    }

    /**
     * @return The <code>FingerprintCallback</code> which will be informed of authentication errors or successes
     */
    protected FingerprintCallback getCallback(){
        return callback;
    }

    /**
     * Must run before any instance or static check, because the logger and appContext are used
     * unguarded.
     */
    public static void initialize( Logger2 logger, Application appContext )
    {
        FingerprintAuthManager.logger = logger;
        FingerprintAuthManager.appContext = appContext;

        Spass spass = new Spass();
        try {
            spass.initialize( appContext );

            // spassFingerprint stays null unless the Samsung feature is enabled, which is how
            // hasSamsungHardware is detected.
            if ( spass.isFeatureEnabled( 0 ) )
            {
                logger.log( "SAMSUNG FINGERPRINT Fingerprint capable device", true );

                spassFingerprint = new SpassFingerprint( appContext );
            }
        } catch ( SsdkUnsupportedException ex )
        {
            // do nothing, not Samsung device
        } catch ( Throwable ex )
        {
            logger.logError( "SAMSUNG FINGERPRINT  init error: " + ex, ex );
        }
    }

    protected abstract String getPromptMessage();

    /**
     * FingerprintHelper.create uses the static appContext, so initialize must run first.
     */
    public FingerprintAuthManager(FragmentManager fragmentManager, FingerprintCallback callback) {
        this.fragmentManager = fragmentManager;
        this.callback = callback;
        helper =  FingerprintHelper.create(appContext);
    }

    /**
     * @return <code>true</code> if the correct permissions are granted, otherwise false
     */
    public static boolean hasPermission(Context context) {
        int permissionCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT);
        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Starts authentication process if possible
     */
    public void startAuthentication() {
        // If neither native fingerprint nor a device credential is usable, the callback fails at
        // once with the prompt message.
        logger.debug("FingerprintAuthManager.startAuthentication()");
        if (!canAuthenticate()) {
            callback.authFailed(getPromptMessage(), callback.callUid(), true);
            return;
        }

        // Needs both hardware and an enrolled finger (native or Samsung). Otherwise the subclass
        // falls back.
        if (isFingerprintHardwareAvailable(appContext, helper) && canUseFingerprint()) {
            onFingerprintReady();
        } else {
            onFingerprintUnavailable();
        }
    }

    /**
     * @return whether native or samsung api has finger print capabilities on device
     */
    private boolean canUseFingerprint() {
        return isFingerprintAvailable(appContext, helper);
    }

    /**
     * @return whether native or samsung api has finger print capabilities on device
     */
    public static boolean isFingerprintAvailable(Context context, FingerprintHelper helper) {
        return hasNativeEnrolledFingerprint(context, helper)
                || hasSamsungEnrolledFingerprint();
    }

    /**
     * @return whether samsung api has finger print capabilities on device
     */
    public static boolean hasSamsungEnrolledFingerprint() {
        boolean result = false;
        try {
            if (spassFingerprint != null && spassFingerprint.hasRegisteredFinger())
                result = true;
        } catch ( Exception ex) {
            logger.logRateLimited("hasSamsungEnrolledFingerprint", "hasSamsungEnrolledFingerprint error: " + ex);
        }
        return result;
    }

    /**
     * @return whether permission is granted and the native api has an enrolled fingerprint
     */
    public static boolean hasNativeEnrolledFingerprint(Context context, FingerprintHelper helper) {
        // Any exception counts as not enrolled and is logged at a limited rate.
        boolean result = false;
        try {
            if (hasPermission(context) && helper.hasEnrolledFingerprints()) {
                return true;
            }
        } catch (Exception ex) {
            logger.logRateLimited("hasNativeEnrolledFingerprint", "hasNativeEnrolledFingerprint error: " + ex);
        }
        return result;
    }

    /**
     * @return Native or Samsung fingerprint hardware is available
     */
    public static boolean isFingerprintHardwareAvailable(Context context, FingerprintHelper helper) {
        return isNativeHardwareDetected(context, helper) || hasSamsungHardware();
    }

    /**
     * @return Native fingerprint hardware is detected
     */
    public static boolean isNativeHardwareDetected(Context context, FingerprintHelper helper) {
        boolean result = false;
        try {
            if (hasPermission(context)) {
                result = helper.isHardwareDetected();
            }
        } catch (Exception ex) {
            logger.logRateLimited("isNativeHardwareDetected", "isNativeHardwareDetected error: " + ex);
        }
        return result;
    }

    /**
     * @return true if Samsung fingerprint hardware is present, false otherwise
     */
    public static boolean hasSamsungHardware() {
        return spassFingerprint != null;
    }

    /**
     * @return whether authentication is possible using either fingerprint or pin
     */
    public static boolean canAuthenticate() {
        // Native readiness requires Lollipop or later plus hardware and enrolment. Samsung
        // enrolment also satisfies isFingerprintAvailable.
        return isNativeFingerprintReady()
                || isDeviceCredentialSet();
    }

    /**
     * @return whether authentication is possible using fingerprint
     */
    public static boolean isNativeFingerprintReady() {
        FingerprintHelper helper = FingerprintHelper.create(appContext);
        return isNativeFingerprintSupported()
                && isFingerprintAvailable(appContext, helper);
    }

    /**
     * @return whether authentication is possible using a device pin or pattern
     */
    private static boolean isDeviceCredentialSet() {
        // Requires Lollipop or later and a secure keyguard. The confirm intent must be non-null
        // and resolvable by an activity.
        KeyguardManager keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
        int sdk_int = Build.VERSION.SDK_INT;

        if (sdk_int >= Build.VERSION_CODES.LOLLIPOP && keyguardManager.isKeyguardSecure()) {
            // for lock pattern you can just put anything here, cos we only want to check if createConfirmDeviceCredentialIntent is not null
            Intent i = keyguardManager.createConfirmDeviceCredentialIntent("dummy", "dummy");
            if (i == null) {
                logger.logRateLimitedMessage("createConfirmDeviceCredentialIntent", "createConfirmDeviceCredentialIntent returned null! No PIN/Pattern TST!");
            }
            if (i != null && i.resolveActivity(appContext.getPackageManager()) != null) {
                return true;
            }
        }

        return false;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * @return whether fingerprint supported
     */
    public static boolean isNativeFingerprintSupported() {
        FingerprintHelper helper = FingerprintHelper.create(appContext);
        return isLollipopOrLater() && isFingerprintHardwareAvailable(appContext, helper);
    }

    /**
     * Called when fingerprint hardware is available and a fingerprint can be used
     */
    protected abstract void onFingerprintReady();

    /**
     * Called when the implementation needs to resort to a fallback method for authentication
     */
    protected abstract void onFingerprintUnavailable();
}
