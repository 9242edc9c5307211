/*
 * Supplies the app's NetworkIdentity: device name, build strings, identifiers, connectivity state
 * and push-channel availability. Most getters take an ApplicationSettings value first and fall
 * back to Android system values. init() builds the instance from the device's ANDROID_ID and
 * ConnectivityManager, and the constructor also fills static telephony fields for country and
 * operator. A demo flag, set from a fixed version string at construction and worked out again by
 * applyBuildVersion(), switches several getters to fixed values. Generated identifiers are written
 * back to settings so later calls return the same value. Startup logging and memory snapshots,
 * with deltas against the previous snapshot, are also kept here.
 */
package atws.shared.app;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.control.Control;
import app.core.AppLog;
import app.core.NetworkIdentity;
import atws.shared.auth.token.TokenAuthController;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.util.UiUtils;
import chart.CalendarFormat;
import com.connection.util.BigNum;
import com.connection.util.XorCodec;
import com.ib.fingerprint.FingerprintHelper;
import com.ib.ibkey.model.IbKeyModel;

import java.security.MessageDigest;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class DeviceInfo extends NetworkIdentity {

    /**
     * These three are filled by the constructor and stay null until init() has run.
     */
    private static String networkCountryCode;
    private static String simCountryCode;
    private static String simOperatorName;
    /**
     * Previous snapshot that later reports measure their deltas against; it starts as the snapshot
     * taken when the class is initialized.
     */
    private static MemorySnapshot memorySnapshot = new MemorySnapshot();
    public static boolean initialized = false;
    /**
     * When true, getVersion returns the tablet suffix even on phone layouts.
     */
    public static boolean altSuffixMode = false;

    public static String getNetworkCountryCode() {
        return networkCountryCode;
    }

    public static String getSimCountryCode() {
        return simCountryCode;
    }

    public static String getSimOperatorName() {
        return simOperatorName;
    }

    private static Application getApplication() {
        return atws.shared.connection.Providers.getServiceProvider().getApplication();
    }

    @Override
    public String getDeviceId() {
        // An empty stored name counts as missing, so the name is built from the build's
        // manufacturer and model once and saved to settings.
        String res = ApplicationSettings.instance.getStringOrDefault("DEVICE_NAME", "");

        if ("".equals(res)) {
            res = buildDeviceName();
            ApplicationSettings.instance.putString("DEVICE_NAME", res);
        }
        return res;
    }

    /**
     * Avoids repeating the maker when the model already starts with it: manufacturer "Maker" with
     * model "Maker Z1" gives the capitalized model, while model "Z1" gives "Maker Z1". The prefix
     * check is case-sensitive.
     */
    private static String buildDeviceName() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return AppLog.capitalize(model);
        } else {
            return AppLog.capitalize(manufacturer) + " " + model;
        }
    }

    private String deviceId;
    private ConnectivityManager connectivityManager;
    private boolean demoMode;

    private DeviceInfo(String deviceId, ConnectivityManager connectivityManager) {
        // Uses a fixed version string at construction; applyBuildVersion later works out the flag
        // again from getBuildVersion().
        setDemoFromVersion("840.a-149");
        this.deviceId = deviceId;
        this.connectivityManager = connectivityManager;
        // The SIM country falls back to the locale country. If the telephony lookup throws
        // partway, fields already set are kept and only missing ones get defaults.
        try {
            TelephonyManager tm = (TelephonyManager)atws.shared.connection.Providers.getServiceProvider().getApplication().getSystemService(Context.TELEPHONY_SERVICE);
            simCountryCode = tm.getSimCountryIso();
            if (AppLog.isEmptyText(simCountryCode)) {
                simCountryCode = Locale.getDefault().getCountry();
            }
            networkCountryCode = tm.getNetworkCountryIso();
            simOperatorName = tm.getSimOperatorName();
        } catch (Exception e) {
            AppLog.logError("can not get TELEPHONY_SERVICE params: " + e, e);
            if (simCountryCode == null) {
                simCountryCode = Locale.getDefault().getCountry();
            }
            if (simOperatorName == null) {
                simOperatorName = "";
            }
        }
        // An empty network country falls back to the SIM country, so both usually end up
        // non-empty.
        if (AppLog.isEmptyText(networkCountryCode)) {
            networkCountryCode = simCountryCode;
        }
    }

    /**
     * Casts the shared instance, so init() must have run first.
     */
    public static void applyBuildVersion() {
        DeviceInfo inst = (DeviceInfo)getInstance();
        inst.setDemoFromVersion(getBuildVersion());
    }

    /**
     * Demo mode is on for either of two fixed version strings, matched ignoring case, or when
     * settings exist and report a dev build.
     */
    private void setDemoFromVersion(String v) {
        demoMode = AppLog.equalsIgnoreCase(v, "100.b-9999") ||
                AppLog.equalsIgnoreCase(v, "99999.a-99999") ||
                (ApplicationSettings.instance != null && ApplicationSettings.instance.isDevBuild());
    }

    @Override
    public String getFingerprint() {
        // Returns one of two fixed strings chosen by demo mode, not a value read from the device.
        return demoMode ? "99999.a-99999" : "840.a-149";
    }

    @Override
    public String getSerial() {
        // Outside demo mode this is the settings build id, with the tablet suffix applied.
        return demoMode ? "99999.a-99999" : getBuildVersion();
    }

    @Override
    public boolean isRooted() {
        // Reports the demo flag itself.
        return demoMode;
    }

    public static boolean isDemoActive() {
        // Gives false while no instance has been set.
        return getInstance() != null && getInstance().isRooted();
    }

    public static String getAppVersion() {
        return getBuildVersion();
    }

    /**
     * An empty build id falls back to the fixed default. On tablet layouts replace changes every
     * "a-" to "ax-", so "840.a-149" becomes "840.ax-149".
     */
    private static String getBuildVersion() {
        String ver = ApplicationSettings.instance.getBuildId();
        if (!AppLog.isNotEmptyText(ver)) {
            ver = "840.a-149";
        }
        if (atws.shared.util.UiUtils.isTabletLayout()) {
            ver = ver.replace("a-", "ax-");
        }
        return ver;
    }

    @Override
    public String getUserName() {
        // Settings override first, then the build model as fallback; getManufacturer and getPrefix
        // follow the same pattern with their own fields.
        String ret = ApplicationSettings.instance.getDeviceVer();
        if (!AppLog.isNotEmptyText(ret)) {
            ret = android.os.Build.MODEL;
        }
        return ret;
    }

    @Override
    public String getManufacturer() {
        String ret = ApplicationSettings.instance.getDeviceManufacture();
        if (!AppLog.isNotEmptyText(ret)) {
            ret = android.os.Build.MANUFACTURER;
        }
        return ret;
    }

    @Override
    public String getVersion() {
        // Chooses the tablet suffix when altSuffixMode forces it or the layout is a tablet, in
        // line with the replacement in getBuildVersion.
        return altSuffixMode || UiUtils.isTabletLayout() ? "ax-" : "a-";
    }

    @Override
    public String getAppName() {
        // Returns the ANDROID_ID captured at init, or a fixed placeholder when that is empty.
        return AppLog.isNotEmptyText(deviceId) ? deviceId : "IMEI_UNKNOWN";
    }

    /**
     * @return TRUE if there is a connected active network
     */
    @Override
    public boolean isConnected() {
        // getActiveNetworkInfo returns null when there is no active network, which counts as not
        // connected.
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    @Override
    public boolean isDevelopmentVersion() {
        return demoMode;
    }

    @Override
    public void reset() {
        // Only logs the active network's details; no state changes.
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        if (ni == null) {
            AppLog.logWithFlag("RadioInfo: no active network", true);
        } else {
            AppLog.logWithFlag("RadioInfo:" +
                    "subtype:" + ni.getSubtypeName() +
                    ";state:" + ni.getState() +
                    ";extra:" + ni.getExtraInfo() +
                    ";failure reason:" + ni.getReason() +
                    ";roaming:" + ni.isRoaming() + ";", true);
        }
    }

    @Override
    public String getPrefix() {
        String res = ApplicationSettings.instance.getOsVersion();
        if (!AppLog.isNotEmptyText(res)) {
            res = android.os.Build.VERSION.RELEASE;
        }
        return res;
    }

    /**
     * Must run before getInstance()-based calls such as logStartupInfo and applyBuildVersion.
     */
    public static void init(Application application) {
        ContentResolver cr = application.getContentResolver();
        String deviceId = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
        ConnectivityManager connectivityManager = (ConnectivityManager)application.getSystemService(Context.CONNECTIVITY_SERVICE);
        setInstance(new DeviceInfo(deviceId, connectivityManager));
    }

    /**
     * Writes a fixed run of flagged log lines. Its call to logMemorySnapshot("env") also replaces
     * the stored snapshot, so later snapshot deltas are measured from this point.
     */
    public static void logStartupInfo() {
        Date date = new Date();
        AppLog.logWithFlag("Started on " + CalendarFormat.SHORT_YEAR_MONTH_DAY.format(date) + " " + CalendarFormat.HOUR_MINUTE.format(date), true);
        TimeZone tz = TimeZone.getDefault();
        int timezoneOffset = atws.shared.util.DateTimeUtils.getTimezoneOffsetHours();
        AppLog.logWithFlag("Default timezone: " + tz.getID() + ", daylight=" + tz.useDaylightTime() + ", Offset=" + timezoneOffset, true);
        AppLog.logWithFlag("Build version " + getInstance().getSerial() + ";  Version 8.4.149", true);
        AppLog.logWithFlag("IBKey UID " + IbKeyModel.getVersion() + "; IbKeyActivated=" + IbKeyModel.isSupported(), true);
        AppLog.logWithFlag("Platform = " + AppLog.nullToEmpty(System.getProperty("os.name")) + " " + AppLog.nullToEmpty(System.getProperty("os.arch")), true);
        AppLog.logWithFlag("Device = " + getInstance().getUserName() + ", isSimulator=" + getInstance().isDevelopmentVersion() + ", IMEI=" + AppLog.nullToEmpty(getInstance().getAppName()) + ", UID=" + AppLog.nullToEmpty(getInstance().getUserId()) + ", Manufacturer=" + Build.MANUFACTURER + ", Brand=" + Build.BRAND + ", Model=" + Build.MODEL + ", Web view version=" + ApplicationSettings.instance.getWebViewVersion(), true);
        AppLog.logWithFlag("countryCode = " + getNetworkCountryCode() + "; simCountryCode=" + getSimCountryCode() + "; simOperatorName=" + getSimOperatorName(), true);
        AppLog.logWithFlag("OS = " + getInstance().getPrefix(), true);
        AppLog.logWithFlag("White-labeled TWS = " + Control.isDemoBuild(), true);
        AppLog.logWithFlag(getFingerprintInfo(), true);
        logSignatureInfo();
        logMemorySnapshot("env");
        BaseTwsPlatform current = BaseTwsPlatform.getCurrent();
        if (current != null) {
            AppLog.logWithFlag("App starting context=" + current.getAppType().getName(), true);
        }
    }

    /**
     * Logs the installer package and a SHA-256 hex digest of each signing certificate; any failure
     * is only logged.
     */
    private static void logSignatureInfo() {
        try {
            Application app = getApplication();
            final String appPackageName = app.getPackageName();
            final PackageManager pm = app.getPackageManager();
            AppLog.logWithFlag("installerPackageName: " + pm.getInstallerPackageName(appPackageName), true);
            PackageInfo packageInfo = pm.getPackageInfo(appPackageName, PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                byte[] signatureBytes = signature.toByteArray();
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] signatureDigest = md.digest(signatureBytes);
                AppLog.logWithFlag("signature: " + XorCodec.bytesToHex(signatureDigest), true);
            }
        } catch (Exception e) {
            AppLog.logError("logSignatureInfo error: " + e, e);
        }
    }

    /**
     * Every check runs before anything is appended, so if one throws, the result holds only the
     * error text.
     */
    private static String getFingerprintInfo() {
        StringBuilder sb = new StringBuilder();
        try {
            Application app = getApplication();
            FingerprintHelper fingerprintHelper = FingerprintHelper.create(app);
            boolean hasPermission = TokenAuthController.hasPermission((Context) app);
            boolean isLockOrFingerprintAvailable = TokenAuthController.canAuthenticate();
            boolean nativeHardwareDetected = TokenAuthController.isNativeHardwareDetected(app, fingerprintHelper);
            boolean samsungHardwareDetected = TokenAuthController.hasSamsungHardware();
            boolean hardwareDetected = TokenAuthController.isFingerprintHardwareAvailable(app, fingerprintHelper);
            boolean nativeEnrolledFingerprint = TokenAuthController.hasNativeEnrolledFingerprint(app, fingerprintHelper);
            boolean samsungEnrolledFingerprint = TokenAuthController.hasSamsungEnrolledFingerprint();
            boolean hasEnrolledFingerprint = TokenAuthController.isFingerprintAvailable(app, fingerprintHelper);
            sb.append("fingerprint: permissionGranted: " + hasPermission);
            sb.append(", lockOrFingerprintAvailable: " + isLockOrFingerprintAvailable);
            sb.append(", hardwareDetected: " + hardwareDetected + "(native=" + nativeHardwareDetected + ",samsung=" + samsungHardwareDetected + ")");
            sb.append(", enrolledFingerprint: " + hasEnrolledFingerprint + "(native=" + nativeEnrolledFingerprint + ",samsung=" + samsungEnrolledFingerprint + ")");
        } catch (Exception e) {
            String errorText = "; error: " + e;
            sb.append(errorText);
        }
        return sb.toString();
    }

    /**
     * Records Java heap totals and native heap sizes once, at construction; both reports compare
     * them with the static memorySnapshot and read the maximum heap live.
     */
    private static class MemorySnapshot {
        private long heapTotal;

        private long heapFree;
        private long nativeSize;
        private long nativeAllocated;
        private long nativeFree;

        public MemorySnapshot() {
            Runtime runtime = Runtime.getRuntime();
            heapTotal = runtime.totalMemory();
            heapFree = runtime.freeMemory();

            nativeSize = Debug.getNativeHeapSize();
            nativeAllocated = Debug.getNativeHeapAllocatedSize();
            nativeFree = Debug.getNativeHeapFreeSize();
        }

        public String describe() {
            Runtime runtime = Runtime.getRuntime();
            long maxMemory = runtime.maxMemory();
            long heapUsed = heapTotal - heapFree;
            // The previous values come from the static snapshot, which logMemorySnapshot replaces
            // only after both reports have run.
            long prevUsed = memorySnapshot.heapTotal - memorySnapshot.heapFree;

            // Byte counts are divided by 1048576: a heapTotal of 67108864 against a previous
            // 50331648 prints "heap=64.00 (+16.00) MB".
            return String.format("Memory: max=%.2f MB, heap=%.2f (%+.2f) MB, used=%.2f (%+.2f) MB; free=%.2f (%+.2f) MB",
                    maxMemory / (1024.0 * 1024),
                    heapTotal / (1024.0 * 1024), (heapTotal - memorySnapshot.heapTotal) / (1024.0 * 1024),
                    heapUsed / (1024.0 * 1024), (heapUsed - prevUsed) / (1024.0 * 1024),
                    heapFree / (1024.0 * 1024), (heapFree - memorySnapshot.heapFree) / (1024.0 * 1024));
        }

        public void logSnapshot(String suffix) {
            Runtime runtime = Runtime.getRuntime();
            long maxMemory = runtime.maxMemory();
            long heapUsed = heapTotal - heapFree;
            long prevUsed = memorySnapshot.heapTotal - memorySnapshot.heapFree;

            // Same Java heap figures as describe, plus native heap size, allocated and free from
            // android.os.Debug, each with its signed delta.
            AppLog.logWithFlag(String.format("Memory(%s): max=%.2f MB, heap=%.2f (%+.2f) MB, used=%.2f (%+.2f) MB; free=%.2f (%+.2f) MB; Native: size=%.2f (%+.2f) MB, used=%.2f (%+.2f) MB, free=%.2f (%+.2f) MB",
                            suffix,
                            maxMemory / (1024.0 * 1024),
                            heapTotal / (1024.0 * 1024), (heapTotal - memorySnapshot.heapTotal) / (1024.0 * 1024),
                            heapUsed / (1024.0 * 1024), (heapUsed - prevUsed) / (1024.0 * 1024),
                            heapFree / (1024.0 * 1024), (heapFree - memorySnapshot.heapFree) / (1024.0 * 1024),
                            nativeSize / (1024.0 * 1024), (nativeSize - memorySnapshot.nativeSize) / (1024.0 * 1024),
                            nativeAllocated / (1024.0 * 1024), (nativeAllocated - memorySnapshot.nativeAllocated) / (1024.0 * 1024),
                            nativeFree / (1024.0 * 1024), (nativeFree - memorySnapshot.nativeFree) / (1024.0 * 1024)
                    ),
                    true
            );
        }
    }

    /**
     * Order matters: the log line and the returned text both compare with the old snapshot, and
     * only then is the new one stored for the next call.
     */
    public static String logMemorySnapshot(String stage) {
        MemorySnapshot memorySnapshotLoc = new MemorySnapshot();
        memorySnapshotLoc.logSnapshot(stage);
        String res = memorySnapshotLoc.describe();
        memorySnapshot = memorySnapshotLoc;
        return res;
    }

    @Override
    public String getSessionKey() {
        String key = ApplicationSettings.instance.getMac();
        // A stored key is replaced when empty, the text "null" or a fixed placeholder value; the
        // fallback number is formatted by the inherited formatMac and saved, so later calls reuse
        // it.
        if (AppLog.isEmptyText(key) || "null".equalsIgnoreCase(key) || "02:00:00:00:00:00".equals(key)) {
            long fallbackUid = getFallbackUid();
            key = formatMac(fallbackUid);
            ApplicationSettings.instance.setMac(key);
        }
        return key;
    }

    @Override
    public String getUserId() {
        String uid = ApplicationSettings.instance.getUid();
        // A stored id shorter than 8 characters is also replaced; idOrFallback gets both the old
        // value and the fallback number, and its result is saved.
        if (AppLog.isEmptyText(uid) || uid.length() < 8) {
            long fallbackUid = getFallbackUid();
            uid = idOrFallback(uid, fallbackUid);
            ApplicationSettings.instance.setUid(uid);
        }
        return uid;
    }

    @Override
    public String getOsName() {
        // Reads ANDROID_ID again on each call instead of using the value captured at init.
        return Settings.Secure.getString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A usable ANDROID_ID is parsed as base 16 through BigNum; a rejected id or a parse failure
     * leads to a random value instead.
     */
    private static long getFallbackUid() {
        ContentResolver cr = getApplication().getContentResolver();
        Long fallbackId = null;
        String deviceId = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
        if (isValidAndroidId(deviceId)) {
            try {
                BigNum bn = new BigNum(deviceId, 16);
                fallbackId = new Long(bn.toLong());
            } catch (Exception e) {
                AppLog.logAlert("Failed to parse fallbackUID:" + deviceId);
            }
        }
        if (fallbackId == null) {
            fallbackId = randomUid();
        }
        return fallbackId;
    }

    /**
     * Seeded with the current time, so two calls within the same millisecond return the same
     * value.
     */
    private static Long randomUid() {
        Random random = new Random(System.currentTimeMillis());
        return new Long(random.nextLong());
    }

    /**
     * Rejects empty text, the text "null" in any case, and one fixed id value.
     */
    private static boolean isValidAndroidId(String deviceId) {
        return !AppLog.isEmptyText(deviceId) && !"null".equalsIgnoreCase(deviceId) && !"9774d56d682e549c".equalsIgnoreCase(deviceId);
    }

    /**
     * Returns a push-channel name, not a locale: the package check is tried first, then the class
     * check, otherwise "none".
     */
    @Override
    public String getLocale() {
        String pushType;
        if (isGcmAvailable()) {
            pushType = "GCM";
        } else if (isAdmAvailable()) {
            pushType = "ADM";
        } else {
            pushType = "none";
        }
        return pushType;
    }

    /**
     * Only tries to load the class by name; the result is logged either way.
     */
    private static boolean isAdmAvailable() {
        boolean available = false;
        try {
            Class.forName("com.amazon.device.messaging.ADM");
            available = true;
            AppLog.info("amazon.device.messaging is available");
        } catch (ClassNotFoundException e) {
            AppLog.info("amazon.device.messaging is not available: " + e);
        }
        return available;
    }


    private static boolean isGcmAvailable() {
        boolean available = false;
        try {
            PackageManager pm = atws.shared.connection.Providers.getServiceProvider().getApplication().getPackageManager();
            // getPackageInfo throws NameNotFoundException when the package is absent, and that
            // maps to false.
            pm.getPackageInfo("com.google.android.gms", 0);
            AppLog.info("com.google.android.gms installed");
            available = true;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.info("com.google.android.gms is not installed");
        }
        return available;
    }
}
