package AlvoVik;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The key's session of the app over its platform: the server's URLs and the state of the request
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
    private final HttpClient managementClient = new HttpClient();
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
     * Logs the user in to start the activation of the key on this device, or the addition of the user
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
     * Finishes the activation with the PIN the user chose and the activation code, and saves the keys; the first user's
     * device then reports, as a migrated one does.
     */
    public void activate(boolean debug, String pin, String activationCode, final DebitCardCallback callback) {
        if (additionalUser) {
            core.additionalUserFinish3(debug, environment.getUserName(), pin, null, activationCode, environment, fileStorage, callback);
        } else {
            core.activateFinish3(debug, pin, environment.getUserName(), activationCode, environment, new DebitCardCallback() {
                @Override
                public void onResult(boolean result) {
                    // the report stores the banking data (cards, check accounts) that the banking screens read, as after a migration
                    new MigrationReporter(ApiSession.this).reportToServer2(debug, pin, environment.getUserName(), reported(callback));
                }

                @Override
                public void onError(ResultCode errorCode) {
                    callback.onError(errorCode);
                }
            });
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
     * Takes over the keys that a standalone key app left, under the same PIN.
     */
    public void migrate(boolean debug, String pin, final DebitCardCallback callback) {
        String uuid = environment.getUserName();
        core.migrate2(debug, pin, pin, uuid, uuid, environment, preferences, fileStorage, reported(callback));
    }

    /**
     * The callback of the report that hands its end on to the callback of the request that reported.
     */
    private static MigrationCallback reported(final DebitCardCallback callback) {
        return new MigrationCallback() {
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
        };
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
     * @return whether the key is activated on this device
     */
    public boolean isActivated(boolean debug) {
        return isAppActivated2(debug, environment, fileStorage);
    }

    /**
     * @return the key's id of the device, the hashed device id saved at activation, or null
     */
    public String getUserId(boolean debug) {
        String userId = preferences.getString("HASHED_1_UUID");
        if (debug) environment.log("Key ApiSession", 1, "getUserId(): " + userId);
        return userId;
    }

    /**
     * @return whether a standalone key app left keys to migrate
     */
    public boolean isMigrationAvailable(boolean debug) {
        boolean available = preferences.getString("MIGRATION_DATA") != null;
        if (debug) environment.log("Key ApiSession", 2, "migration available: " + available);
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
        if (debug) environment.log("Key ApiSession", 1, "resetSession() called");
        sanitizeData();
    }

    /**
     * Tells the service the new PIN's hash and saves the keys again under the new PIN.
     */
    public void changePin(boolean debug, String oldPin, String newPin, DebitCardCallback callback) {
        try {
            String uuid = environment.getUserName();
            if (!OrderMessageParser.checkUuidChanged(debug, uuid, environment, this, preferences, callback)) return;
            if (!OrderMessageParser.checkActivated(debug, environment, this, fileStorage, callback)) return;
            JSONObject keys = PhoneAuthUtils.readKeys(debug, oldPin, uuid, fileStorage, preferences, environment);
            if (keys == null) {
                callback.onError(ResultCode.FAILED_TO_READ_DATA);
                return;
            }
            // the service answers challenges with the PIN's hash in the response: it learns the new one
            if (managementRequest(debug, oldPin, "CHANGE_PIN", callback, "PIN_HASH",
                    ProtocolUtil.hashStrings("SHA-1", new String[]{newPin}).toUpperCase()) == null) return;
            try {
                Digests.saveKeys(debug, newPin, uuid, "encryptedTestStorage", keys.getString("serialNo"),
                        keys.getString("ocraKey"), keys.getInt("counter"), fileStorage, preferences, environment);
            } catch (Exception e) {
                environment.logError("Key ApiSession", "changePin(): keys not saved", e);
                callback.onError(ResultCode.PIN_CHANGE_FAILED);
                return;
            }
            callback.onResult(true);
        } catch (Exception e) {
            failed("changePin", e, callback);
        }
    }

    /**
     * Proves to the server that the user holds the device: the OCRA response to the verification code,
     * with the hash of user id and time as its password, goes with the code.
     */
    public void verifyCustomer(boolean debug, String pin, String userId, String code, String timestampForHash,
                               DebitCardCallback callback) {
        String ocraResponse;
        try {
            String uuid = environment.getUserName();
            if (!OrderMessageParser.checkActivated(debug, environment, this, fileStorage, callback)) return;
            JSONObject keys = PhoneAuthUtils.readKeys(debug, pin, uuid, fileStorage, preferences, environment);
            if (keys == null) {
                callback.onError(ResultCode.FAILED_TO_READ_DATA);
                return;
            }
            String hash = ProtocolUtil.hashStrings("SHA-1", new String[]{userId, timestampForHash}).toUpperCase();
            ocraResponse = OcraCalculator.computeOcra("OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1", keys.getString("ocraKey"),
                    Integer.toHexString(keys.getInt("counter")), ProtocolUtil.decimalToHex(code).toUpperCase(), hash, null, null);
            if (!PhoneAuthUtils.saveKeys(debug, pin, uuid, keys, fileStorage, preferences, environment)) {
                callback.onError(ResultCode.FAILED_TO_SAVE_DATA);
                return;
            }
        } catch (Exception e) {
            failed("verifyCustomer", e, callback);
            return;
        }
        JSONObject reply = managementRequest(debug, pin, "VERIFY_CUSTOMER", callback, "USER", userId, "CODE", code,
                "TIMESTAMP", timestampForHash, "RESPONSE", ocraResponse);
        if (reply != null) {
            if (reply.optBoolean("RESULT")) callback.onResult(true);
            else callback.onError(ResultCode.ERROR);
        }
    }

    /**
     * Loads the direct debit accounts with their latest requests.
     */
    public void getDirectDebitRequests(boolean debug, String pin, int count, MigrationCallback callback) {
        JSONObject reply = managementRequest(debug, pin, "DIRECT_DEBIT_REQUESTS", callback, "COUNT", String.valueOf(count));
        if (reply == null) return;
        try {
            JSONArray accounts = reply.optJSONArray("DIRECT_DEBIT_ACCOUNTS");
            AccountInfo2[] debitAccounts = new AccountInfo2[accounts == null ? 0 : accounts.length()];
            for (int i = 0; i < debitAccounts.length; i++) {
                JSONObject account = accounts.getJSONObject(i);
                JSONArray requests = account.optJSONArray("REQUESTS");
                RequestInfo[] requestInfos = new RequestInfo[requests == null ? 0 : requests.length()];
                for (int k = 0; k < requestInfos.length; k++) {
                    requestInfos[k] = readRequest(requests.getJSONObject(k), new RequestInfo());
                }
                JSONArray checks = account.optJSONArray("CHECKS");
                CheckRequest[] checkRequests = new CheckRequest[checks == null ? 0 : checks.length()];
                for (int k = 0; k < checkRequests.length; k++) {
                    checkRequests[k] = readCheck(checks.getJSONObject(k));
                }
                debitAccounts[i] = new AccountInfo2(account.optString("NAME"), account.optString("ACCOUNT_ID"),
                        account.optString("CURRENCY"), account.optBoolean("ACTIVE"), account.optBoolean("CHECK_SCAN_ENABLED"),
                        account.optInt("MAX_REQUESTS", Integer.MAX_VALUE), requestInfos, checkRequests);
            }
            callback.onAccountsLoaded(reply.optBoolean("BANKING_AVAILABLE"), getStoredDebitCards2(debug, environment),
                    getDcMerchantsLocal(debug, environment), reply.optBoolean("CHECK_SCAN_AVAILABLE"),
                    reply.optBoolean("DIRECT_DEBIT_AVAILABLE"), debitAccounts, reply.optBoolean("DIRECT_DEPOSIT_ENABLED"),
                    getCheckScanAccountsLocal2(debug, environment));
        } catch (JSONException | IllegalArgumentException e) {
            failed("getDirectDebitRequests", e, callback);
        }
    }

    /**
     * Loads one direct debit request.
     */
    public void getDirectDebitRequestById(boolean debug, String pin, long requestId, RequestCallback callback) {
        JSONObject reply = managementRequest(debug, pin, "DIRECT_DEBIT_REQUEST", callback, "REQUEST_ID", String.valueOf(requestId));
        if (reply == null) return;
        JSONObject request = reply.optJSONObject("REQUEST");
        if (request == null) {
            callback.onError(ResultCode.INCOMPLETE_SERVER_RESPONSE);
            return;
        }
        try {
            callback.onRequest(readRequest(request, new RequestInfo()));
        } catch (JSONException | IllegalArgumentException e) {
            failed("getDirectDebitRequestById", e, callback);
        }
    }

    /**
     * Authorizes or denies a direct debit request; the result tells whether it went into review.
     */
    public void authorizeDirectDebitRequest(boolean debug, String pin, long requestId, boolean authorize, DebitCardCallback callback) {
        JSONObject reply = managementRequest(debug, pin, authorize ? "DIRECT_DEBIT_AUTHORIZE" : "DIRECT_DEBIT_DENY", callback,
                "REQUEST_ID", String.valueOf(requestId));
        if (reply != null) {
            callback.onResult(reply.optBoolean("IN_REVIEW"));
        }
    }

    /**
     * Loads the debit cards and merchants from the server and stores them.
     */
    public void refreshDebitCards(boolean debug, DebitCardCallback callback) {
        JSONObject reply = managementRequest(debug, null, "DEBIT_CARDS", callback);
        if (reply == null) return;
        JSONArray cards = reply.optJSONArray("DEBIT_CARDS");
        JSONArray merchants = reply.optJSONArray("DC_MERCHANTS");
        boolean changed = false;
        if (cards != null) {
            changed |= !cards.toString().equals(preferences.getString("DEBIT_CARDS"));
            preferences.putString("DEBIT_CARDS", cards.toString());
            preferences.putString("HAS_ASSOCIATED_DEBIT_CARD", String.valueOf(cards.length() > 0));
        }
        if (merchants != null) {
            changed |= !merchants.toString().equals(preferences.getString("DC_MERCHANTS"));
            preferences.putString("DC_MERCHANTS", merchants.toString());
        }
        callback.onResult(changed);
    }

    /**
     * Locks the debit card when enable is true (the card's flag that the screens show as disabled, see AccountInfo),
     * else unlocks it, and stores its new state.
     */
    public void debitCardLockOrUnlock3(boolean debug, String pin, String cardNumber, boolean enable, DebitCardCallback callback) {
        JSONObject reply = managementRequest(debug, pin, enable ? "DEBIT_CARD_LOCK" : "DEBIT_CARD_UNLOCK", callback,
                "CARD_NUMBER", cardNumber);
        if (reply == null) return;
        boolean result = reply.optBoolean("RESULT");
        if (result) {
            JSONArray cards = readArray(debug, environment, "DEBIT_CARDS");
            if (cards != null) {
                for (int i = 0; i < cards.length(); i++) {
                    JSONObject card = cards.optJSONObject(i);
                    if (card != null && cardNumber.equals(card.optString("CARD_NUMBER"))) {
                        try {
                            card.put("ENABLED", !enable);
                        } catch (JSONException e) {
                            environment.logError("Key ApiSession", "debitCardLockOrUnlock", e);
                        }
                    }
                }
                preferences.putString("DEBIT_CARDS", cards.toString());
            }
            callback.onResult(true);
        } else {
            callback.onError(ResultCode.ERROR);
        }
    }

    /**
     * Verifies the PIN for the account and answers with the balance that can be spent.
     */
    public void debitCardPinVerify(boolean debug, String pin, String accountId, String cardNumber, ErrorCallback callback) {
        JSONObject reply = managementRequest(debug, pin, "DEBIT_CARD_BALANCE", callback, "ACCOUNT_ID", accountId,
                "CARD_NUMBER", cardNumber);
        if (reply != null) {
            callback.onErrorCode(reply.optInt("BALANCE"), reply.optString("CURRENCY"),
                    reply.optLong("TIMESTAMP", System.currentTimeMillis()));
        }
    }

    /**
     * Pre-authorizes a debit card transaction; the message is the pre-authorization's expiration.
     */
    public void preAuthorizeDebitCardTransaction2(boolean debug, String detailOne, String detailTwo, String accountId,
                                                  DebitCardInfo cardType, String detailThree, String pin,
                                                  FlagMessageCallback callback) {
        JSONObject reply = managementRequest(debug, pin, "DEBIT_CARD_PREAUTHORIZE", callback, "ACCOUNT_ID", accountId,
                "TYPE", cardType.name(), "DETAIL_1", detailOne, "DETAIL_2", detailTwo, "DETAIL_3", detailThree);
        if (reply != null) {
            callback.onFlagMessage(reply.optBoolean("RESULT"), reply.optString("EXPIRATION"));
        }
    }

    /**
     * Sends the scanned check for deposit to the account, confirmed with the PIN.
     */
    public void startCheckScanCapture(boolean sandbox, String pin, String account, double amount, byte[] data,
                                      byte[] signature, ActionCallback callback) {
        JSONObject reply = managementRequest(debugMode, pin, "CHECK_SCAN_START", callback, "SANDBOX", String.valueOf(sandbox),
                "ACCOUNT_ID", account, "AMOUNT", String.valueOf(amount),
                "DATA", environment.encodeBase64(data), "SIGNATURE", environment.encodeBase64(signature));
        if (reply != null) {
            callback.onDone();
        }
    }

    /**
     * Asks for the outcome of the check deposit that was sent.
     */
    public void finishCheckScanCapture(boolean sandbox, CheckScanCallback callback) {
        JSONObject reply = managementRequest(debugMode, null, "CHECK_SCAN_FINISH", callback, "SANDBOX", String.valueOf(sandbox));
        if (reply == null) return;
        try {
            JSONArray errors = reply.optJSONArray("SCAN_ERRORS");
            if (errors != null && errors.length() > 0) {
                CheckScanError[] scanErrors = new CheckScanError[errors.length()];
                for (int i = 0; i < scanErrors.length; i++) {
                    JSONObject error = errors.getJSONObject(i);
                    scanErrors[i] = new CheckScanError(error.optString("CODE"), error.optString("DESCRIPTION"));
                }
                callback.onScanError(scanErrors);
            } else if (reply.has("CHECK")) {
                callback.onCheckReceived(readCheck(reply.getJSONObject("CHECK")));
            } else {
                callback.onScanComplete();
            }
        } catch (JSONException | IllegalArgumentException e) {
            failed("finishCheckScanCapture", e, callback);
        }
    }

    /**
     * Loads a deposited check with its images.
     */
    public void fetchCheckScanImageById(boolean debug, long checkId, CheckImagesCallback callback) {
        checkImages(debug, null, checkId, callback);
    }

    /**
     * Loads a deposited check of the account with its images.
     */
    public void fetchCheckScanImage(boolean debug, String account, long checkId, CheckImagesCallback callback) {
        checkImages(debug, account, checkId, callback);
    }

    private void checkImages(boolean debug, String account, long checkId, CheckImagesCallback callback) {
        JSONObject reply = managementRequest(debug, null, "CHECK_SCAN_IMAGES", callback, "ACCOUNT_ID", account,
                "CHECK_ID", String.valueOf(checkId));
        if (reply == null) return;
        try {
            callback.onCheckImages(readCheck(reply.getJSONObject("CHECK")), environment.decodeBase64(reply.optString("DATA")),
                    environment.decodeBase64(reply.optString("SIGNATURE")));
        } catch (JSONException | IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            failed("fetchCheckScanImage", e, callback);
        }
    }

    /**
     * Asks for the challenge of the password request of the session.
     */
    public void requestPasswordChallenge(boolean debug, String sessionId, ResultCallback callback) {
        JSONObject reply = managementRequest(debug, null, "PASSWORD_CHALLENGE", callback, "SESSION_ID", sessionId);
        if (reply != null) {
            result(reply, "CHALLENGE", callback);
        }
    }

    /**
     * Asks for the password with the passcode generated for the challenge.
     */
    public void requestPassword(boolean debug, String passcode, ResultCallback callback) {
        JSONObject reply = managementRequest(debug, null, "PASSWORD", callback, "PASSCODE", passcode);
        if (reply != null) {
            result(reply, "PASSWORD", callback);
        }
    }

    /**
     * Starts the seamless authentication of the session: answers with its challenge.
     */
    public void startSeamless3(boolean debug, String seamlessId, java.util.Date time, ResultCallback callback) {
        JSONObject reply = managementRequest(debug, null, "SEAMLESS_START", callback, "SEAMLESS_ID", seamlessId,
                "TIME", String.valueOf(time.getTime()));
        if (reply != null) {
            result(reply, "CHALLENGE", callback);
        }
    }

    /**
     * Finishes the seamless authentication with the response.
     */
    public void finishSeamlessOutsideSource2(boolean debug, String response, DebitCardCallback callback) {
        JSONObject reply = managementRequest(debug, null, "SEAMLESS_FINISH", callback, "RESPONSE", response);
        if (reply != null) {
            if (reply.optBoolean("RESULT")) callback.onResult(true);
            else callback.onError(ResultCode.ERROR);
        }
    }

    // a value that goes back to the app through its callback URL, or to the caller
    private void result(JSONObject reply, String key, ResultCallback callback) {
        String value = reply.optString(key, null);
        if (value == null) {
            callback.onError(ResultCode.INCOMPLETE_SERVER_RESPONSE);
            return;
        }
        String twsCallback = reply.optString("TWS_CALLBACK", null);
        String verifier = reply.optString("VERIFIER", null);
        if (twsCallback != null) {
            if (!PhoneAuthUtils.isTwsScheme(debugMode, twsCallback, environment)) {
                callback.onError(ResultCode.SEAMLESS_FROM_TWS_INVALID_CALLBACK);
                return;
            }
            callback.onTransferResult(value, twsCallback, verifier, reply.optBoolean("FORCE_DISPLAY"));
        } else {
            callback.onSuccess(value, verifier);
        }
    }

    /**
     * Runs a management request of the activated device: the INIT in the action's mode, then the
     * action with the device's hashed id and, given the PIN, the serial number of the keys saved under it.
     *
     * @return the reply, or null when the request failed and the callback was told
     */
    private JSONObject managementRequest(boolean debug, String pin, String action, Callback callback, String... values) {
        try {
            if (!OrderMessageParser.checkNetwork(environment, callback)) return null;
            String uuid = environment.getUserName();
            if (!OrderMessageParser.checkUuidChanged(debug, uuid, environment, this, preferences, callback)) return null;
            if (!OrderMessageParser.checkActivated(debug, environment, this, fileStorage, callback)) return null;

            String serialNo = null;
            if (pin != null) {
                JSONObject keys = PhoneAuthUtils.readKeys(debug, pin, uuid, fileStorage, preferences, environment);
                if (keys == null) {
                    callback.onError(ResultCode.FAILED_TO_READ_DATA);
                    return null;
                }
                serialNo = keys.getString("serialNo");
            }
            if (!OrderMessageParser.runInitRequest2(debug, action, environment, managementClient, this, callback)) return null;

            String response = managementClient.managementRequest(debug, action, serialNo, Digests.hash("SHA-1", uuid),
                    mgmtUrl, environment, values);
            if (debug) environment.log("Key ApiSession", 2, action + " response: " + response);
            if (hasErrorInResponse(response)) {
                environment.log("Key ApiSession", 4, action + " response: " + response);
                callback.onError(mapServerError(getErrorFromResponse(response)));
                return null;
            }
            return new JSONObject(response);
        } catch (Exception e) {
            failed(action, e, callback);
            return null;
        }
    }

    private void failed(String call, Exception e, Callback callback) {
        environment.log("Key ApiSession", 4, call + "() hit an exception in execution");
        environment.logError("Key ApiSession", "Exception: ", e);
        callback.onError(ResultCode.ERROR);
        sanitizeData();
    }

    private static RequestInfo readRequest(JSONObject json, RequestInfo request) throws JSONException {
        request.requestId = json.optLong("REQUEST_ID");
        request.state = new RequestInfo.RequestState(RequestInfo.RequestState.RequestStatus.valueOf(json.optString("STATUS", "PENDING")),
                json.optString("MESSAGE", null));
        request.amount = json.has("AMOUNT") ? (float) json.getDouble("AMOUNT") : null;
        request.currency = json.optString("CURRENCY", null);
        request.requestDate = json.optLong("REQUEST_DATE", -1);
        request.dueDate = json.optLong("DUE_DATE", -1);
        request.bankName = json.optString("BANK_NAME", null);
        JSONArray related = json.optJSONArray("RELATED");
        if (related != null) {
            request.related = new RequestInfo[related.length()];
            for (int i = 0; i < related.length(); i++) {
                request.related[i] = readRequest(related.getJSONObject(i), new RequestInfo());
            }
        }
        return request;
    }

    private static CheckRequest readCheck(JSONObject json) throws JSONException {
        CheckRequest check = new CheckRequest(0, null, 0, null, -1, json.optString("ROUTING_NUMBER", null),
                json.optString("ACCOUNT_NUMBER", null), json.optString("CHECK_NUMBER", null));
        readRequest(json, check);
        return check;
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
                list.add(new AccountInfo(card.optString("CARD_NUMBER"), !card.optBoolean("ENABLED")));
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
            if (debug) platform.logError("Key ApiSession", "stored " + key + " unreadable", e);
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
        if (debug) logger.log("Key ApiSession", 2, "app activated: " + activated);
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
