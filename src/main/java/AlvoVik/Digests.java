package AlvoVik;

import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

/**
 * Hashes, and the encrypted store of the OCRA keys: the keys are AES encrypted under the PIN
 * stretched with scrypt, the device id being the salt.
 */
final class Digests {

    /**
     * @return the hash of the text in hex
     */
    static String hash(String algorithm, String text) throws NoSuchAlgorithmException {
        byte[] digest = CryptoUtils.digest(algorithm, text.getBytes());
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * Saves serial number, OCRA key and counter to the file, encrypted under the PIN and device id.
     */
    static void saveKeys(boolean debugLog, String pin, String deviceId, String fileName, String serialNo,
                         String ocraKey, int counter, ProxyHelper proxy, PreferenceStore prefs, Logger2 store)
            throws Exception {
        JSONObject data = new JSONObject();
        data.put("serialNo", serialNo);
        data.put("ocraKey", ocraKey);
        data.put("counter", counter);

        String key = ProtocolUtil.stretchPin(debugLog, pin, deviceId, store).toString(16);
        String encrypted = ProtocolUtil.aesEncrypt(key, data.toString(), deviceId, store);
        if (encrypted == null || !proxy.write(fileName, encrypted, pin)) {
            throw new IllegalStateException("could not write " + fileName);
        }
        prefs.putString("encryptionMethod", "scrypt");
    }

    /**
     * @return the keys saved by saveKeys, or null when there is no file
     */
    static JSONObject readKeys(boolean debugLog, String pin, String deviceId, String fileName, ProxyHelper proxy,
                               PreferenceStore prefs, Logger2 store) throws Exception {
        String encrypted = proxy.read(fileName);
        if (encrypted == null) {
            if (debugLog) store.log("Key Digests", 2, "no " + fileName);
            return null;
        }
        String key = ProtocolUtil.stretchPin(debugLog, pin, deviceId, store).toString(16);
        return new JSONObject(ProtocolUtil.aesDecrypt(key, deviceId, encrypted, store));
    }

    /**
     * Decrypts the keys that a standalone key app left for migration (Serial, K, Counter), encrypted
     * under its PIN and the old device id.
     */
    @Deprecated
    static JSONObject decryptMigration(boolean debugLog, String user, String oldDeviceId, String pin,
                                       PreferenceStore prefs, Logger2 store) throws Exception {
        String encrypted = prefs.getString("MIGRATION_DATA");
        if (encrypted == null) {
            if (debugLog) store.log("Key Digests", 2, "no migration data for " + store.encode(user));
            return null;
        }
        String key = ProtocolUtil.stretchPin(debugLog, pin, oldDeviceId, store).toString(16);
        return new JSONObject(ProtocolUtil.aesDecrypt(key, oldDeviceId, encrypted, store));
    }
}
