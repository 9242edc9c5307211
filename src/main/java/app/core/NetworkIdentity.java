/*
 * Defines the device, user and build identity a platform subclass supplies, held as one static
 * instance that subclasses register through setInstance; getInstance returns null until then.
 * Beside the abstract getters it derives a composite user and session key and builds device id
 * strings: formatMac folds a long into a colon-separated six-byte string, and idOrFallback
 * replaces short or empty ids with an eight-digit hex string derived from a long.
 */
package app.core;

/**
 * Identity values supplied by a platform implementation registered via setInstance.
 */
public abstract class NetworkIdentity {
    private static NetworkIdentity m_instance;

    public static NetworkIdentity getInstance() {
        return m_instance;
    }

    protected static void setInstance(NetworkIdentity instance) {
        m_instance = instance;
    }

    public abstract String getDeviceId();

    public abstract String getFingerprint();

    public abstract String getSerial();

    public abstract boolean isRooted();

    public abstract String getUserName();

    public abstract String getManufacturer();

    public abstract String getVersion();

    public abstract String getAppName();

    public abstract boolean isConnected();

    public abstract boolean isDevelopmentVersion();

    public abstract void reset();

    public abstract String getPrefix();

    public abstract String getSessionKey();

    public abstract String getUserId();

    public abstract String getOsName();

    public abstract String getLocale();

    public String getCompositeKey() {
        // Both parts must be non-empty, otherwise the result is null; user u1 and session s9 give
        // u1|s9.
        String userId = getUserId();
        String sessionKey = getSessionKey();
        return (AppLog.isNotEmpty(userId) && AppLog.isNotEmpty(sessionKey)) ? StringUtils.concat(userId, "|", sessionKey) : null;
    }

    // Folds the value into 48 bits and formats it as a MAC-style address
    public static String formatMac(long perm) {
        // Keeps the low 48 bits, XORs in the value shifted right by 16, then clears bit 0 and sets
        // bit 1 of the lowest byte.
        perm = ((perm & 0xffffffffffffL) ^ (perm >> 16)) & 0xfffffffffffeL | 2L;
        int[] mac = new int[6];
        // Splits the 48 bits into six bytes, lowest first; formatMacBytes prints them in reverse,
        // so perm 0 becomes 2 and yields 00:00:00:00:00:02.
        for (int i = 0; i < mac.length; i++) {
            mac[i] = (int) ((perm >> (i * 8)) & 0xFF);
        }
        return formatMacBytes(mac);
    }

    protected static String formatMacBytes(int[] mac) {
        StringBuffer deviceId = new StringBuffer();
        for (int i = 0; i < 6; i++) {
            String s = Integer.toHexString(mac[i]);
            // Pads single hex digits so each byte in the range 0 to 255 prints as two characters.
            if (s.length() == 1) {
                s = "0" + s;
            } else if (s.length() == 0) {
                s = "00";
            }
            // Inserting at the front reverses the order, placing mac[0] last in the string.
            deviceId.insert(0, s);
            if (i < 5) {
                deviceId.insert(0, ":");
            }
        }
        return deviceId.toString();
    }
    
    protected static String idOrFallback(String id, long fallbackSource) {
        // An id that is empty or shorter than eight characters is replaced by fallbackId.
        return AppLog.isEmpty(id) || id.length() < 8 ? fallbackId(fallbackSource) : id;
    }

    protected static String fallbackId(long source) {
        // XORs the low and high 32-bit halves and hex-formats the result; source 0x100000003 gives
        // 3 ^ 1 = 2, padded to 00000002.
        return padToEightChars(Integer.toHexString((int)(source & 0xffffffff) ^ (int)(source >> 32)));
    }

    private static String padToEightChars(String s) {
        if (s.length() < 8) {
            int missing = 8 - s.length();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < missing; ++i) {
                sb.append("0");
            }
            s = sb.append(s).toString();
        }
        return s;
    }
}
