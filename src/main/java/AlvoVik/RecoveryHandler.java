/*
 * Drives phone recovery against a management server and an auth server in two stages that callers
 * start separately. Stage one, startRecovery2 or startUUIDRecovery2, runs the shared precondition
 * guards and, in sandbox mode, sends a security-feature report. It then checks the hashed uuid,
 * runs a two-message S-SRP exchange whose values live in client.session, and requests an SMS
 * token. Stage two, validateRecovery2, submits the SMS activation code, loads OCRA parameters into
 * client.pendingResultJson, and derives an OCRA key from the SRP result and the random uuid. It
 * then completes recovery with an RSA-encrypted pin and uuid, so stage one must finish first.
 * Failures this class detects report a ResultCode through the callback and call
 * client.sanitizeData, except for the activation-code rejections noted below.
 */
package AlvoVik;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private class for recovery-specific functions
 */
final class RecoveryHandler {

    /**
     * Shared session object that supplies the server URLs, the sandbox flag and the device fields,
     * and holds the client.session and pendingResultJson state that steps of both stages write and
     * read.
     */
    private ApiSession client;
    /**
     * A single HttpClient is created per handler and carries every request of both stages and of
     * the eligibility check.
     */
    private HttpClient server;

    /**
     * Constructor
     * @param apiSession - Reference to the client instance of ApiSession
     */
    RecoveryHandler(ApiSession apiSession) {
        this.client = apiSession;
        this.server = new HttpClient();
    }

    /**
     * Check if the phone is eligible for quick recovery using checkPhoneEnabled
     * @param debug
     * @param phoneNumber
     * @param state
     */
    void checkEligibility(boolean debug, String phoneNumber, StateListener state) {
        // Unlike the recovery entry points, this check takes its logger and preference store from
        // the client instead of from parameters.
        Logger2 logger = client.environment;
        PreferenceStore prefs = client.preferences;

        try {
            if(debug) logger.log("IBKey Recovery", 1, "checkRecoveryEligibility () called");

            // A false result from any of these three guards ends the method here without any
            // further callback from this method.
            if (!OrderMessageParser.checkUuidChanged(debug, phoneNumber, logger, client, prefs, state)) return;

            if (!OrderMessageParser.checkNetwork(logger, state)) return;

            if (!OrderMessageParser.runInitRequest2(debug, "CHECK_REGISTERED", logger, server, client, state)) return;

            // Only the SHA-1 digest of the phone number is passed to phoneEnabled, not the raw
            // number.
            String hashedPhone = Digests.hash("SHA-1", phoneNumber);
            String responseString = server.phoneEnabled(debug, hashedPhone, client.mgmtUrl, logger);

            if(debug) logger.log("IBKey Recovery", 2, "phoneEnabledResponse: " + responseString);

            // Handle API error
            if (client.hasErrorInResponse(responseString)) {
                // Server errors are mapped to a ResultCode, reported once through state, and the
                // session data is cleared before returning.
                ResultCode mappedResult = ApiSession.mapServerError(client.getErrorFromResponse(responseString));
                if(debug) logger.log("IBKey Recovery", 4, "(recovery) phoneEnabledResponse: " + responseString);
                state.onError(mappedResult);
                client.sanitizeData();
                return;
            }

            // Gather flag state and return via callback
            JSONObject pr = new JSONObject(responseString);
            // Each flag is false when its key is absent, so a response of
            // {"HAS_DYNAMIC_AUTHENTICATOR":true} gives onFlagChanged(true, false); any value
            // getBoolean cannot read throws JSONException and ends in the catch below as ERROR.
            state.onFlagChanged(pr.has("HAS_DYNAMIC_AUTHENTICATOR") && pr.getBoolean("HAS_DYNAMIC_AUTHENTICATOR"), pr.has("FROM_STANDALONE") && pr.getBoolean("FROM_STANDALONE"));
            // Data is sanitized on the success path as well, so nothing from this check is left
            // for a later call.
            client.sanitizeData();

        } catch (Exception ex) {
            logger.log("IBKey Recovery", 4, "checkRecoveryEligibility() hit an exception in execution");
            logger.logError("IBKey Recovery", "Exception: ", ex);
            // Any exception, including a non-JSON response body, is reported as the generic ERROR
            // code after logging.
            state.onError(ResultCode.ERROR);
            client.sanitizeData();
        }
    }

    /**
     * Initial function called for ePIN recovery, uses challenge-response to auth new keys
     * @param debug
     * @param recTwoStepEnabled
     * @param pin
     * @param phoneNumber
     * @param randomUuid
     * @param serverEnv
     * @param logger
     * @param prefs
     * @param proxy
     * @param callback
     */
    void startRecovery2(final boolean debug, final boolean recTwoStepEnabled, final String pin, final String phoneNumber, final String randomUuid, ServerEnvironment serverEnv, final Logger2 logger, PreferenceStore prefs, ProxyHelper proxy, final DebitCardCallback callback) {
        try {
            // Indicate we are starting the user recovery process
            if(debug) logger.log("IBKey Recovery", 1, "recoveryInitialize() called");

            // The random uuid is checked before the network and environment guards;
            // startUUIDRecovery2 does not make this call itself.
            if (!OrderMessageParser.checkUuidChanged(debug, randomUuid, logger, client, prefs, callback)) return;

            if (!OrderMessageParser.checkNetwork(logger, callback)) return;
            // Only the nullness of serverEnv is used; the request URLs come from the client.
            if (serverEnv == null) {
                logger.log("IBKey Recovery", 4, "initialize(): No Server Environment.");
                callback.onError(ResultCode.NO_SERVER_ENVIRONMENT);
                client.sanitizeData();
                return;
            }

            // The flow tag passed to runInitRequest2 differs per entry point: RECOVERY here,
            // UUID_CHANGED for UUID recovery and CHECK_REGISTERED for the eligibility check.
            if (!OrderMessageParser.runInitRequest2(debug, "RECOVERY", logger, server, client, callback)) return;

            // In sandbox mode the security-feature report runs first with an empty hashed uuid,
            // and that method hashes the uuid itself before moving on; otherwise the SHA-1 of the
            // uuid goes straight to checkPhoneEnabled2.
            if (client.useSandbox) {
                // The false flag marks ePIN recovery, which makes the SRP callback request the SMS
                // token through askSMSToken2.
                sendSecurityFeature2(debug, recTwoStepEnabled, pin, phoneNumber, "", randomUuid, false, logger, prefs, callback);
            } else {
                String hashedRandomUuid = Digests.hash("SHA-1", randomUuid);
                checkPhoneEnabled2(debug, recTwoStepEnabled, pin, phoneNumber, hashedRandomUuid, randomUuid, false, logger, prefs, callback);
            }

        } catch (Exception ex) {
            // Exceptions from the synchronous chain, including InterruptedException from the SRP
            // retry pause, end here as ResultCode.ERROR.
            logger.log("IBKey Recovery", 4, "startRecovery() hit an exception in execution");
            logger.logError("IBKey Recovery", "Exception: ", ex);
            callback.onError(ResultCode.ERROR);
            client.sanitizeData();
        }
    }

    /**
     * Initial function called for UUID recovery, uses S-SRP and an SMS token
     * @param debug
     * @param recTwoStepEnabled
     * @param pin
     * @param phoneNumber
     * @param randomUuid
     * @param serverEnv
     * @param logger
     * @param prefs
     * @param callback
     */
    void startUUIDRecovery2(final boolean debug, final boolean recTwoStepEnabled, final String pin, final String phoneNumber, final String randomUuid, ServerEnvironment serverEnv, final Logger2 logger, PreferenceStore prefs, final DebitCardCallback callback) {
        try {
            if(debug) logger.log("IBKey Recovery", 1, "startUUIDRecovery() called");

            // Here the server environment is checked before the network, the reverse of the order
            // in startRecovery2.
            if (serverEnv == null) {
                logger.log("IBKey Recovery", 4, "initialize(): No Server Environment.");
                callback.onError(ResultCode.NO_SERVER_ENVIRONMENT);
                client.sanitizeData();
                return;
            }

            if (!OrderMessageParser.checkNetwork(logger, callback)) return;

            // The UUID_CHANGED tag selects the UUID-loss variant of the init request.
            if (!OrderMessageParser.runInitRequest2(debug, "UUID_CHANGED", logger, server, client, callback)) return;

            if (client.useSandbox) {
                // The true flag marks UUID recovery, which makes the SRP callback request the
                // token through askSMSTokenUUIDChanged2.
                sendSecurityFeature2(debug, recTwoStepEnabled, pin, phoneNumber, "", randomUuid, true, logger, prefs, callback);
            } else {
                String hashedRandomUuid = Digests.hash("SHA-1", randomUuid);
                checkPhoneEnabled2(debug, recTwoStepEnabled, pin, phoneNumber, hashedRandomUuid, randomUuid, true, logger, prefs, callback);
            }
        } catch (Exception ex) {
            logger.log("IBKey Recovery", 4, "startRecovery() hit an exception in execution");
            logger.logError("IBKey Recovery", "Exception: ", ex);
            callback.onError(ResultCode.ERROR);
            client.sanitizeData();
        }
    }

    /**
     * Alert the server about phone being jailbroken
     * @param debug
     * @param withContacts
     * @param pin
     * @param phoneNumber
     * @param hashedRandomUuid
     * @param randomUuid
     * @param isUuidRecovery Marker for whether recovery is ePIN or UUID
     * @throws InterruptedException
     * @throws NoSuchAlgorithmException
     * @throws JSONException
     */
    private void sendSecurityFeature2(final boolean debug, final boolean withContacts, final String pin, final String phoneNumber, final String hashedRandomUuid, final String randomUuid, final boolean isUuidRecovery, final Logger2 logger, final PreferenceStore prefs, final DebitCardCallback callback) throws InterruptedException, NoSuchAlgorithmException, JSONException {
        if(debug) logger.log("IBKey Recovery", 1, "sendSecurityFeature() called");

        // The uuid check is repeated here; on the sandbox path of startUUIDRecovery2 this is where
        // it runs.
        if (!OrderMessageParser.checkUuidChanged(debug, randomUuid, logger, client, prefs, callback)) return;

        // The id is rehashed from randomUuid; the hashedRandomUuid parameter is empty on both
        // calls in this class and is only forwarded to the server.
        String hashedRandomId = Digests.hash("SHA-1", randomUuid);

        // When sandbox mode is off, no report is sent and the flow goes straight to
        // checkPhoneEnabled2 with the hashed uuid.
        if (!client.useSandbox) {
            logger.log("IBKey Recovery", 2, "Phone not jailbroken, skipping sendSecurityFeature and calling checkPhoneEnabled()");
            checkPhoneEnabled2(debug, withContacts, pin, phoneNumber, hashedRandomId, randomUuid, isUuidRecovery, logger, prefs, callback);
            return;
        }

        // Handle the case for device being jailbroken
        String responseString = server.sendSecurityFeature(debug, ApiSession.debugMode, hashedRandomId, hashedRandomUuid, "T", client.mgmtUrl, logger);

        if(debug) logger.log("IBKey Recovery", 2, "recordSecurityFeatureResponse: " + responseString);

        // Handle API error
        if (client.hasErrorInResponse(responseString)) {
            // A failed report stops recovery: the mapped error goes to the callback and the
            // session data is cleared.
            ResultCode mappedResult = ApiSession.mapServerError(client.getErrorFromResponse(responseString));
            if(debug) logger.log("IBKey Recovery", 4, "(recovery) recordSecurityFeatureResponse: " + responseString);
            callback.onError(mappedResult);
            client.sanitizeData();
            return;
        }

        JSONObject securityFeatureResponse = new JSONObject(responseString);

        // A RESULT of true is only logged; the flow continues to checkPhoneEnabled2 whatever the
        // value, and a missing RESULT is treated the same way.
        if (securityFeatureResponse.has("RESULT") && Boolean.parseBoolean(securityFeatureResponse.getString("RESULT"))) {
            logger.log("IBKey Recovery", 4, "sendSecurityFeature(): Server reported that the app is jailbroken. This is not a breaking error");
        }

        checkPhoneEnabled2(debug, withContacts, pin, phoneNumber, hashedRandomId, randomUuid, isUuidRecovery, logger, prefs, callback);
    }

    /**
     * Checks with the server if the phone is eligible for ePIN recovery
     * @param debug
     * @param recTwoStepEnabled
     * @param pin
     * @param phoneNumber
     * @param hashedUuid
     * @param randomUuid
     * @param isUuidRecovery
     * @throws InterruptedException
     */
    private void checkPhoneEnabled2(final boolean debug, final boolean recTwoStepEnabled, final String pin, final String phoneNumber, final String hashedUuid, final String randomUuid, final boolean isUuidRecovery, final Logger2 logger, final PreferenceStore prefs, final DebitCardCallback callback) throws InterruptedException {
        if(debug) logger.log("IBKey Recovery", 1, "checkPhoneEnabled() called");

        // hashedUuid is the SHA-1 of the random uuid, computed by whichever caller reached this
        // method.
        String responseString = server.checkPhone(debug, hashedUuid, client.mgmtUrl, logger);

        if(debug) logger.log("IBKey Recovery", 2, "checkPhoneEnabledResponse: " + responseString);

        if (client.hasErrorInResponse(responseString)) {
            ResultCode mappedResult = ApiSession.mapServerError(client.getErrorFromResponse(responseString));
            if(debug) logger.log("IBKey Recovery", 4, "(recovery) checkPhoneEnabledResponse: " + responseString);
            callback.onError(mappedResult);
            client.sanitizeData();
            return;
        }

        // Run S-SRP first, then ask for an SMS otp token
        this.srpInitRecovery2(debug, recTwoStepEnabled, pin, phoneNumber, logger, new DebitCardCallback() {
            // This inner callback chains stage one: the SRP exchange reports here, and the
            // caller's callback only hears success after the SMS token request also succeeds.
            @Override
            public void onResult(boolean result) {
                // Reached only after srpCompleteRecovery has verified the server's M2.
                try {
                    // UUID recovery and ePIN recovery request the SMS token differently
                    if (isUuidRecovery) {
                        // The UUID path also resets the stored hashed uuid after its token
                        // request; the ePIN path only checks the data-loss response.
                        askSMSTokenUUIDChanged2(debug, randomUuid, logger, prefs, callback);
                    } else {
                        askSMSToken2(debug, logger, callback);
                    }

                } catch (Exception ex) {
                    // onResult declares no checked exceptions, so checked exceptions such as
                    // NoSuchAlgorithmException from the token requests are handled here and
                    // reported as ERROR.
                    logger.log("IBKey Recovery", 4, "checkPhoneEnabled()'s inner function  hit an exception in execution");
                    logger.logError("IBKey Recovery", "Exception: ", ex);
                    callback.onError(ResultCode.ERROR);
                    client.sanitizeData();
                }
            }

            @Override
            public void onError(ResultCode failure) {
                // SRP failures are relayed unchanged to the caller's callback; the SRP method that
                // raised the failure calls client.sanitizeData again after this returns.
                logger.log("IBKey Recovery", 4, "checkPhoneEnabled(): inner function, fail: " + failure);
                callback.onError(failure);
                client.sanitizeData();
            }
        });
    }

    /**
     * Initializes recovery in case of UUID loss to ask for and authenticate user against an SMS token
     * @param debug
     * @param randomUuid
     * @param logger
     * @param prefs
     * @param callback
     * @throws NoSuchAlgorithmException
     */
    private void askSMSTokenUUIDChanged2(boolean debug, final String randomUuid, final Logger2 logger, PreferenceStore prefs, final DebitCardCallback callback) throws NoSuchAlgorithmException {
        if(debug) logger.log("IBKey Recovery", 1, "askSMSTokenUUIDChanged() called");

        // The request carries only the management URL; the server ties it to the session set up by
        // the preceding SRP exchange.
        String responseString = server.initRecoverUuid(debug, client.mgmtUrl, logger);

        if(debug) logger.log("IBKey Recovery", 2, "initRecoverUUIDResponse: " + responseString);

        if (client.hasErrorInResponse(responseString)) {
            // On error the stored hashed uuid is left untouched, because the removal below runs
            // only after a clean response.
            ResultCode mappedResult = ApiSession.mapServerError(client.getErrorFromResponse(responseString));
            if(debug) logger.log("IBKey Recovery", 4, "(recovery) initRecoverUUIDResponse: " + responseString);
            callback.onError(mappedResult);
            client.sanitizeData();
            return;
        }

        // Remove the stored hashed uuid
        prefs.remove("HASHED_1_UUID");

        // Runs only after the stored hashed uuid key has been removed; its result is not used
        // here.
        PhoneAuthUtils.hasUuidChanged(debug, randomUuid, prefs, logger);

        // Success here only means the SMS token was requested; the code itself is checked later by
        // validateRecovery2.
        callback.onResult(true);
    }

    /**
     * Initializes recovery after data loss and asks for an SMS token
     * @param debug
     * @param logger
     * @param callback
     * @throws JSONException
     */
    private void askSMSToken2(boolean debug, Logger2 logger, DebitCardCallback callback) throws JSONException {
        if(debug) logger.log("IBKey Recovery", 1, "askSMSToken() called");

        String responseString = server.initRecoverDataLoss(debug, client.mgmtUrl, logger);

        if(debug) logger.log("IBKey Recovery", 2, "initRecoverDataLossResponse: " + responseString);

        if (client.hasErrorInResponse(responseString)) {
            ResultCode mappedResult = ApiSession.mapServerError(client.getErrorFromResponse(responseString));
            if(debug) logger.log("IBKey Recovery", 4, "(recovery) initRecoverDataLossResponse: " + responseString);
            callback.onError(mappedResult);
            client.sanitizeData();
            return;
        }

        // Check if response contains status
        JSONObject initRecoverDataLossResponse = new JSONObject(responseString);

        // Only a RESULT present and not "true" fails: {"RESULT":"false"} gives
        // INIT_RECOVER_DATA_AUTH_LOSS_FALSE, while a response without RESULT passes.
        if (initRecoverDataLossResponse.has("RESULT") && !Boolean.parseBoolean(initRecoverDataLossResponse.getString("RESULT"))) {
            logger.log("IBKey Recovery", 4, "askSMSToken(): Server reported INIT_RECOVER_AUTH_DATA_LOSS is false.");
            callback.onError(ResultCode.INIT_RECOVER_DATA_AUTH_LOSS_FALSE);
            client.sanitizeData();
            return;
        }

        callback.onResult(true);
    }

    /**
     * Final step of stage two: encrypts the pin and random uuid with the RSA key from OCRA
     * initialization, sends them with the OCRA response clientCr, and on success hands the OCRA
     * object to OrderMessageParser to save the new keys.
     */
    private void sendRecoveryChallengeResponse2(boolean debug, String clientCr, String pin, String randomUuid, Logger2 logger, PreferenceStore prefs, ProxyHelper proxyHelper, DebitCardCallback callback) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if(debug) logger.log("IBKey Recovery", 1, "sendRecoveryChallengeResponse() called");

        JSONObject ocra = client.pendingResultJson;

        // The modulus and exponent are hex strings stored by startOcraInitializationRecovery2,
        // which has already rejected empty values; they are parsed again for each of the two
        // encryptions.
        String encryptedUuid = SrpUtils.rsaEncrypt(randomUuid, new BigInteger(ocra.getString("modulus"), 16), new BigInteger(ocra.getString("exponent"), 16));
        String encryptedPin = SrpUtils.rsaEncrypt(pin, new BigInteger(ocra.getString("modulus"), 16), new BigInteger(ocra.getString("exponent"), 16));

        // The device, OS, platform and app fields come from the client and the user name from the
        // logger, so the request also identifies this installation.
        String responseString = server.completeRecovery(debug, clientCr, encryptedPin, encryptedUuid, client.deviceId, client.osName, logger.getUserName(), client.platformCode, client.appName, client.mgmtUrl, logger);

        if(debug) logger.log("IBKey Recovery", 2, "completeRecovery: " + responseString);

        if (client.hasErrorInResponse(responseString)) {
            ResultCode mappedResult = ApiSession.mapServerError(client.getErrorFromResponse(responseString));
            if(debug) logger.log("IBKey Recovery", 4, "(recovery) completeRecoveryResponse: " + responseString);
            callback.onError(mappedResult);
            // A SE_SMS_NOT_VALIDATED error leaves the session data in place, keeping the SRP
            // result and OCRA parameters for another activation code; every other server error
            // clears them.
            if (mappedResult != ResultCode.SE_SMS_NOT_VALIDATED) {
                client.sanitizeData();
            }
            return;
        }

        // These values are written into the shared OCRA object, which saveKeysAsFirstUser2
        // receives, so the serial number travels with it.
        ocra.put("activation_result", HttpClient.extractValue(responseString, "ACTIVATION_RESULT", logger));
        ocra.put("RESULT", HttpClient.extractValue(responseString, "RESULT", logger));
        ocra.put("serialNo", HttpClient.extractValue(responseString, "SERIAL_NO", logger));

        // Boolean.parseBoolean is true only for "true" in any case: RESULT "true" with
        // ACTIVATION_RESULT "false" gives ACTIVATION_FAILED, RESULT "false" gives
        // ACTIVATION_FAILED_OCRA whatever the activation result, and both "true" go on to save the
        // keys.
        if (Boolean.parseBoolean(ocra.getString("RESULT")) && !Boolean.parseBoolean(ocra.getString("activation_result"))) {
            logger.log("IBKey Recovery", 3, "sendChallengeResponse() could not activate, try again later");
            callback.onError(ResultCode.ACTIVATION_FAILED);
            client.sanitizeData();
            return;

        } else if (!Boolean.parseBoolean(ocra.getString("RESULT"))) {
            logger.log("IBKey Recovery", 3, "sendChallengeResponse() calculation failed");
            callback.onError(ResultCode.ACTIVATION_FAILED_OCRA);
            client.sanitizeData();
            return;
        }

        // Save sessions keys as first user
        OrderMessageParser activationManager = new OrderMessageParser(client);
        // The outcome of stage two is reported by saveKeysAsFirstUser2 through callback; this
        // method calls neither onResult nor sanitizeData on that path.
        activationManager.saveKeysAsFirstUser2(debug, pin, randomUuid, ocra, logger, proxyHelper, prefs, callback);

    }

    /**
     * Initializes S-SRP recovery
     * @param debug
     * @param recTwoStepEnabled
     * @param pin
     * @param phoneNumber
     * @param logger
     * @param callback
     * @throws InterruptedException
     */
    private void srpInitRecovery2(boolean debug, final boolean recTwoStepEnabled, final String pin, final String phoneNumber, final Logger2 logger, final DebitCardCallback callback) throws InterruptedException {
        if(debug) logger.log("IBKey Recovery", 1, "srpInitRecovery() called");

        // The pin becomes the SRP token and the phone number the user name; both are reset on
        // every retry, so the truncation below never compounds.
        client.session.setToken(pin);
        client.session.setUserName(phoneNumber);
        // The client secret has as many random bits from SecureRandom as the modulus, regenerated on every call
        // including retries, so a retry never reuses the previous secret or public value.
        client.session.setRsaModulus(new BigInteger(new BigInteger(client.session.getModulusHex(), 16).bitLength(), new SecureRandom()));
        // The public value comes from modPowHex over that random value, the public exponent and
        // the modulus hex, and is stored as the device id that srpInit sends; for a modulus hex of
        // "FF", bitLength is 8, so the random value lies in 0 to 255.
        client.session.setDeviceId(SrpUtils.modPowHex(client.session.getRsaModulus(), client.session.getPublicExponent(), client.session.getModulusHex()));

        // The pin is also passed to srpInit along with the public value.
        String responseString = server.srpInit(debug, recTwoStepEnabled, pin, client.session.getDeviceId(), client.authUrl, logger);

        if(debug) logger.log("IBKey Recovery", 2, "(recovery) httpAuthResponse: " + responseString);

        if (client.hasErrorInResponse(responseString)) {
            // Errors at this point go to the callback passed in, which in this flow is the inner
            // callback of checkPhoneEnabled2.
            ResultCode mappedResult = ApiSession.mapServerError(client.getErrorFromResponse(responseString));
            if(debug) logger.log("IBKey Recovery", 4, "(recovery) httpAuthResponse: " + responseString);
            callback.onError(mappedResult);
            client.sanitizeData();
            return;
        }

        // Check values against defaults
        if (!client.session.getHashAlgorithm().equals(HttpClient.extractValue(responseString, "hash", logger))
                || !client.session.getModulusHex().equals(HttpClient.extractValue(responseString, "N", logger))
                || !client.session.getPublicExponent().equals(HttpClient.extractValue(responseString, "g", logger))
                || !client.session.getProtocolVersion().equals(HttpClient.extractValue(responseString, "proto", logger))) {

            // Server values differed from defaults. Update and call srpInitRecovery again.

            logger.log("IBKey Recovery", 2, "server values did not match with defaults, calling srpInit() again for try: " + client.retryCount);

            // The server's hash, modulus, exponent and protocol replace the session defaults
            // before retrying, so the next attempt builds its values against them and the
            // comparison can then match.
            client.session.setHashAlgorithm(HttpClient.extractValue(responseString, "hash", logger));
            client.session.setModulusHex(HttpClient.extractValue(responseString, "N", logger));
            client.session.setPublicExponent(HttpClient.extractValue(responseString, "g", logger));
            client.session.setProtocolVersion(HttpClient.extractValue(responseString, "proto", logger));

            // The one-second pause comes before the guard, so the final rejected attempt also
            // waits.
            TimeUnit.SECONDS.sleep(1);

            // The limit reads client.retryCount; once it is 5 or more, the loop stops with
            // SRPINIT_LOOP_SAFEGUARD instead of recursing.
            if (client.retryCount >= 5) {
                logger.log("IBKey Recovery", 4, "srpInit() was called too many times. Executing callback.fail()");
                callback.onError(ResultCode.SRPINIT_LOOP_SAFEGUARD);
                client.sanitizeData();
                return;
            }

            // The recursive call starts over with a fresh random value, and the return keeps this
            // call from going on with the stale response.
            srpInitRecovery2(debug, recTwoStepEnabled, pin, phoneNumber, logger, callback);
            return;
        }

        // Without long password support only the first 8 characters are used
        logger.log("IBKey Recovery", 2, "long passwords enabled: " + Boolean.parseBoolean(HttpClient.extractValue(responseString, "lp", logger)));

        // Truncation happens before generateK and computeM1 read the user name: with lp false, a
        // phone number of "5551234567" becomes "55512345", while an lp of "true" keeps it whole.
        if (!Boolean.parseBoolean(HttpClient.extractValue(responseString, "lp", logger))
                && client.session.getUserName().length() > 8) {
            client.session.setUserName(client.session.getUserName().substring(0, 8));
        }

        // B must be hex; a value that is not valid hex throws NumberFormatException, which reaches
        // the entry point's catch as ERROR.
        client.session.setPrivateExponent(new BigInteger(HttpClient.extractValue(responseString, "B", logger), 16));
        client.session.setSessionId(HttpClient.extractValue(responseString, "s", logger));

        // ** Next subroutine **
        srpCompleteRecovery(debug, recTwoStepEnabled, logger, callback);
    }

    /**
     * Finalize S-SRP recovery, verify M1 and M2 digests
     * @param debug
     * @param recTwoStepEnabled
     * @param logger
     */
    private void srpCompleteRecovery(boolean debug, boolean recTwoStepEnabled, Logger2 logger, DebitCardCallback callback) {
        if(debug) logger.log("IBKey Recovery", 1, "srpCompleteRecovery started");

        // compute the secret K
        BigInteger K = ProtocolUtil.generateK(
                client.session.getToken(),
                client.session.getUserName(),
                client.session.getRsaModulus().toString(16),
                client.session.getDeviceId(),
                client.session.getSessionId(),
                client.session.getModulusHex(),
                client.session.getPublicExponent(),
                client.session.getPrivateExponent().toString(16),
                client.session.getHashAlgorithm());

        // The generateK result is kept in the primeP slot; constructChallengeResponseRecovery2
        // later derives the OCRA key from it, so it must survive until stage two.
        client.session.setPrimeP(K);

        // compute M1
        BigInteger M1 = SrpUtils.computeM1(
                client.session.getToken(),
                client.session.getUserName(),
                client.session.getRsaModulus().toString(16),
                client.session.getDeviceId(),
                client.session.getSessionId(),
                client.session.getModulusHex(),
                client.session.getPublicExponent(),
                client.session.getPrivateExponent().toString(16),
                client.session.getHashAlgorithm(),
                logger);

        // M1 is kept in the primeQ slot, and its hex form is what srpComplete sends and what
        // verifyM2 checks against.
        client.session.setPrimeQ(M1);

        BigInteger M2 = SrpUtils.computeM2(client.session.getDeviceId(), client.session.getPrimeP(), client.session.getPrimeQ(), client.session.getHashAlgorithm(), logger);

        // The client's M2 is stored only for the debug logs; acceptance of the server's M2 is
        // decided by verifyM2 below.
        client.session.setCrtCoefficient(M2);

        // Among the values logged, the token, the random value and K go through logger.encode; the
        // others are written as they are.
        if (debug && recTwoStepEnabled) {
            logger.log("IBKey Recovery", 2, "SRP username " + logger.encode(client.session.getToken()));
            logger.log("IBKey Recovery", 2, "SRP salt " + client.session.getSessionId());
            logger.log("IBKey Recovery", 2, "SRP a " + logger.encode(client.session.getRsaModulus().toString(16)));
            logger.log("IBKey Recovery", 2, "SRP A " + client.session.getDeviceId());
            logger.log("IBKey Recovery", 2, "SRP B " + client.session.getPrivateExponent().toString(16));
            logger.log("IBKey Recovery", 2, "SRP K " + logger.encode(client.session.getPrimeP().toString()));
            logger.log("IBKey Recovery", 2, "SRP M1 " + client.session.getPrimeQ().toString(16));
            logger.log("IBKey Recovery", 2, "SRP M2 Client " + client.session.getCrtCoefficient().toString(16));
        }

        // Only M1 in hex is sent; the server answers with its own M2 or a rejection.
        String responseString = server.srpComplete(debug, recTwoStepEnabled, client.session.getPrimeQ().toString(16), client.authUrl, logger);

        if (client.hasErrorInResponse(responseString)) {
            ResultCode mappedResult = ApiSession.mapServerError(client.getErrorFromResponse(responseString));
            if(debug) logger.log("IBKey Recovery", 4, "(recovery) httpCompleteAuthResponse: " + responseString);
            callback.onError(mappedResult);
            client.sanitizeData();
            return;
        }

        if(debug) logger.log("IBKey Recovery", 2, "(recovery) httpCompleteAuthResponse: " + responseString);

        // Check if max logins attempted
        if (HttpClient.hasKey(responseString, "reached_max_login", logger) && Boolean.parseBoolean(HttpClient.extractValue(responseString, "reached_max_login", logger))) {
            // A reached_max_login of true ends the flow before any M2 check; a missing key or any
            // other value lets it continue.
            logger.log("IBKey Recovery", 4, "Reached max login for user " + logger.encode(client.session.getToken()) + " when attempting to COMPLETEAUTH");
            callback.onError(ResultCode.MAX_LOGINS_REACHED);
            client.sanitizeData();
            return;
        }

        // Check for M1 rejection
        if (HttpClient.hasKey(responseString, "M2", logger) && HttpClient.extractValue(responseString, "M2", logger).equalsIgnoreCase("null")) {
            // A literal M2 of "null", in any case, means M1 was refused; it is tested before
            // verifyM2 so this case gets M1_REJECTED instead of a mismatch.
            logger.log("IBKey Recovery", 4, "Server rejected our M1");
            callback.onError(ResultCode.M1_REJECTED);
            client.sanitizeData();
            return;
        }

        // Check the server M2
        String m2 = HttpClient.extractValue(responseString, "M2", logger);
        // verifyM2 reads the server value from the whole response and checks it against the device
        // id, K and M1; the m2 string above is only used for logging.
        if (!SrpUtils.verifyM2(responseString, client.session.getDeviceId(), client.session.getPrimeP(), client.session.getPrimeQ(), client.session.getHashAlgorithm(), logger)) {
            logger.log("IBKey Recovery", 4, "verifyM2 failed, server and client M2 do not match.");
            logger.log("IBKey Recovery", 4, "Server M2: " + m2);

            if (debug && recTwoStepEnabled) {
                logger.log("IBKey Recovery", 4, "Client M2: " + client.session.getCrtCoefficient().toString(16));
            }
            callback.onError(ResultCode.CLIENT_SERVER_M2_MISMATCH);
            client.sanitizeData();
            return;
        }

        logger.log("IBKey Recovery", 2, "Server M2 verified successfully.");

        // This calls the inner callback built in checkPhoneEnabled2, which goes on to request the
        // SMS token.
        callback.onResult(true);
    }

    /**
     * Construct challenge response for ePIN recovery
     * @param debug
     * @param pin
     * @param randomUuid
     * @param logger
     * @param prefs
     * @param proxyHelper
     * @param callback
     * @throws UnsupportedEncodingException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     * @throws JSONException
     */
    private void constructChallengeResponseRecovery2(boolean debug, String pin, String randomUuid, Logger2 logger, PreferenceStore prefs, ProxyHelper proxyHelper, DebitCardCallback callback) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if(debug) logger.log("IBKey Recovery", 1, "constructChallengeResponseRecovery() called");

        // Reads the OCRA parameters stored by startOcraInitializationRecovery2 and adds ocraKey
        // and counter to the same object.
        JSONObject ocra = client.pendingResultJson;

        String challenge = ProtocolUtil.decimalToHex(ocra.getString("challenge"));
        // The challenge, stripped of spaces earlier, goes through decimalToHex and is upper-cased,
        // like the pin hash below, so both reach computeOcra as upper-case hex.
        challenge = challenge.toUpperCase();

        String hexPinHash = ProtocolUtil.hashStrings(ocra.getString("hashAlgo"), new String[]{pin});
        hexPinHash = hexPinHash.toUpperCase();

        // The OCRA key is derived from the S-SRP secret K and the random uuid
        String hexToBytesK = new String(client.session.getPrimeP().toByteArray());
        // toByteArray gives the two's-complement form, so a K with its top bit set gains a leading
        // zero byte: K = 255 gives {0x00, 0xFF}; the hex string returned by hashBytes, not raw
        // digest bytes, is then hashed with the uuid bytes to form ocraKey.
        String hashedSK = ProtocolUtil.hashBytes(ocra.getString("hashAlgo"), new byte[][]{client.session.getPrimeP().toByteArray()});

        ocra.put("ocraKey", ProtocolUtil.hashBytes(ocra.getString("hashAlgo"), new byte[][]{hashedSK.getBytes(), randomUuid.getBytes()}));
        // The counter is fixed at 1 and reaches computeOcra as Integer.toHexString(1), which is
        // "1".
        ocra.put("counter", 1);

        // hexToBytesK is built only for this log line.
        if(ApiSession.debugMode) logger.log("IBKey Recovery", 2, "hexToBytesK: " + logger.encode(hexToBytesK));
        if(ApiSession.debugMode) logger.log("IBKey Recovery", 2, "hashedSK: " + logger.encode(hashedSK));
        if(ApiSession.debugMode) logger.log("IBKey Recovery", 2, "ocraKey: " + logger.encode(ocra.getString("ocraKey")));

        // The last two computeOcra arguments are passed as null.
        String clientOcraResponse = OcraCalculator.computeOcra(ocra.getString("algo"), ocra.getString("ocraKey"), Integer.toHexString(ocra.getInt("counter")), challenge, hexPinHash, null, null);
        if(ApiSession.debugMode) logger.log("IBKey Recovery", 2, "Generated OCRA response: " + clientOcraResponse);

        // The OCRA response is sent together with the encrypted pin and uuid in the final request.
        sendRecoveryChallengeResponse2(debug, clientOcraResponse, pin, randomUuid, logger, prefs, proxyHelper, callback);
    }

    /**
     * Initializes OCRA for ePIN recovery
     * @param debug
     * @param pin
     * @param randomUuid
     * @param logger
     * @param prefs
     * @param proxyHelper
     * @param callback
     * @throws UnsupportedEncodingException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     * @throws JSONException
     */
    private void startOcraInitializationRecovery2(boolean debug, final String pin, final String randomUuid, final Logger2 logger, final PreferenceStore prefs, final ProxyHelper proxyHelper, final DebitCardCallback callback) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if(debug) logger.log("IBKey Recovery", 1, "startOcraInitializationRecovery() called");

        // The request carries only the management URL; the server answers with the OCRA algorithm,
        // an RSA key and a challenge.
        String responseString = server.fetchOcraInitialization(debug, client.mgmtUrl, logger);

        if(debug) logger.log("IBKey Recovery", 2, "startOcraInitializationRecovery Response: " + responseString);

        if (client.hasErrorInResponse(responseString)) {
            ResultCode mappedResult = ApiSession.mapServerError(client.getErrorFromResponse(responseString));
            if(debug) logger.log("IBKey Recovery", 4, "(recovery) ocraInitializationResponse: " + responseString);
            callback.onError(mappedResult);
            client.sanitizeData();
            return;
        }

        JSONObject ocra = client.pendingResultJson;

        // These values are stored in the shared object in place, so later steps read them through
        // client.pendingResultJson.
        ocra.put("algo", HttpClient.extractValue(responseString, "ALGO", logger));
        ocra.put("exponent", HttpClient.extractValue(responseString, "EXPONENT", logger));
        ocra.put("modulus", HttpClient.extractValue(responseString, "MODULUS", logger));
        ocra.put("hashAlgo", HttpClient.extractValue(responseString, "HASH_ALGO", logger));
        // Spaces are removed from the challenge, so "1234 5678" is stored as "12345678".
        ocra.put("challenge", HttpClient.extractValue(responseString, "CHALLENGE", logger).replace(" ", ""));

        // The RSA values are logged only when both the debug flag and ApiSession.debugMode are
        // set.
        if (debug && ApiSession.debugMode) {
            logger.log("IBKey Recovery", 2, "ocra.exponent: " + ocra.getString("exponent"));
            logger.log("IBKey Recovery", 2, "ocra.modulus: " + ocra.getString("modulus"));
        }

        // Empty RSA values stop the flow here with MISSING_MODULUS_OR_EXPONENT before
        // sendRecoveryChallengeResponse2 would parse them as hex.
        if (ocra.getString("modulus") == null || ocra.getString("modulus").isEmpty() || ocra.getString("exponent") == null || ocra.getString("exponent").isEmpty()) {
            logger.log("IBKey Recovery", 4, "Error: modulus or exponent from GET_PARAMS is empty. Returning.");
            callback.onError(ResultCode.MISSING_MODULUS_OR_EXPONENT);
            client.sanitizeData();
            return;
        }

        // Save generated client keys and send the response to the server
        constructChallengeResponseRecovery2(debug, pin, randomUuid, logger, prefs, proxyHelper, callback);
    }

    /**
     * Reads validation result against SMS token
     * @param debug
     * @param pin
     * @param randomUuid
     * @param activationCode
     * @param logger
     * @param prefs - Instance of preference store from client
     * @param proxyHelper
     * @param callback
     */
    void validateRecovery2(boolean debug, final String pin, final String randomUuid, String activationCode, final Logger2 logger, PreferenceStore prefs, final ProxyHelper proxyHelper, final DebitCardCallback callback) {
        try {
            if(debug) logger.log("IBKey Recovery", 1, "validateRecovery() called");

            // The SRP result in client.session from stage one must still be present, because the
            // OCRA key built later is derived from it.
            String responseString = server.validateActivationCode(debug, activationCode, client.mgmtUrl, logger);

            if(debug) logger.log("IBKey Recovery", 2, "activation code validation response: " + responseString);

            if (client.hasErrorInResponse(responseString)) {
                ResultCode mappedResult = ApiSession.mapServerError(client.getErrorFromResponse(responseString));
                if(debug) logger.log("IBKey Recovery", 4, "(recovery) acValidationResponse: " + responseString);
                // A server error does not call sanitizeData, so the state from stage one stays for
                // another attempt with a new activation code.
                callback.onError(mappedResult);
                return;
            }

            // The comparison is case-sensitive: only a RESULT of exactly "true" passes, so "TRUE"
            // or a missing value gives SE_SMS_NOT_VALIDATED, again without clearing session data.
            if (!"true".equals(HttpClient.extractValue(responseString, "RESULT", logger))) {
                logger.log("IBKey Recovery", 3, "Activation Code is invalid");
                callback.onError(ResultCode.SE_SMS_NOT_VALIDATED);
                return;
            }

            logger.log("IBKey Recovery", 2, "Activation Code is valid");

            // A valid code leads, in sequence, to OCRA initialization, challenge-response
            // construction and the final completeRecovery request.
            startOcraInitializationRecovery2(debug, pin, randomUuid, logger, prefs, proxyHelper, callback);

        } catch (Exception ex) {
            // Unlike a rejected code, an exception here clears the session data through
            // sanitizeData.
            logger.log("IBKey Recovery", 4, "validateRecovery() hit an exception in execution");
            logger.logError("IBKey Recovery", "Exception: ", ex);
            callback.onError(ResultCode.ERROR);
            client.sanitizeData();
        }
    }

    /**
     * Cloning always throws CloneNotSupportedException, so a handler and its session references
     * cannot be copied through clone.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
