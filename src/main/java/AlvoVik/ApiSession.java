package AlvoVik;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The IB Key session of the app over its platform: the server's URLs and the state of the request
 * chain that runs, and the calls the app makes.
 */
public final class ApiSession {

    /** Logs the recovery's secrets. */
    static boolean debugMode = false;
    /** Logs the activation's secrets. */
    static boolean logSensitiveData = false;

    int retryCount;
    SrpSession session = new SrpSession();
    JSONObject pendingRequestJson = new JSONObject();
    JSONObject pendingResultJson = new JSONObject();

    ServerEnvironment connection = ServerEnvironment.PROD;
    String authUrl;
    String recoveryAuthUrl;
    String mgmtUrl;
    boolean useSandbox;

    String appName;
    String appVersion;
    String deviceId;
    String osName;
    String platformCode;

    final Logger2 environment;
    final PreferenceStore preferences = new PreferenceStore();
    final ProxyHelper fileStorage;

    private final OrderMessageParser core;
    private final RecoveryHandler recovery;
    /** whether the activation that runs adds a user to an activated device */
    private boolean additionalUser;

    public ApiSession(Logger2 environment) {
        this.environment = environment;
        preferences.setStore(environment);
        fileStorage = new ProxyHelper(environment);
        core = new OrderMessageParser(this);
        recovery = new RecoveryHandler(this);
    }

    /**
     * Logs the user in to start the activation of IB Key on this device, or the addition of the user
     * to the activated device.
     */
    public void startActivation(boolean debug, String userName, String password, boolean firstUser, AuthCallback callback) {
        additionalUser = !firstUser;
        if (firstUser) {
            core.initialize2(debug, logSensitiveData, userName, password, connection, environment, callback);
        } else {
            core.addUser(debug, logSensitiveData, userName, password, connection, environment, callback);
        }
    }

    /**
     * Continues the login with the second factor the user chose.
     */
    public void selectSecondFactor(boolean debug, SecondFactorType type, AuthCallback callback) {
        core.secondFactorChosen3(debug, logSensitiveData, session.getToken(), type, environment, callback);
    }

    /**
     * Sends the response to the second factor's challenge.
     */
    public void sendSecondFactor(boolean debug, String response, SecondFactorType type, SecondFactorCallback callback) {
        core.secondFactorWithType(debug, logSensitiveData, session.getToken(), response, type, false, environment, callback);
    }

    /**
     * Sends the phone number that the activation code goes to.
     */
    public void sendCellPhone(boolean debug, String number, PhoneType type, String countryCode, CellPhoneCallback callback) {
        core.sendCellPhoneData3(debug, number, type, countryCode, environment, callback);
    }

    /**
     * Finishes the activation with the PIN the user chose and the activation code, and saves the keys.
     */
    public void activate(boolean debug, String pin, String activationCode, DebitCardCallback callback) {
        if (additionalUser) {
            core.additionalUserFinish3(debug, environment.getUserName(), pin, null, activationCode, environment, fileStorage, callback);
        } else {
            core.activateFinish3(debug, pin, environment.getUserName(), activationCode, environment, callback);
        }
    }

    /**
     * Generates the response to the challenge with the keys saved under the PIN.
     *
     * @param allowPseudoResponse whether a made up response is given when no keys are saved
     * @param verifier the server's verifier of the challenge, or null
     */
    public void generateKeys(boolean debug, boolean allowPseudoResponse, String challenge, String pin, String verifier,
                             KeyGenerationCallback callback) {
        core.generate2(debug, allowPseudoResponse, pin, challenge, verifier, environment.getUserName(), environment,
                preferences, fileStorage, callback);
    }

    /**
     * Asks the server for a test push message to this device.
     */
    public void requestPush(boolean debug, String pin, DebitCardCallback callback) {
        core.pushNotificationTest2(debug, pin, environment.getUserName(), environment, preferences, fileStorage, callback);
    }

    /**
     * Takes over the keys that a standalone IB Key left, under the same PIN.
     */
    public void migrate(boolean debug, String pin, final DebitCardCallback callback) {
        String uuid = environment.getUserName();
        core.migrate2(debug, pin, pin, uuid, uuid, environment, preferences, fileStorage, new MigrationCallback() {
            @Override
            public void onAccountsLoaded(boolean bankingAvailable, ArrayList<AccountInfo> bankingAccounts,
                                         ArrayList<DebitCardMerchant> dcMerchants, boolean checkDepositAvailable,
                                         boolean directDepositAvailable, AccountInfo2[] debitAccounts,
                                         boolean directDepositFeatureEnabled, IbAccount[] directDepositAccounts) {
                callback.onResult(true);
            }

            @Override
            public void onError(ResultCode errorCode) {
                callback.onError(errorCode);
            }
        });
    }

    /**
     * Starts the recovery of lost keys (new PIN) with the user's login.
     */
    public void startRecovery(boolean debug, String userId, String password, DebitCardCallback callback) {
        recovery.startRecovery2(debug, logSensitiveData, userId, password, environment.getUserName(), connection,
                environment, preferences, fileStorage, callback);
    }

    /**
     * Starts the recovery of the keys after the device id changed, with the user's login.
     */
    public void startUuidRecovery(boolean debug, String userId, String password, DebitCardCallback callback) {
        recovery.startUUIDRecovery2(debug, logSensitiveData, userId, password, environment.getUserName(), connection,
                environment, preferences, callback);
    }

    /**
     * Finishes the recovery with the new PIN and the activation code, and saves the new keys.
     */
    public void finishRecovery2(boolean debug, String pin, String activationCode, DebitCardCallback callback) {
        recovery.validateRecovery2(debug, pin, environment.getUserName(), activationCode, environment, preferences,
                fileStorage, callback);
    }

    /**
     * @return whether IB Key is activated on this device
     */
    public boolean isActivated(boolean debug) {
        return isAppActivated2(debug, environment, fileStorage);
    }

    /**
     * @return whether a standalone IB Key left keys to migrate
     */
    public boolean isMigrationAvailable(boolean debug) {
        boolean available = preferences.getString("MIGRATION_DATA") != null;
        if (debug) environment.log("IBKey ApiSession", 2, "migration available: " + available);
        return available;
    }

    /**
     * @return whether the verifier is the one of the challenge for this device
     */
    public boolean verifyUuid(boolean debug, String challenge, String verifier) {
        return core.verifyChallenge2(debug, challenge, verifier, environment.getUserName(), environment);
    }

    /**
     * Forgets the state of the request chain.
     */
    public void resetSession(boolean debug) {
        if (debug) environment.log("IBKey ApiSession", 1, "resetSession() called");
        sanitizeData();
    }

    /**
     * @return the debit cards stored by the last refresh, or null
     */
    public ArrayList<AccountInfo> getStoredDebitCards2(boolean debug, Logger2 platform) {
        JSONArray cards = readArray(debug, platform, "DEBIT_CARDS");
        if (cards == null) return null;
        ArrayList<AccountInfo> list = new ArrayList<>();
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.optJSONObject(i);
            if (card != null) {
                list.add(new AccountInfo(card.optString("CARD_NUMBER"), card.optBoolean("ENABLED")));
            }
        }
        return list;
    }

    /**
     * @return the debit card merchants stored by the last refresh, or null
     */
    public ArrayList<DebitCardMerchant> getDcMerchantsLocal(boolean debug, Logger2 platform) {
        JSONArray merchants = readArray(debug, platform, "DC_MERCHANTS");
        if (merchants == null) return null;
        ArrayList<DebitCardMerchant> list = new ArrayList<>();
        for (int i = 0; i < merchants.length(); i++) {
            JSONObject merchant = merchants.optJSONObject(i);
            if (merchant != null) {
                list.add(new DebitCardMerchant(merchant.optString("NAME"), merchant.optBoolean("STANDARD"),
                        merchant.optInt("TIMEOUT")));
            }
        }
        return list;
    }

    /**
     * @return the accounts that checks can be deposited to, as stored by the last refresh, or null
     */
    public static IbAccount[] getCheckScanAccountsLocal2(boolean debug, Logger2 platform) {
        JSONArray accounts = readArray(debug, platform, "CHECK_SCAN_ACCOUNTS");
        if (accounts == null) return null;
        IbAccount[] result = new IbAccount[accounts.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new IbAccount(accounts.optString(i));
        }
        return result;
    }

    private static JSONArray readArray(boolean debug, Logger2 platform, String key) {
        String stored = platform.getPrefString(key);
        if (stored == null) return null;
        try {
            return new JSONArray(stored);
        } catch (JSONException e) {
            if (debug) platform.logError("IBKey ApiSession", "stored " + key + " unreadable", e);
            return null;
        }
    }

    /**
     * Forgets the secrets and the state of the request chain that ran.
     */
    void sanitizeData() {
        session = new SrpSession();
        pendingRequestJson = new JSONObject();
        pendingResultJson = new JSONObject();
        retryCount = 0;
    }

    boolean isAppActivated2(boolean debug, Logger2 logger, ProxyHelper fileStorage) {
        boolean activated = "true".equals(preferences.getString("IBK_APP_ACTIVATED"))
                && fileStorage.read("encryptedTestStorage") != null;
        if (debug) logger.log("IBKey ApiSession", 2, "app activated: " + activated);
        return activated;
    }

    /**
     * Forgets the activation: the keys and the preferences that go with them.
     */
    void resetActivationData2(boolean debug) {
        PhoneAuthUtils.resetStorage(debug, preferences, fileStorage, environment);
    }

    /**
     * Takes the URLs and settings from the server's INIT reply, and the device's facts.
     */
    void loadServerConfig(JSONObject initResponse) {
        mgmtUrl = initResponse.optString("MGMT_URL", mgmtUrl);
        authUrl = initResponse.optString("AUTH_URL", authUrl);
        recoveryAuthUrl = initResponse.optString("RECOVERY_AUTH_URL", authUrl);
        useSandbox = initResponse.optBoolean("SANDBOX", false);
        if (initResponse.has("PROD_BACKUP_URL")) {
            preferences.putString("PROD_BACKUP_URL", initResponse.optString("PROD_BACKUP_URL"));
        }
        if (initResponse.has("INIT_MESSAGE")) {
            preferences.putString("INIT_MESSAGE", initResponse.optString("INIT_MESSAGE"));
            preferences.putString("HAS_INIT_MESSAGE", "true");
        }
        appName = environment.getPlatformKey();
        appVersion = environment.getAppVersion();
        deviceId = environment.getPushToken();
        osName = environment.getOsVersion();
        platformCode = environment.getPlatformName();
    }

    boolean hasErrorField(JSONObject response) {
        return response.has("ERROR") && !response.isNull("ERROR");
    }

    /**
     * @return the server's error in the reply, or null
     */
    String extractErrorMessage(JSONObject response) {
        return hasErrorField(response) ? response.optString("ERROR") : null;
    }

    boolean hasErrorInResponse(String response) {
        if (response == null || response.isEmpty()) {
            return true;
        }
        try {
            return hasErrorField(new JSONObject(response));
        } catch (JSONException e) {
            // a JSON array or other reply carries no error
            return false;
        }
    }

    String getErrorFromResponse(String response) {
        if (response == null || response.isEmpty()) {
            return ResultCode.HTTP_CONNECTION_FAILED.name();
        }
        try {
            return extractErrorMessage(new JSONObject(response));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * @return the result code of the server's error: the code of that name, or whose name starts
     * with it (DC-01 is DC_01_INSUFFCIENT_FUNDS), else SERVER_ERROR
     */
    static ResultCode mapServerError(String error) {
        if (error == null) {
            return ResultCode.SERVER_ERROR;
        }
        String name = error.trim().toUpperCase().replaceAll("[^A-Z0-9]+", "_");
        for (ResultCode code : ResultCode.values()) {
            if (code.name().equals(name) || code.name().startsWith(name + "_")) {
                return code;
            }
        }
        return ResultCode.SERVER_ERROR;
    }

    /**
     * @return scheme, host and port of the URL
     */
    static String extractBaseUrl(String url) throws MalformedURLException {
        URL u = new URL(url);
        return u.getProtocol() + "://" + u.getAuthority();
    }
}
