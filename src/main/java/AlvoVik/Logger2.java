package AlvoVik;

import java.io.UnsupportedEncodingException;

/**
 * The host platform of the key library: logging, preferences, files, encodings and device facts.
 */
public interface Logger2 {

    boolean supportsBiometric();

    /** Marks the platform inactive; later preference and file changes are refused. */
    void deactivate();

    String encrypt(String s);

    String decrypt(String s);

    /** Masks a sensitive value for the logs. */
    String encode(String s);

    boolean isActive();

    String encodeBase64(byte[] bytes);

    String encodeBase64UrlSafe(byte[] bytes);

    byte[] decodeBase64(String string) throws UnsupportedEncodingException;

    byte[] decodeBase64UrlSafe(String string) throws UnsupportedEncodingException;

    String getPlatformKey();

    boolean isEmulator();

    boolean isRestricted();

    boolean isFlagSet();

    /** Logs the message at level 0 (trace) to 4 (fatal). */
    void log(String tag, int level, String message);

    void logError(String tag, String message, Exception exc);

    /** The device's unique id. */
    String getUserName();

    String getOsVersion();

    String getAppVersion();

    String getPlatformName();

    String getClientVersion();

    int getAccountType();

    String getPushToken();

    /** Whether the device has its network identity, i.e. is online. */
    boolean isNetworkConnected();

    String getPrefString(String key);

    Integer getPrefInt(String key);

    boolean removePrefValue(String key);

    boolean storePrefString(String key, String value);

    boolean storePrefInt(String key, int value);

    boolean writeToFile(String fileName, String text, String knownPin);

    String readFromFile(String fileName);

    void savePinIfNeeded(String knownPin);

    boolean deleteFile(String fileName);
}
