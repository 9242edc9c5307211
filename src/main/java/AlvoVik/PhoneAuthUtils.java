/*
 * Static helpers for phone authentication: checking a challenge verifier against a SHA-1 over the
 * phone digits and a salt, recognising callback URL prefixes, tracking a SHA-1 of the device UUID,
 * and storing, reading or wiping key material kept under "encryptedTestStorage" through Digests
 * and ProxyHelper. State is shared only through the PreferenceStore passed in. saveHashedUuid
 * writes HASHED_1_UUID, which hasUuidChanged later compares against, and both hasUuidChanged and
 * resetStorage clear encryptionMethod. Each method takes a Logger2 for output, and many of its log
 * lines appear only when debugLog is set.
 */
package AlvoVik;

import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

final class PhoneAuthUtils {

    /**
     * Callback prefixes accepted by isTwsScheme; matching is exact and case-sensitive, so a new
     * prefix only works if it is listed here with its "://".
     */
    private static String[] SCHEMES = new String[]{
            "ibtws://",
            "httws://",
            "ipadtws://",
            "atprotws://",
            "lynxtrader://",
            "tttws://"};

    // compares the verifier with the hash of the phone number digits and the salt
    static boolean verifyChallenge(boolean debugLog, String phone, String salt, String verifier,
                                          Logger2 store)
            throws NoSuchAlgorithmException {
        if (debugLog) {
            store.log("IBKey PhoneAuthUtils", 1, "phoneAuthVerifyTWSChallenge() called");
        }

        // A null verifier counts as a failed check, and the log line for it appears only when
        // debugLog is set.
        if (verifier == null) {
            if (debugLog) store.log("IBKey PhoneAuthUtils", 2, " null verifier");
            // no verifier, return the same as verification failed
            return false;
        }
        // strip non-digit characters from phone number
        StringBuilder cleaned = new StringBuilder();
        // Only digits survive, e.g. "+1 (555) 010-2030" becomes "15550102030"; a null phone throws
        // NullPointerException here.
        for (char c : phone.toCharArray()) {
            if (Character.isDigit(c)) {
                cleaned.append(c);
            }
        }

        // The digit string and the salt each go through CryptoUtils.hexToBytes and are hashed in
        // that order, then the hex is upper-cased; hashBytes writes no leading zeros, so a
        // verifier matches only if it uses the same unpadded form.
        final String hashed = ProtocolUtil.hashBytes("SHA-1", new byte[][]{
                CryptoUtils.hexToBytes(cleaned.toString()),
                CryptoUtils.hexToBytes(salt)
        }).toUpperCase();

        if (debugLog) store.log("IBKey PhoneAuthUtils", 2, "  hashed: " + hashed);
        if (debugLog) store.log("IBKey PhoneAuthUtils", 2, "verifier: " + verifier);

        // Case is ignored, so a lowercase verifier matches the upper-cased hash as well.
        return verifier.equalsIgnoreCase(hashed);
    }


    // checks whether the callback starts with one of the known TWS schemes
    static boolean isTwsScheme(boolean debugLog, String callback, Logger2 store) {
        if (debugLog) {
            store.log("IBKey PhoneAuthUtils", 1, "phoneAuthVerifyTWSCallback() called");
        }
        for (int i = 0; i < SCHEMES.length; i++) {
            if (callback.startsWith(SCHEMES[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when a saved hash exists and differs from the SHA-1 of uuid; with nothing
     * saved it returns false, so a first run reports no change. It does not store the new hash, so
     * unless saveHashedUuid runs afterwards every later call reports a change again.
     */
    static boolean hasUuidChanged(boolean debugLog, String uuid, PreferenceStore prefs,
                                         Logger2 store) throws NoSuchAlgorithmException {
        String hashedUuids = prefs.getString("HASHED_1_UUID");
        if (debugLog) store.log("IBKey PhoneAuthUtils", 2, "saved hashed UUID: " + hashedUuids);

        if (hashedUuids == null) {
            // Logged at level 3 whether or not debugLog is set.
            store.log("IBKey PhoneAuthUtils", 3, "Warning: No hashed UUID saved in preferences");
            return false;
        }

        String hashedUuid = Digests.hash("SHA-1", uuid);
        boolean changed = !hashedUuids.equals(hashedUuid);
        if (changed) {
            // if UUID changes, clear any saved encryption method
            prefs.remove("encryptionMethod");
        }

        return changed;
    }


    /**
     * Overwrites any hash saved earlier; this is the value hasUuidChanged compares against.
     */
    static void saveHashedUuid(boolean debugLog, String uuid, PreferenceStore prefs, Logger2 store)
            throws NoSuchAlgorithmException {
        String hashedUuid = Digests.hash("SHA-1", uuid);
        if (debugLog) store.log("IBKey PhoneAuthUtils", 1, "phoneAuthSaveHUUID() called");
        prefs.putString("HASHED_1_UUID", hashedUuid);
    }


    /**
     * Returns false if a key is missing from dataObj or Digests.saveKeys throws, and that error is
     * logged regardless of debugLog.
     */
    static boolean saveKeys(boolean debugLog, String id, String pin, JSONObject dataObj,
                                   ProxyHelper proxy, PreferenceStore prefs, Logger2 store) {
        if (debugLog) store.log("IBKey PhoneAuthUtils", 2, "phoneAuthSaveKeys() called");

        try {
            // Digests.saveKeys receives the counter plus one, e.g. 42 for a received counter of
            // 41.
            Digests.saveKeys(debugLog, id, pin, "encryptedTestStorage",
                    dataObj.getString("serialNo"), dataObj.getString("ocraKey"),
                    dataObj.getInt("counter") + 1, proxy, prefs, store);
        } catch (Exception e) {
            store.logError("IBKey PhoneAuthUtils", "Failed to store data", e);
            return false;
        }

        return true;
    }


    /**
     * Returns whatever Digests.readKeys yields, or null if it throws; unlike saveKeys, the error
     * is logged only when debugLog is set.
     */
    static JSONObject readKeys(boolean debugLog, String id, String pin, ProxyHelper proxy,
                                      PreferenceStore prefs, Logger2 store) {
        if (debugLog) {
            store.log("IBKey PhoneAuthUtils", 2, "phoneAuthReadKeys() called");
        }

        JSONObject obj = null;
        try {
            obj = Digests.readKeys(debugLog, id, pin, "encryptedTestStorage", proxy, prefs,
                    store);
        } catch (Exception e) {
            if (debugLog) store.logError("IBKey PhoneAuthUtils", "Failed to read data", e);
        }

        return obj;
    }


    /**
     * Passes pin, authData and id to Digests.decryptMigration in that order; a failure is always
     * logged and gives null.
     */
    @Deprecated
    static JSONObject decryptMigration(boolean debugLog, String id, String pin,
                                              String authData, PreferenceStore prefs, Logger2 store) {
        if (debugLog) {
            store.log("IBKey PhoneAuthUtils", 2, "phoneAuthDecryptMigration() called");
        }

        JSONObject obj;
        try {
            obj = Digests.decryptMigration(debugLog, pin, authData, id, prefs, store);
        } catch (Exception e) {
            store.logError("IBKey PhoneAuthUtils", "Failed to decrypt data", e);
            obj = null;
        }

        return obj;
    }


    /**
     * Every removal and the file delete run before any result is checked, so one failed step never
     * stops the rest from being cleared.
     */
    static boolean resetStorage(boolean debugLog, PreferenceStore prefs, ProxyHelper proxy,
                                       Logger2 store) {
        store.log("IBKey PhoneAuthUtils", 2, "phoneAuthResetStorage() called");

        boolean backupUrlPrefRemoved = prefs.remove("PROD_BACKUP_URL");
        boolean encryptionMethodPrefRemoved = prefs.remove("encryptionMethod");
        boolean hasAssociatedDebitCardPrefRemoved = prefs.remove("HAS_ASSOCIATED_DEBIT_CARD");
        boolean lastReportedAtPrefRemoved = prefs.remove("LAST_REPORTED_AT");
        boolean debitCardsPrefRemoved = prefs.remove("DEBIT_CARDS");
        boolean appActivatedPrefRemoved = prefs.remove("IBK_APP_ACTIVATED");
        boolean dcMerchantsPrefRemoved = prefs.remove("DC_MERCHANTS");

        boolean bankingAvailablePefRemoved = prefs.remove("BANKING_AVAILABLE");
        boolean ddAccountsPrefRemoved = prefs.remove("DIRECT_DEBIT_ACCOUNTS");
        boolean ddAvailablePrefRemoved = prefs.remove("DIRECT_DEBIT_AVAILABLE");
        boolean csAccountsPrefRemoved = prefs.remove("CHECK_SCAN_ACCOUNTS");
        boolean csAvailablePrefRemoved = prefs.remove("CHECK_SCAN_AVAILABLE");

        boolean initMessagePrefRemoved = prefs.remove("INIT_MESSAGE");
        boolean hasInitMessagePrefRemoved = prefs.remove("HAS_INIT_MESSAGE");

        // The key file is deleted through ProxyHelper only after all preferences, and its result
        // is checked along with theirs.
        boolean fileDeleted = proxy.deleteFile("encryptedTestStorage");

        if (!fileDeleted) {
            store.log("IBKey PhoneAuthUtils", 3, "fileDeleted false");
        }
        // Each false is only logged at level 3; for example a false from removing DEBIT_CARDS
        // still leaves the result true if the four checked values succeed.
        if (!backupUrlPrefRemoved) {
            store.log("IBKey PhoneAuthUtils", 3, "backupUrlPrefRemoved false");
        }
        if (!encryptionMethodPrefRemoved) {
            store.log("IBKey PhoneAuthUtils", 3, "encryptionMethodPrefRemoved false");
        }
        if (!hasAssociatedDebitCardPrefRemoved) {
            store.log("IBKey PhoneAuthUtils", 3, "hasAssociatedDebitCardPrefRemoved false");
        }
        if (!lastReportedAtPrefRemoved) {
            store.log("IBKey PhoneAuthUtils", 3, "lastReportedAtPrefRemoved false");
        }
        if (!debitCardsPrefRemoved) {
            store.log("IBKey PhoneAuthUtils", 3, "debitCardsPrefRemoved false");
        }
        if (!appActivatedPrefRemoved) {
            store.log("IBKey PhoneAuthUtils", 3, "appActivatedPrefRemoved false");
        }
        if (!dcMerchantsPrefRemoved) {
            store.log("IBKey PhoneAuthUtils", 3, "dcMerchantsPrefRemoved false");
        }
        if (!bankingAvailablePefRemoved) {
            store.log("IBKey PhoneAuthUtils", 3, "bankingAvailablePefRemoved false");
        }
        if (!ddAccountsPrefRemoved) {
            store.log("IBKey PhoneAuthUtils", 3, "ddAccountsPrefRemoved false");
        }
        if (!ddAvailablePrefRemoved) {
            store.log("IBKey PhoneAuthUtils", 3, "ddAvailablePrefRemoved false");
        }
        if (!csAccountsPrefRemoved) {
            store.log("IBKey PhoneAuthUtils", 3, "csAccountsPrefRemoved false");
        }
        if (!csAvailablePrefRemoved) {
            store.log("IBKey PhoneAuthUtils", 3, "csAvailablePrefRemoved false");
        }
        if (!initMessagePrefRemoved) {
            store.log("IBKey PhoneAuthUtils", 3, "initMessagePrefRemoved false");
        }
        if (!hasInitMessagePrefRemoved) {
            store.log("IBKey PhoneAuthUtils", 3, "hasInitMessagePrefRemoved false");
        }

        // only the file and the core preferences decide the result
        return fileDeleted
                && backupUrlPrefRemoved
                && encryptionMethodPrefRemoved
                && appActivatedPrefRemoved;
    }


    /**
     * Clears only LAST_REPORTED_AT, a key resetStorage also removes; the removal result is
     * ignored.
     */
    static void resetReportStorage(PreferenceStore prefs, Logger2 store) {
        store.log("IBKey PhoneAuthUtils", 2, "phoneAuthResetReportStorage() called");

        prefs.remove("LAST_REPORTED_AT");
    }

    /**
     * Always throws, so no copy of this class can be made through clone.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
