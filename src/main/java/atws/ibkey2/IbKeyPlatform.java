/*
 * Supplies the IB Key library with Android services through the Logger2 interface: Base64 coding,
 * logging, device and version facts, a preferences store, private files and optional PIN saving.
 * Writes to preferences and files check the active flag, so after deactivate they are refused and
 * logged, while reads still work. A PIN passed to writeToFile is encrypted through
 * EncryptedTokenStore only when native fingerprint auth is ready. The account type reported to the
 * library is based on the same readiness and on whether the keystore is hardware backed.
 */
package atws.ibkey2;

import AlvoVik.Logger2;

import android.content.Context;
import android.util.Base64;

import app.auth.UserCredentials;

import app.core.AsyncLogger;
import app.core.AppLog;
import app.core.NetworkIdentity;

import atws.ibkey.EncryptedTokenStore;
import atws.shared.app.DeviceInfo;
import atws.shared.auth.token.TokenAuthController;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.PreferencesWrapper;

import com.ib.util.Utils2;
import com.raltara.service.PushService2;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 *   IB Key Platform wrapper
 */

public class IbKeyPlatform implements Logger2  {
    /**
     * All IB Key preferences live in the "ibkey.pref.storage" store.
     */
    private final PreferencesWrapper prefStore;
    private final Context          context;
    /**
     * -1 means the value has not been computed yet; see getAccountType.
     */
    private       int              cachedAccountType = -1;
    /**
     * True until deactivate; checked by every write to preferences or files.
     */
    private       boolean          active = true;
    /**
     * Static, so the flag is shared by every instance; toggleFlag flips it and isFlagSet reads it.
     */
    private static boolean         flag = false;

    public IbKeyPlatform(Context context) {
        this.context = context;
        prefStore = new PreferencesWrapper("ibkey.pref.storage", this.context);
    }

    @Override
    public boolean supportsBiometric() {
        return false;
    }

    /** Marks this platform inactive; later preference and file changes are refused. */
    @Override
    public void deactivate() {
        active = false;
    }

    public static boolean toggleFlag() {
        flag = !flag;
        return flag;
    }

    @Override
    public String encrypt(String s) {
        return UserCredentials.encrypt(s);
    }

    @Override
    public String decrypt(String s) {
        return UserCredentials.decrypt(s);
    }

    @Override
    public String encode(String s) {
        return Utils2.mask(s);
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    @Override
    public String encodeBase64UrlSafe(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE);
    }

    @Override
    public byte[] decodeBase64(String string) throws UnsupportedEncodingException {
        // The string is turned into ASCII bytes first; standard alphabet, and the NO_WRAP flag is
        // passed to the decoder.
        return Base64.decode(string.getBytes("US-ASCII"), Base64.NO_WRAP);
    }

    @Override
    public byte[] decodeBase64UrlSafe(String string) throws UnsupportedEncodingException {
        return Base64.decode(string.getBytes("US-ASCII"), Base64.URL_SAFE);
    }

    @Override
    public String getPlatformKey() {
        return "IKEY";
    }

    @Override
    public boolean isEmulator() {
        return false;
    }

    @Override
    public boolean isRestricted() {
        return false;
    }

    @Override
    public boolean isFlagSet() {
        return flag;
    }

    @Override
    public void log(String tag, int level, String message) {
        // Levels 0 and 1 both log at debug, 2 logs with the flag set, 3 logs a warning and 4 logs
        // as fatal; any other level is dropped.
        String s = "[" + tag + "] " + message;
        if (level == 0) {
            AsyncLogger.getInstance().logDebug(s);
        } else if (level == 1) {
            AsyncLogger.getInstance().logDebug(s);
        } else if (level == 2) {
            AsyncLogger.getInstance().logWithFlag(s, true);
        } else if (level == 3) {
            AsyncLogger.getInstance().logWarn(s);
        } else if (level == 4) {
            AsyncLogger.getInstance().logFatal(s);
        }
    }

    @Override
    public void logError(String tag, String message, Exception exc) {
        String s = "[" + tag + "] " + message;
        AsyncLogger.getInstance().logError(s, exc);
    }

    @Override
    public String getUserName() {
        // Starts from the OS name; when both debug settings are on, the fixed value replaces the
        // "#"-suffixed one.
        String uuid = DeviceInfo.getInstance().getOsName();
        if (ApplicationSettings.instance.isIbKeySimulateChangeUuid()) {
            uuid += "#";
        }
        if (ApplicationSettings.instance.isIbKeySimulateEligibleUuid()) {
            uuid = "aw3wadwaetua";
        }
        return uuid;
    }

    @Override
    public String getOsVersion() {
        return "Android " + DeviceInfo.getInstance().getPrefix();
    }

    @Override
    public String getAppVersion() {
        return DeviceInfo.getAppVersion();
    }

    @Override
    public String getPlatformName() {
        // Gives the SIM country code in upper case.
        return DeviceInfo.getSimCountryCode().toUpperCase();
    }

    @Override
    public String getClientVersion() {
        // "8.4.149" has three parts, so normalizeVersion keeps it and the result is
        // "IBTWS_8.4.149".
        return "IBTWS_" + normalizeVersion("8.4.149");
    }

    @Override
    public int getAccountType() {
        // Computed once per instance; a result of 0 is cached as well, because only -1 triggers
        // the lookup.
        if (cachedAccountType == -1) {
            cachedAccountType = resolveAccountType();
        }
        return cachedAccountType;
    }

    private int resolveAccountType() {
        // Returns 11 when fingerprint auth is ready and the keystore is hardware backed, 10 when
        // fingerprint auth is ready but the keystore is not hardware backed or fails to open, and
        // 0 otherwise.
        if (TokenAuthController.isNativeFingerprintReady()) {
            try {
                EncryptedTokenStore encryptedTokenStore = EncryptedTokenStore.getInstance();
                if ( encryptedTokenStore.isHardwareBacked()) {
                    return 11;
                }
            } catch (Exception e) { /* */ }
            return 10;
        }
        return 0;
    }

    @Override
    public String getPushToken() {
        String token = getPrefString("GcmRegistrationId");
        if (AppLog.isBlank(token)) {
            token = "FAKE_GCM_DEVICE_TOKEN";
        } else if (!PushService2.isValidToken(token)) {
            token = "gcm://" + getGcmHostName() + "@" + token;
        }
        return token;
    }

    @Override
    public boolean isNetworkConnected() {
        NetworkIdentity networkIdentity = DeviceInfo.getInstance();
        return networkIdentity != null && networkIdentity.isConnected();
    }

    @Override
    public String getPrefString(String key) {
        // Returns null when the key is absent.
        return prefStore.hasKey(key) ? prefStore.getString(key) : null;
    }

    @Override
    public Integer getPrefInt(String key) {
        return prefStore.hasKey(key) ? prefStore.getInt(key) : null;
    }

    @Override
    public boolean removePrefValue(String key) {
        // checkActive returns true when the platform is inactive, so the call returns false
        // without changing anything.
        if (checkActive("call on inactive IBKeyPlatformAccessor: removePrefValue() key=" + key)) return false;

        // The result tells whether the key existed before removal.
        boolean result = prefStore.hasKey(key);
        if (result) prefStore.remove(key);
        return result;
    }

    @Override
    public boolean storePrefString(String key, String value) {
        if (checkActive("call on inactive IBKeyPlatformAccessor: storePrefStringValue(String) key=" + key)) return false;

        prefStore.putString(key, value);
        return true;
    }

    @Override
    public boolean storePrefInt(String key, int value) {
        if (checkActive("call on inactive IBKeyPlatformAccessor: storePrefStringValue(int) key=" + key)) return false;

        prefStore.putInt(key, value);
        return true;
    }

    @Override
    public boolean writeToFile(String fileName, String text, String knownPin) {

        if (!active) {
            AppLog.logAlert("call on inactive IBKeyPlatformAccessor: writeToFile() fileName=" + fileName);
            return false;
        }

        try {
            // MODE_PRIVATE replaces any existing file with the same name.
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE); // mode - override
            try {
                PrintWriter pw = new PrintWriter(fos);
                try {
                    pw.write(text);
                    pw.flush();
                    // Runs after the text is flushed and before the streams close; savePinIfNeeded
                    // catches its own errors, so a PIN problem does not change this method's
                    // result.
                    savePinIfNeeded(knownPin);
                } finally {
                    pw.close();
                }
            } finally {
                fos.close();
            }
            return true;
        } catch (Exception e) {
            AppLog.logError("writeToFile error: " + e, e);
        }
        return false;
    }

    @Override
    public String readFromFile(String fileName) {
        try {
            FileInputStream fis = context.openFileInput(fileName);
            try {
                InputStreamReader isr = new InputStreamReader(fis);
                try {
                    BufferedReader bufferedReader = new BufferedReader(isr);
                    try {
                        // Only the first line is returned; a missing file throws, is logged and
                        // gives null.
                        return bufferedReader.readLine();
                    } finally {
                        bufferedReader.close();
                    }
                } finally {
                    isr.close();
                }
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            AppLog.logError("readFromFile error: " + e, e);
        }
        return null;
    }

    @Override
    public void savePinIfNeeded(String knownPin) {
        // A null PIN does nothing. Otherwise, with fingerprint auth ready the encrypted PIN is
        // stored when encryption succeeds; without it any stored PIN is removed.
        if (knownPin != null) {
            try {
                if (TokenAuthController.isNativeFingerprintReady()) {
                    String encryptedString = EncryptedTokenStore.encryptString(knownPin);
                    if (encryptedString != null) {
                        storePrefString("encryptedAccess", encryptedString);
                        AppLog.warn("encrypted saved");
                    }
                } else {
                    AppLog.warn("no savePinIfNeeded. !isFingerprintAvailable");
                    if (prefStore.hasKey("encryptedAccess")) {
                        clearSavedPin();
                    }
                }

            } catch (Exception e) {
                AppLog.logError("savePinIfNeeded error: " + e, e);
            }
        }
    }

    public void clearSavedPin() {
        removePrefValue("encryptedAccess");
    }

    @Override
    public boolean deleteFile(String fileName) {
        if (checkActive("call on inactive IBKeyPlatformAccessor: deleteFile() fileName=" + fileName)) return false;

        return context.deleteFile(fileName);
    }

    /**
     * Inverted result: true means the platform is inactive and the call was logged.
     */
    public boolean checkActive(String call) {
        if (!active) {
            AppLog.logAlert(call);
        }
        return !active;
    }

    /** Keeps at most the first three dot separated parts of a numeric version. */
    static String normalizeVersion(String safeVersion) {
        if (!AppLog.isBlank(safeVersion)) {
            char ch = safeVersion.charAt(0);
            if (Character.isDigit(ch)) {
                String parts[] = safeVersion.split("[.]");
                if (parts.length > 3) {
                    StringBuilder sb = new StringBuilder(10);
                    for (int i = 0; i < 3; i++) {
                        sb.append(i > 0 ? "." : "");
                        sb.append(parts[i]);
                    }
                    return sb.toString();
                }
                return safeVersion;
            }
        }
        return "8.4.7";
    }

    private String getGcmHostName() {
        // Fixed host used when getPushToken wraps a raw registration id.
        return "sdsa";
    }
}
