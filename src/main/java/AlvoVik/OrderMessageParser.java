/*
 * Drives an authenticator client through its server conversations: an SRP-style login with an
 * optional second factor, OCRA-based activation of a first or additional user, local OCRA response
 * generation, migration of old key data, a help-contact lookup and a test push. Public entry
 * points check their preconditions, run an INIT request and then chain private steps. Each step
 * makes one HttpClient call, checks the reply for an error and either reports a ResultCode or
 * calls the next step. Intermediate values live in the shared ApiSession: its session numbers,
 * pendingRequestJson and pendingResultJson. Activation must follow a login in the same ApiSession,
 * because its key is hashed from a value the SRP steps store.
 */
package AlvoVik;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is final and refuses cloning. One instance keeps its own HttpClient and the remembered
 * second-factor type, so the login call and the later second-factor call for one user go through
 * the same instance.
 */
final class OrderMessageParser {

    /**
     * State owned by the caller. Every step reads URLs, app identity and session numbers from it
     * and writes intermediate results back into it. Most failure paths call sanitizeData on it
     * after reporting.
     */
    private ApiSession appState;
    /**
     * Created once per parser and reused by every step. The picture-challenge URL embeds the
     * session id that this client reports through getJsessionId.
     */
    private HttpClient httpClient;
    /**
     * Second-factor type chosen during login. initialize2 clears it. It is set when a completion
     * step finds exactly one type, or by secondFactorChosen3, and secondFactor3 reads it. A null
     * value here makes secondFactorWithType fail with ERROR.
     */
    private SecondFactorType secondFactorType;
    /**
     * Static test switch checked by migrate2. When it is true, the decrypted serial is replaced by
     * the text "null", which fails the numeric check, so the error path runs.
     */
    static boolean simulateBrokenSerial = false;

    /**
     * Hosts probed by pingHosts. The nine entries make its result read "Passed n/9".
     */
    private static final String[] serverUrls = {
            "https://www.vendor-one.example/sso/AuthenticatorMgr",
            "https://qa.vendor-one.example/sso/AuthenticatorMgr",
            "https://ndcdyn.vendor-one.example/sso/AuthenticatorMgr",
            "https://cdcdyn.vendor-one.example/sso/AuthenticatorMgr",
            "https://www.vendor-one-hk.example/sso/AuthenticatorMgr",
            "https://www.vendor-two.example/sso/AuthenticatorMgr",
            "https://www.vendor-two-hk.example/sso/AuthenticatorMgr",
            "https://192.168.79.10/sso/AuthenticatorMgr",
            "https://www.vendor-cn.example/sso/AuthenticatorMgr"
    };

    /**
     * Each parser gets its own new HttpClient. appState is kept by reference, so whatever the
     * steps write to it is visible to anyone else holding the same ApiSession.
     */
    OrderMessageParser(ApiSession appState) {
        this.appState = appState;
        this.httpClient = new HttpClient();
    }

    /**
     * Entry point for logging in an enabled user. After the null-environment and network checks,
     * it runs INIT in ENABLE_USER mode, zeroes the SRP retry counter and starts srpInit2. The
     * outcome arrives only through authCallback, and any exception thrown along the chain ends
     * here as ResultCode.ERROR followed by sanitizeData.
     */
    void initialize2(boolean debugLogs, boolean sensitiveDataInLogs, String token,
                            String userName, ServerEnvironment connection, Logger2 logger2, AuthCallback authCallback) {
        try {
            if (debugLogs) {
                logger2.log("IBKey Core", 1, "Initialize called");
            }
            // Only whether connection is null is checked here. The INIT request builds its URL
            // from appState.connection instead.
            if (connection == null) {
                logger2.log("IBKey Core", 4, "initialize(): No Server Environment.");
                authCallback.onError(ResultCode.NO_SERVER_ENVIRONMENT);
                appState.sanitizeData();
                return;
            }
            // checkNetwork has already reported NO_NETWORK_CONNECTIVITY when it returns false, and
            // it does not call sanitizeData.
            if (!checkNetwork(logger2, authCallback)) {
                return;
            }
            // Cleared so that a type left over from an earlier login cannot be picked up by
            // secondFactor3.
            secondFactorType = null;

            // When runInitRequest2 returns false it has already called onError, so returning here
            // avoids a second callback.
            if (!runInitRequest2(debugLogs, "ENABLE_USER", logger2, httpClient, appState, authCallback)) {
                return;
            }
            // srpInit2 counts parameter mismatches in retryCount and gives up at five, so the
            // count has to start at zero for each login.
            appState.retryCount = 0;
            srpInit2(debugLogs, sensitiveDataInLogs, token, userName, logger2, authCallback);
        } catch (Exception ex) {
            logger2.log("IBKey Core", 4, "initialize() failed");
            logger2.logError("IBKey Core", "Exception: ", ex);
            authCallback.onError(ResultCode.ERROR);
            appState.sanitizeData();
        }
    }

    /**
     * Same shape as initialize2, but it runs INIT in ADD_USER mode and continues with the
     * additional-user SRP chain. Unlike initialize2, it does not clear secondFactorType.
     */
    void addUser(boolean debugLogs, boolean sensitiveDataInLogs, String token,
                        String userName, ServerEnvironment connection, Logger2 logger2, AuthCallback authCallback) {
        try {
            if (debugLogs) {
                logger2.log("IBKey Core", 1, "Initialize called");
            }
            if (connection == null) {
                logger2.log("IBKey Core", 4, "initialize(): No Server Environment.");
                authCallback.onError(ResultCode.NO_SERVER_ENVIRONMENT);
                appState.sanitizeData();
                return;
            }
            if (!checkNetwork(logger2, authCallback)) {
                return;
            }

            // A false return means the INIT error has already been reported to authCallback.
            if (!runInitRequest2(debugLogs, "ADD_USER", logger2, httpClient, appState, authCallback)) {
                return;
            }
            appState.retryCount = 0;
            // The additional-user chain sends its SRP init to recoveryAuthUrl and its completion
            // to authUrl.
            srpInitAdditionalUser2(debugLogs, sensitiveDataInLogs, token, userName, logger2, authCallback);
        } catch (Exception ex) {
            logger2.log("IBKey Core", 4, "start() failed during the method chain starting with initialize() ");
            logger2.logError("IBKey Core", "Exception: ", ex);
            authCallback.onError(ResultCode.ERROR);
            appState.sanitizeData();
        }
    }

    /**
     * First SRP round. It draws a fresh client secret, derives the public value from it, and posts
     * that value with the token. From the reply it reads the server's parameters, salt and public
     * value. If the server's hash, N, g or protocol differ from the session's current values,
     * those values are adopted and the round repeats after a one-second pause. Otherwise the user
     * name may be shortened and srpComplete2 runs on the stored values.
     */
    private void srpInit2(boolean debugLogs, boolean sensitiveDataInLogs, String token, String userName,
                          Logger2 logger2, AuthCallback callback)
            throws InterruptedException, JSONException {

        if (debugLogs) {
            logger2.log("IBKey Core", 1, "srpInit() called");
        }

        // Token and user name are written first because generateK and computeM1 in srpComplete2
        // read them back from the session.
        appState.session.setToken(token);
        appState.session.setUserName(userName);
        // Random number with as many bits as N. For a 2048-bit N it lies between 0 and 2^2048 − 1.
        // It goes into the rsaModulus slot, and srpComplete2's debug block logs it as a.
        appState.session.setRsaModulus(new BigInteger(new BigInteger(appState.session.getModulusHex(), 16).bitLength(), new SecureRandom()));
        // Derived with SrpUtils.modPowHex from that random value, the session's g text and its N
        // text. It is stored as deviceId, logged later as A, and is what the init request sends.
        appState.session.setDeviceId(SrpUtils.modPowHex(appState.session.getRsaModulus(), appState.session.getPublicExponent(), appState.session.getModulusHex()));

        String httpAuthResponse = httpClient.srpInit(debugLogs, sensitiveDataInLogs, token,
               appState.session.getDeviceId(), appState.authUrl, logger2);

        if (debugLogs) {
            logger2.log("IBKey Core", 2, "httpAuthResponse: " + httpAuthResponse);
        }

        // An error field in the reply ends the login with the mapped server code, before any SRP
        // value is read.
        if (appState.hasErrorInResponse(httpAuthResponse)) {
            ResultCode error = ApiSession.mapServerError(appState.getErrorFromResponse(httpAuthResponse));
            logger2.log("IBKey Core", 4, "httpAuthResponse: " + httpAuthResponse);
            callback.onError(error);
            appState.sanitizeData();
            return;
        }

        // Each value is compared as text, so a differently written hex form of the same number
        // still counts as a mismatch.
        if (!appState.session.getHashAlgorithm().equals(HttpClient.extractValue(httpAuthResponse, "hash", logger2))
                || !appState.session.getModulusHex().equals(HttpClient.extractValue(httpAuthResponse, "N", logger2))
                || !appState.session.getPublicExponent().equals(HttpClient.extractValue(httpAuthResponse, "g", logger2))
                || !appState.session.getProtocolVersion().equals(HttpClient.extractValue(httpAuthResponse, "proto", logger2))) {

            logger2.log("IBKey Core", 2, "server values did not match with defaults, calling srpInit() again for try: " + appState.retryCount);
            // The server's values replace the session's values before the retry, so the next
            // round's secret and public value are computed with the server's N and g.
            appState.session.setHashAlgorithm(HttpClient.extractValue(httpAuthResponse, "hash", logger2));
            appState.session.setModulusHex(HttpClient.extractValue(httpAuthResponse, "N", logger2));
            appState.session.setPublicExponent(HttpClient.extractValue(httpAuthResponse, "g", logger2));
            appState.session.setProtocolVersion(HttpClient.extractValue(httpAuthResponse, "proto", logger2));

            // Trace with retryCount starting at 0: each mismatching round adds one. The fifth
            // consecutive mismatch reaches 5 and reports SRPINIT_LOOP_SAFEGUARD, so at most five
            // init requests are sent in a row.
            appState.retryCount++;
            // An interruption during this pause propagates as InterruptedException to the entry
            // point's catch.
            TimeUnit.SECONDS.sleep(1);

            if (appState.retryCount >= 5) {
                logger2.log("IBKey Core", 4, "srpInit() was called too many times. Executing callback.fail()");
                callback.onError(ResultCode.SRPINIT_LOOP_SAFEGUARD);
                appState.sanitizeData();
                return;
            }

            // The recursive call reruns the whole round, including a new random secret. Returning
            // afterwards keeps this frame from continuing with the stale reply.
            srpInit2(debugLogs, sensitiveDataInLogs, token, userName, logger2, callback);
            return;
        }

        logger2.log("IBKey Core", 2, "long passwords enabled: " + Boolean.parseBoolean(HttpClient.extractValue(httpAuthResponse, "lp", logger2)));

        // When the server's lp value is not "true" (in any case), a name longer than eight
        // characters is cut to its first eight, so "abcdefghij" becomes "abcdefgh". This must
        // happen before srpComplete2 hashes the user name.
        if (!(Boolean.parseBoolean(HttpClient.extractValue(httpAuthResponse, "lp", logger2))) && appState.session.getUserName().length() > 8) {
            appState.session.setUserName(appState.session.getUserName().substring(0, 8));
        }

        // The server's hex public value is kept as a BigInteger in the privateExponent slot and
        // logged as B. The s value is kept as sessionId and logged as the salt.
        appState.session.setPrivateExponent(new BigInteger(HttpClient.extractValue(httpAuthResponse, "B", logger2), 16));
        appState.session.setSessionId(HttpClient.extractValue(httpAuthResponse, "s", logger2));
        srpComplete2(debugLogs, sensitiveDataInLogs, token, logger2, callback);
    }

    /**
     * Additional-user counterpart of srpInit2. It generates the secret the same way and applies
     * the same user-name rule. The init goes to recoveryAuthUrl, and a matching reply continues
     * with srpCompleteAdditionalUser2. A mismatching reply adopts the server's values and
     * continues through srpInit2.
     */
    private void srpInitAdditionalUser2(boolean debugLogs, boolean sensitiveDataInLogs, String token, String userName,
                                       Logger2 logger2, AuthCallback callback)
            throws InterruptedException, JSONException {

        if (debugLogs) logger2.log("IBKey Core", 1, "srpInitAdditionalUser() called");

        appState.session.setToken(token);
        appState.session.setUserName(userName);
        appState.session.setRsaModulus(new BigInteger(new BigInteger(appState.session.getModulusHex(), 16).bitLength(), new SecureRandom()));
        appState.session.setDeviceId(SrpUtils.modPowHex(appState.session.getRsaModulus(), appState.session.getPublicExponent(), appState.session.getModulusHex()));

        // Only this request uses recoveryAuthUrl. The matching completion step posts to authUrl.
        String response = httpClient.srpInit(debugLogs, sensitiveDataInLogs, token, appState.session.getDeviceId(), appState.recoveryAuthUrl, logger2);

        if (debugLogs) logger2.log("IBKey Core", 2, "httpAuthResponse: " + response);

        if (appState.hasErrorInResponse(response)) {
            ResultCode errorCode = ApiSession.mapServerError(appState.getErrorFromResponse(response));
            logger2.log("IBKey Core", 4, "(additional) httpAuthResponse: " + response);
            callback.onError(errorCode);
            appState.sanitizeData();
            return;
        }

        if (!appState.session.getHashAlgorithm().equals(HttpClient.extractValue(response, "hash", logger2))
                || !appState.session.getModulusHex().equals(HttpClient.extractValue(response, "N", logger2))
                || !appState.session.getPublicExponent().equals(HttpClient.extractValue(response, "g", logger2))
                || !appState.session.getProtocolVersion().equals(HttpClient.extractValue(response, "proto", logger2))) {

            logger2.log("IBKey Core", 2, "server values did not match with defaults, calling srpInit() again for try: " + appState.retryCount);
            appState.session.setHashAlgorithm(HttpClient.extractValue(response, "hash", logger2));
            appState.session.setModulusHex(HttpClient.extractValue(response, "N", logger2));
            appState.session.setPublicExponent(HttpClient.extractValue(response, "g", logger2));
            appState.session.setProtocolVersion(HttpClient.extractValue(response, "proto", logger2));

            TimeUnit.SECONDS.sleep(1);

            if (appState.retryCount >= 5) {
                logger2.log("IBKey Core", 4, "srpInit() was called too many times. Executing callback.fail()");
                callback.onError(ResultCode.SRPINIT_LOOP_SAFEGUARD);
                appState.sanitizeData();
                return;
            }

            srpInit2(debugLogs, sensitiveDataInLogs, token, userName, logger2, callback);
            return;
        }

        logger2.log("IBKey Core", 2, "long passwords enabled: " + Boolean.parseBoolean(HttpClient.extractValue(response, "lp", logger2)));

        // Same eight-character limit as in srpInit2, applied before the additional-user completion
        // hashes the name.
        if (!(Boolean.parseBoolean(HttpClient.extractValue(response, "lp", logger2))) && appState.session.getUserName().length() > 8) {
            appState.session.setUserName(appState.session.getUserName().substring(0, 8));
        }

        // Stored in the same session slots as in srpInit2, because the completion steps share the
        // derivation code.
        appState.session.setPrivateExponent(new BigInteger(HttpClient.extractValue(response, "B", logger2), 16));
        appState.session.setSessionId(HttpClient.extractValue(response, "s", logger2));
        srpCompleteAdditionalUser2(debugLogs, sensitiveDataInLogs, token, logger2, callback);
    }

    /**
     * Second SRP round. It derives three values from the stored session numbers, sends the one
     * logged as M1, and checks the reply for a login limit, an explicit rejection and a matching
     * M2. The sftypes value then decides what happens next. No types, or no sftypes key, leads to
     * the user-enabled check. One type requests its challenge immediately. Several types are
     * handed to the caller, who picks one through secondFactorChosen3.
     */
    private void srpComplete2(boolean debugLogs, boolean sensitiveDataInLogs, String token,
                                  Logger2 logger2, AuthCallback callback)
            throws JSONException {

        if (debugLogs) logger2.log("IBKey Core", 1, "srpComplete() called");

        // Every argument is the text or hex form recorded by srpInit2. The result is stored in
        // primeP and logged as K, and constructChallengeResponse2 later hashes it into the
        // activation key.
        appState.session.setPrimeP(ProtocolUtil.generateK(appState.session.getToken(), appState.session.getUserName(),
                appState.session.getRsaModulus().toString(16), appState.session.getDeviceId(), appState.session.getSessionId(), appState.session.getModulusHex(),
                appState.session.getPublicExponent(), appState.session.getPrivateExponent().toString(16), appState.session.getHashAlgorithm()));

        // Stored in primeQ. It is the only proof sent to the server, as hex.
        appState.session.setPrimeQ(SrpUtils.computeM1(appState.session.getToken(), appState.session.getUserName(),
                appState.session.getRsaModulus().toString(16), appState.session.getDeviceId(), appState.session.getSessionId(), appState.session.getModulusHex(),
                appState.session.getPublicExponent(), appState.session.getPrivateExponent().toString(16), appState.session.getHashAlgorithm(), logger2));

        // Client-side M2, kept in crtCoefficient and used here only in the mismatch log. verifyM2
        // below receives the whole reply together with the stored A, K and M1 values.
        appState.session.setCrtCoefficient(SrpUtils.computeM2(appState.session.getDeviceId(), appState.session.getPrimeP(), appState.session.getPrimeQ(),
                appState.session.getHashAlgorithm(), logger2));

        // Secret values are written only when both flags are on, and the token and K pass through
        // logger2.encode first.
        if (debugLogs && sensitiveDataInLogs) {
            logger2.log("IBKey Core", 2, "SRP username " + logger2.encode(appState.session.getToken()));
            logger2.log("IBKey Core", 2, "SRP salt " + appState.session.getSessionId());
            logger2.log("IBKey Core", 2, "SRP a " + appState.session.getRsaModulus().toString(16));
            logger2.log("IBKey Core", 2, "SRP A " + appState.session.getDeviceId());
            logger2.log("IBKey Core", 2, "SRP B " + appState.session.getPrivateExponent().toString(16));
            logger2.log("IBKey Core", 2, "SRP K " + logger2.encode(appState.session.getPrimeP().toString()));
            logger2.log("IBKey Core", 2, "SRP M1 " + appState.session.getPrimeQ().toString(16));
            logger2.log("IBKey Core", 2, "SRP M2 Client " + appState.session.getCrtCoefficient().toString(16));
        }

        // The M1 proof goes to authUrl as hex. The reply is logged only after the error check.
        String httpCompleteAuthResponse = httpClient.srpComplete(debugLogs, sensitiveDataInLogs, appState.session.getPrimeQ().toString(16), appState.authUrl, logger2);

        if (appState.hasErrorInResponse(httpCompleteAuthResponse)) {
            ResultCode errorCode = ApiSession.mapServerError(appState.getErrorFromResponse(httpCompleteAuthResponse));
            logger2.log("IBKey Core", 4, "httpCompleteAuthResponse: " + httpCompleteAuthResponse);
            callback.onError(errorCode);
            appState.sanitizeData();
            return;
        }

        if (debugLogs) {
            logger2.log("IBKey Core", 2, "httpCompleteAuthResponse: " + httpCompleteAuthResponse);
        }

        // A true reached_max_login flag ends the flow before the proof is checked. An absent flag,
        // or any value other than "true", lets the flow continue.
        if (HttpClient.hasKey(httpCompleteAuthResponse, "reached_max_login", logger2) &&
                Boolean.parseBoolean(HttpClient.extractValue(httpCompleteAuthResponse, "reached_max_login", logger2))) {
            logger2.log("IBKey Core", 4, "Reached max login for " + logger2.encode(appState.session.getToken())
                    + "when attempting to COMPLETEAUTH");
            callback.onError(ResultCode.MAX_LOGINS_REACHED);
            appState.sanitizeData();
            return;
        }

        // The server signals a rejected proof by sending the text "null" (in any case) as M2. This
        // is checked before verification so that this case gets its own code, M1_REJECTED.
        if (HttpClient.hasKey(httpCompleteAuthResponse, "M2", logger2) &&
                HttpClient.extractValue(httpCompleteAuthResponse, "M2", logger2).equalsIgnoreCase("null")) {
            logger2.log("IBKey Core", 4, "Server rejected our M1");
            callback.onError(ResultCode.M1_REJECTED);
            appState.sanitizeData();
            return;
        }

        // Read only so the mismatch log below can show it.
        String serverM2 = HttpClient.extractValue(httpCompleteAuthResponse, "M2", logger2);

        if (!SrpUtils.verifyM2(httpCompleteAuthResponse, appState.session.getDeviceId(), appState.session.getPrimeP(),
                appState.session.getPrimeQ(), appState.session.getHashAlgorithm(), logger2)) {
            logger2.log("IBKey Core", 4, "verifyM2 failed, server and client M2 do not match.");
            logger2.log("IBKey Core", 4, "Server M2: " + serverM2);
            logger2.log("IBKey Core", 4, "Client M2: " + appState.session.getCrtCoefficient().toString(16));
            callback.onError(ResultCode.CLIENT_SERVER_M2_MISMATCH);
            appState.sanitizeData();
            return;
        }
        logger2.log("IBKey Core", 2, "Server M2 verified successfully.");

        // A reply without an sftypes key takes the same path as an empty list.
        if (HttpClient.hasKey(httpCompleteAuthResponse, "sftypes", logger2)) {

            JSONObject jsonResponse = new JSONObject(httpCompleteAuthResponse);
            JSONArray sfTypes;

            String truncatedSfTypes = jsonResponse.getString("sftypes");

            // The field is accepted either as an array or as a single value. Text starting with
            // '[' is read as an array, and anything else becomes a one-element array, so "5" and
            // ["5"] lead to the same path.
            if (truncatedSfTypes.charAt(0) == '[') {
                sfTypes = jsonResponse.getJSONArray("sftypes");
            } else {
                sfTypes = new JSONArray();
                sfTypes.put(jsonResponse.getString("sftypes"));
            }

            // An empty list runs the login-side user-enabled check with no second factor.
            if (sfTypes.length() == 0) {
                isUserEnabled2(debugLogs, callback, false, false, logger2);
            }
            else if (sfTypes.length() == 1) {
                String sfType;
                if (debugLogs) logger2.log("IBKey Core", 2, "sftypes[0]: " + sfTypes.getString(0));
                sfType = sfTypes.getString(0);
                // Remembered so that secondFactor3 can send the answer with this type's version.
                secondFactorType = SecondFactorType.fromVersion(sfType);

                // completeAuth2 asks authUrl for the challenge of this type, and the reply's
                // challenge field is passed on.
                String httpCompleteAuth2Response = httpClient.completeAuth2(debugLogs, sfType, appState.authUrl, logger2);

                if (debugLogs) logger2.log("IBKey Core", 2, "httpCompleteAuth2Response: " + httpCompleteAuth2Response);

                if (appState.hasErrorInResponse(httpCompleteAuth2Response)) {
                    ResultCode error = ApiSession.mapServerError(appState.getErrorFromResponse(httpCompleteAuth2Response));
                    logger2.log("IBKey Core", 4, "httpCompleteAuth2Response: " + httpCompleteAuth2Response);
                    callback.onError(error);
                    appState.sanitizeData();
                    return;
                }

                // The token is passed along because the picture-challenge URL includes it.
                secondFactorTypeReturn2(debugLogs, token, HttpClient.extractValue(httpCompleteAuth2Response, "challenge", logger2),
                         sfType, logger2, callback);
            } else {
              // With several types nothing is requested yet. The list goes to onSecondFactorTypes,
              // and the flow resumes when the caller passes its choice to secondFactorChosen3.
              logger2.log("IBKey Core", 2, "Multiple second factor devices enabled. Calling back with list of enabled devices: " + sfTypes);
              ArrayList<SecondFactorType> secondFactorTypes = new ArrayList<>();
              for (int i = 0; i < sfTypes.length(); i++)
                  secondFactorTypes.add(SecondFactorType.fromVersion(sfTypes.getString(i)));
              logger2.log("IBKey Core", 2, "Returning list of multiple second factor types.");
              callback.onSecondFactorTypes(secondFactorTypes);
            }
        }
        else {
            isUserEnabled2(debugLogs, callback, false, false, logger2);
        }
    }

    /**
     * Additional-user counterpart of srpComplete2, with the same checks and branching. Here
     * sftypes must be a JSON array, because it is read with getJSONArray.
     */
    private void srpCompleteAdditionalUser2(boolean debugLogs, boolean sensitiveDataInLogs, String token,
                                            Logger2 logger2, AuthCallback callback)
            throws JSONException {

        if (debugLogs) logger2.log("IBKey Core", 1, "srpCompleteAdditionalUser() called");

        appState.session.setPrimeP(ProtocolUtil.generateK(appState.session.getToken(), appState.session.getUserName(),
                appState.session.getRsaModulus().toString(16), appState.session.getDeviceId(), appState.session.getSessionId(), appState.session.getModulusHex(),
                appState.session.getPublicExponent(), appState.session.getPrivateExponent().toString(16), appState.session.getHashAlgorithm()));

        appState.session.setPrimeQ(SrpUtils.computeM1(appState.session.getToken(), appState.session.getUserName(),
                appState.session.getRsaModulus().toString(16), appState.session.getDeviceId(), appState.session.getSessionId(), appState.session.getModulusHex(),
                appState.session.getPublicExponent(), appState.session.getPrivateExponent().toString(16), appState.session.getHashAlgorithm(), logger2));

        appState.session.setCrtCoefficient(SrpUtils.computeM2(appState.session.getDeviceId(), appState.session.getPrimeP(), appState.session.getPrimeQ(),
                appState.session.getHashAlgorithm(), logger2));

        if (debugLogs && sensitiveDataInLogs) {
            logger2.log("IBKey Core", 2, "SRP username " + logger2.encode(appState.session.getToken()));
            logger2.log("IBKey Core", 2, "SRP salt " + appState.session.getSessionId());
            logger2.log("IBKey Core", 2, "SRP a " + appState.session.getRsaModulus().toString(16));
            logger2.log("IBKey Core", 2, "SRP A " + appState.session.getDeviceId());
            logger2.log("IBKey Core", 2, "SRP B " + appState.session.getPrivateExponent().toString(16));
            logger2.log("IBKey Core", 2, "SRP K " + logger2.encode(appState.session.getPrimeP().toString()));
            logger2.log("IBKey Core", 2, "SRP M1 " + appState.session.getPrimeQ().toString(16));
            logger2.log("IBKey Core", 2, "SRP M2 Client " + appState.session.getCrtCoefficient().toString(16));
        }

        String httpCompleteAuthResponse = httpClient.srpComplete(debugLogs, sensitiveDataInLogs, appState.session.getPrimeQ().toString(16), appState.authUrl, logger2);

        if (appState.hasErrorInResponse(httpCompleteAuthResponse)) {
            ResultCode errorCode = ApiSession.mapServerError(appState.getErrorFromResponse(httpCompleteAuthResponse));
            logger2.log("IBKey Core", 4, "(additional) httpCompleteAuthResponse: " + httpCompleteAuthResponse);
            callback.onError(errorCode);
            appState.sanitizeData();
            return;
        }

        if (debugLogs) {
            logger2.log("IBKey Core", 2, "(additionalUser) httpCompleteAuthResponse: " + httpCompleteAuthResponse);
        }

        if (HttpClient.hasKey(httpCompleteAuthResponse, "reached_max_login", logger2) &&
                Boolean.parseBoolean(HttpClient.extractValue(httpCompleteAuthResponse, "reached_max_login", logger2))) {
            logger2.log("IBKey Core", 4, "Reached max login for " + logger2.encode(appState.session.getToken())
                    + "when attempting to COMPLETEAUTH");
            callback.onError(ResultCode.MAX_LOGINS_REACHED);
            appState.sanitizeData();
            return;
        }

        if (HttpClient.hasKey(httpCompleteAuthResponse, "M2", logger2) &&
                HttpClient.extractValue(httpCompleteAuthResponse, "M2", logger2).equalsIgnoreCase("null")) {
            logger2.log("IBKey Core", 4, "Server rejected our M1");
            callback.onError(ResultCode.M1_REJECTED);
            appState.sanitizeData();
            return;
        }

        String serverM2 = HttpClient.extractValue(httpCompleteAuthResponse, "M2", logger2);

        if (!SrpUtils.verifyM2(httpCompleteAuthResponse, appState.session.getDeviceId(), appState.session.getPrimeP(),
                appState.session.getPrimeQ(), appState.session.getHashAlgorithm(), logger2)) {
            logger2.log("IBKey Core", 4, "verifyM2 failed, server and client M2 do not match.");
            logger2.log("IBKey Core", 4, "Server M2: " + serverM2);
            logger2.log("IBKey Core", 4, "Client M2: " + appState.session.getCrtCoefficient().toString(16));
            callback.onError(ResultCode.CLIENT_SERVER_M2_MISMATCH);
            appState.sanitizeData();
            return;
        }
        logger2.log("IBKey Core", 2, "Server M2 verified successfully.");

        if (HttpClient.hasKey(httpCompleteAuthResponse, "sftypes", logger2)) {

            JSONObject jsonResponse = new JSONObject(httpCompleteAuthResponse);
            // A single non-array value makes getJSONArray throw JSONException, which reaches
            // addUser's catch as ERROR.
            JSONArray sfTypes = jsonResponse.getJSONArray("sftypes");

            if (sfTypes.length() == 0) {
                isUserEnabled2(debugLogs, callback, false , false, logger2);
            }
            else if (sfTypes.length() == 1) {
                String sfType;
                if (debugLogs) logger2.log("IBKey Core", 2, "sftypes[0]: " + sfTypes.getString(0));
                sfType = sfTypes.getString(0);
                secondFactorType = SecondFactorType.fromVersion(sfType);

                String httpCompleteAuth2Response = httpClient.completeAuth2(debugLogs, sfType, appState.authUrl, logger2);

                if (debugLogs)
                    logger2.log("IBKey Core", 2, "(additionalUser) httpCompleteAuth2Response: " + httpCompleteAuth2Response);

                if (appState.hasErrorInResponse(httpCompleteAuth2Response)) {
                    ResultCode error = ApiSession.mapServerError(appState.getErrorFromResponse(httpCompleteAuth2Response));
                    logger2.log("IBKey Core", 4, "(additionalUser) httpCompleteAuth2Response: " + httpCompleteAuth2Response);
                    callback.onError(error);
                    appState.sanitizeData();
                    return;
                }

                secondFactorTypeReturn2(debugLogs, token, HttpClient.extractValue(httpCompleteAuth2Response, "challenge", logger2), sfType,
                    logger2, callback);
            } else {
              logger2.log("IBKey Core", 2, "Multiple second factor devices enabled. Calling back with list of enabled devices: " + sfTypes);
              ArrayList<SecondFactorType> secondFactorTypes = new ArrayList<SecondFactorType>();
              for (int i = 0; i < sfTypes.length(); i++)
                  secondFactorTypes.add(SecondFactorType.fromVersion(sfTypes.getString(i)));
              logger2.log("IBKey Core", 2, "Returning list of multiple second factor types.");
              callback.onSecondFactorTypes(secondFactorTypes);
            }
        }
        else {
            isUserEnabled2(debugLogs, callback, false , false, logger2);
        }
    }

    /**
     * Fetches the second-factor configuration from mgmtUrl. It records the type and its challenge
     * in pendingRequestJson for secondFactorWithType, then tells the caller how to prompt the
     * user. The type text selects the callback: "6", "3" (a picture challenge with a built image
     * URL), "4.1", the "5" family and "4.2". Any other type is reported as
     * UNKNOWN_SECOND_FACTOR_TYPE. In every known case the HAS_DYNAMIC_AUTHENTICATOR value is
     * passed on as a boolean.
     */
    private void secondFactorTypeReturn2(boolean debugLogs, String token, String challenge, String sfType, Logger2 logger2, AuthCallback authCallback)
            throws JSONException {

        if (debugLogs) logger2.log("IBKey Core", 1, "secondFactorTypeReturn() called");

        String httpSecondFactorConfigResponse = httpClient.fetchSecondFactorConfig(debugLogs, appState.mgmtUrl, logger2);
        if (debugLogs) logger2.log("IBKey Core", 2, "httpSecondFactorConfigResponse: " + httpSecondFactorConfigResponse);

        if (appState.hasErrorInResponse(httpSecondFactorConfigResponse)) {
            ResultCode error = ApiSession.mapServerError(appState.getErrorFromResponse(httpSecondFactorConfigResponse));
            logger2.log("IBKey Core", 4, "httpSecondFactorConfigResponse: " + httpSecondFactorConfigResponse);
            authCallback.onError(error);
            appState.sanitizeData();
            return;
        }

        // A missing value, or any value other than "true", becomes false when it is parsed below.
        String hasDynamicAuthenticator = HttpClient.extractValue(httpSecondFactorConfigResponse, "HAS_DYNAMIC_AUTHENTICATOR", logger2);

        // Written before any callback fires, so that secondFactorWithType, called later with the
        // user's answer, can read both values.
        appState.pendingRequestJson.put("sftype", sfType);
        appState.pendingRequestJson.put("challenge", challenge);

        // The comparisons ignore case but match the whole text, so "5.2A" selects the same branch
        // as "5.2a", while "6.0" matches nothing.
        if (sfType.equalsIgnoreCase("6")) {
            logger2.log("IBKey Core", 2, "Returning hasDynamicAuthenticator (" + hasDynamicAuthenticator + ") for IBTK/Temp");
            authCallback.onHasDynamicAuthenticator(Boolean.parseBoolean(hasDynamicAuthenticator));
        }
        else if (sfType.equalsIgnoreCase("3")) {
            String bingoImgPrefix;
            try {
                // Only the base of mgmtUrl is used as the image prefix. A malformed URL reports
                // INCOMPLETE_SERVER_RESPONSE.
                bingoImgPrefix = ApiSession.extractBaseUrl(appState.mgmtUrl);
            }
            catch (MalformedURLException ex) {
                logger2.logError("IBKey Core", "Bingo image URL parse failed.", ex);
                authCallback.onError(ResultCode.INCOMPLETE_SERVER_RESPONSE);
                return;
            }
            if (debugLogs) logger2.log("IBKey Core", 2, "bingoImgPrefix: " + bingoImgPrefix);
            if (debugLogs) logger2.log("IBKey Core", 2, "bingoImg challenge: " + challenge);

            // The challenge must contain a '?'. Without one, challengeSplit has a single element
            // and reading index 1 throws ArrayIndexOutOfBoundsException. Only the text up to the
            // next '?' is kept: "p?a=1?b" keeps "a=1" as the parameters.
            String[] challengeSplit = challenge.split("\\?");
            String bingoPath = challengeSplit[0];
            String bingoPathParams = challengeSplit[1];
            // For a challenge "img?x=1" the URL is the prefix, then "img;jsessionid=" plus the
            // client's session id, then "?x=1&USER=" plus the token, then "&rand=" plus a fresh
            // random double. The random part differs on every call.
            String bingoImg = bingoImgPrefix +
                    bingoPath +
                    ";jsessionid=" + httpClient.getJsessionId() +
                    "?" + bingoPathParams +
                    "&USER=" + token +
                    "&rand=" + String.valueOf(new SecureRandom().nextDouble());
            authCallback.onBingoChallenge(Boolean.parseBoolean(hasDynamicAuthenticator), challenge, bingoImg);
        }
        else if (sfType.equalsIgnoreCase("4.1")) {
            logger2.log("IBKey Core", 2, "Returning hasDynamicAuthenticator (" + hasDynamicAuthenticator + ") for SWTK/Alpine/Silver");
            authCallback.onAlpineHasDynamicAuthenticator(Boolean.parseBoolean(hasDynamicAuthenticator));
        }
        else if (sfType.equalsIgnoreCase("5") ||
                 sfType.equalsIgnoreCase("5.1") ||
                 sfType.equalsIgnoreCase("5.2a") ||
                 sfType.equalsIgnoreCase("5.2i")) {
            logger2.log("IBKey Core", 2, "Type " + sfType + ", returning SWCR challenge: " + challenge);
            SecondFactorType secondFactorType = SecondFactorType.fromVersion(sfType);
            authCallback.onChallenge(Boolean.parseBoolean(hasDynamicAuthenticator), challenge, secondFactorType);
        }
        else if (sfType.equalsIgnoreCase("4.2")) {
            logger2.log("IBKey Core", 2, "Returning hasDynamicAuthenticator (" + hasDynamicAuthenticator + ") for SMS validation");
            authCallback.onSmsHasDynamicAuthenticator(Boolean.parseBoolean(hasDynamicAuthenticator));
        }
        else {
            authCallback.onError(ResultCode.UNKNOWN_SECOND_FACTOR_TYPE);
            appState.sanitizeData();
        }
    }

    /**
     * Asks the server whether the user may use the app for appState.appName and, if so, moves on
     * to the phone data. callback is an Object that is cast according to isSecondFactor:
     * AuthCallback when it is false (login path) and SecondFactorCallback when it is true (after a
     * second factor). Passing the other kind ends in ClassCastException.
     */
    private void isUserEnabled2(boolean debugLogs, Object callback, boolean isSecondFactor, boolean skipCellPhone, Logger2 logger2)
            throws JSONException {

        if (debugLogs) logger2.log("IBKey Core", 1, "isUserEnabled called with isSecondFactor = " + isSecondFactor);

        String httpUserEnabledResponse = httpClient.fetchUserEnabled(debugLogs, appState.appName, appState.mgmtUrl, logger2);

        if (debugLogs) logger2.log("IBKey Core", 2, "isUserEnabled() response for platform " + appState.appName + ": " + httpUserEnabledResponse);

        // The error branch reports through whichever callback type isSecondFactor selects, then
        // calls sanitizeData.
        if (appState.hasErrorInResponse(httpUserEnabledResponse)) {
            if (!isSecondFactor) {
                AuthCallback loginCallback = (AuthCallback) callback;
                ResultCode error = ApiSession.mapServerError(appState.getErrorFromResponse(httpUserEnabledResponse));
                logger2.log("IBKey Core", 4, "httpUserEnabledResponse: " + httpUserEnabledResponse);
                loginCallback.onError(error);
                appState.sanitizeData();
            }
            else {
                SecondFactorCallback secondFactorCallback = (SecondFactorCallback) callback;
                ResultCode error = ApiSession.mapServerError(appState.getErrorFromResponse(httpUserEnabledResponse));
                logger2.log("IBKey Core", 4, "(secondFactor) httpUserEnabledResponse: " + httpUserEnabledResponse);
                secondFactorCallback.onError(error);
                appState.sanitizeData();
            }
            return;
        }

        String userAllowed = HttpClient.extractValue(httpUserEnabledResponse, "USER_ALLOWED", logger2);

        // USER_ALLOWED equal to "0" means the user is enabled. Any other value, or no value,
        // reports USER_NOT_ALLOWED.
        if (userAllowed != null && userAllowed.equals("0")) {
            if (debugLogs) logger2.log("IBKey Core", 2, "User is enabled. Calling getCellPhoneData()");
            // skipCellPhone casts to SecondFactorCallback, so it only works together with
            // isSecondFactor set to true, as secondFactorWithType uses it. The login callers pass
            // false.
            if (skipCellPhone)
                ((SecondFactorCallback) callback).onPhoneNumbers(null);
            else
                getCellPhoneData2(debugLogs, callback, isSecondFactor, logger2);
        }
        else {
            logger2.log("IBKey Core", 4, "User is not enabled. USER_ALLOWED = " + userAllowed);
            if (!isSecondFactor) {
                ((AuthCallback) callback).onError(ResultCode.USER_NOT_ALLOWED);
                appState.sanitizeData();
            }
            else {
               ((SecondFactorCallback) callback).onError(ResultCode.USER_NOT_ALLOWED);
               appState.sanitizeData();
            }
        }
    }

    /**
     * Fetches the user's registered phones and hands them, as a list of OrderType entries built
     * from PHONE_NUM, PHONE_TYPE and COUNTRY_CD, to the callback that isSecondFactor selects.
     */
    private void getCellPhoneData2(boolean debugLogs, Object callback, boolean isSecondFactor, Logger2 logger2)
            throws JSONException {

        if (debugLogs) logger2.log("IBKey Core", 1, "getCellPhoneData() called");

        String httpCellPhoneResponse = httpClient.fetchCellPhoneData(debugLogs, appState.mgmtUrl, logger2);

        if (debugLogs) logger2.log("IBKey Core", 2, "getCellPhoneData() response: " + httpCellPhoneResponse);

        // A reply that begins with '[' is taken as the phone list and skips the error check. Any
        // other reply is checked for an error field. An empty reply makes charAt throw.
        if (httpCellPhoneResponse.charAt(0) != '[' && appState.hasErrorInResponse(httpCellPhoneResponse)) {
            logger2.log("IBKey Core", 4, "getCellPhoneData() error: " + appState.getErrorFromResponse(httpCellPhoneResponse));
            if (!isSecondFactor) {
                AuthCallback loginCallback = (AuthCallback) callback;
                ResultCode error = ApiSession.mapServerError(appState.getErrorFromResponse(httpCellPhoneResponse));
                logger2.log("IBKey Core", 4, "httpCellPhoneResponse: " + httpCellPhoneResponse);
                loginCallback.onError(error);
                appState.sanitizeData();
            }
            else {
               SecondFactorCallback secondFactorCallback = (SecondFactorCallback) callback;
               ResultCode error = ApiSession.mapServerError(appState.getErrorFromResponse(httpCellPhoneResponse));
               logger2.log("IBKey Core", 4, "(secondFactor) httpCellPhoneResponse: " + httpCellPhoneResponse);
               secondFactorCallback.onError(error);
               appState.sanitizeData();
            }
            return;
        }

        if (!isSecondFactor) {
            AuthCallback loginCallback = (AuthCallback) callback;

            // A non-array reply that carried no error field fails here with JSONException.
            final JSONArray phoneArray = new JSONArray(httpCellPhoneResponse);
            ArrayList<OrderType> phones = new ArrayList<>();

            if (phoneArray.length() > 0) {
                for (int i = 0; i < phoneArray.length(); i++) {
                    // Each entry is read as text and parsed as its own JSON object. optString
                    // fills missing fields with defaults instead of failing.
                    JSONObject phoneObject = new JSONObject(phoneArray.getString(i));
                    phones.add(new OrderType(phoneObject.optString("PHONE_NUM"),
                            PhoneType.fromValue(phoneObject.optString("PHONE_TYPE")),
                            phoneObject.optString("COUNTRY_CD")));
                }
            }
            else logger2.log("IBKey Core", 2, "No phone numbers listed");

            // The list is delivered even when it is empty.
            logger2.log("IBKey Core", 2, "No existing second factors, returning phone numbers.");
            loginCallback.onPhoneNumbers(phones);
        }
        else {
            SecondFactorCallback secondFactorCallback = (SecondFactorCallback) callback;

            final JSONArray phoneArray = new JSONArray(httpCellPhoneResponse);
            ArrayList<OrderType> phones = new ArrayList<>();

            if (phoneArray.length() > 0) {
                for (int i = 0; i < phoneArray.length(); i++) {
                    JSONObject phoneObject = new JSONObject(phoneArray.getString(i));
                    phones.add(new OrderType(phoneObject.optString("PHONE_NUM"),
                            PhoneType.fromValue(phoneObject.optString("PHONE_TYPE")),
                            phoneObject.optString("COUNTRY_CD")));
                }
            }
            else logger2.log("IBKey Core", 2, "No phone numbers listed");

            secondFactorCallback.onPhoneNumbers(phones);
        }
    }

    /**
     * Activation entry point for the first user. The stored hashed UUID must still match uuid, and
     * then checkKeys2 chooses the path. Exceptions from the whole activation chain end up here as
     * ERROR followed by sanitizeData.
     */
    void activateFinish3(boolean debugLogs, String token, String uuid, String callerSmsBody, Logger2 logger2,
                                DebitCardCallback callback) {
        try {
            if (debugLogs) logger2.log("IBKey Core", 1, "checkUUID() called");

            PreferenceStore prefs = appState.preferences;
            // On a changed UUID the helper has already reset the activation data and reported
            // UUID_CHANGED.
            boolean isValidUUID = checkUuidChanged(debugLogs, uuid, logger2, appState, prefs, callback);
            if (!isValidUUID) return;

            logger2.log("IBKey Core", 2, "UUID not changed, proceeding to call checkKeys()");
            checkKeys2(debugLogs, token, uuid, callerSmsBody, logger2, prefs, callback);
        } catch (Exception e) {
            logger2.log("IBKey Core", 4, "activateFinish() hit an exception in execution");
            logger2.logError("IBKey Core", "Exception: ", e);
            callback.onError(ResultCode.ERROR);
            appState.sanitizeData();
        }
    }

    /**
     * Activation entry point for an additional user. Besides the UUID check, the app must already
     * be activated, because this path reuses the keys saved by the first user.
     */
    void additionalUserFinish3(boolean debugLogs, String uuid, String token, String callerSerialNo,
                                      String callerSMSBody, Logger2 logger2, ProxyHelper fileStorage, DebitCardCallback callback) {
        try {
            if (debugLogs) logger2.log("IBKey Core", 1, "checkUUIDAdditionalUser() called");

            PreferenceStore prefs = appState.preferences;

            boolean isValidUUID = checkUuidChanged(debugLogs, uuid, logger2, appState, prefs, callback);
            if (!isValidUUID) return;

            boolean isAppActivated = checkActivated(debugLogs, logger2, appState, fileStorage, callback);
            if (!isAppActivated) return;

            // Reads the stored keys before any server request is made.
            checkKeysAdditionalUser2(debugLogs, token, uuid, callerSMSBody, logger2, prefs, callback);
        }
        catch (Exception ex) {
            logger2.log("IBKey Core", 4, "additionalUserFinish() checkUUIDAdditionalUser() hit an exception in execution");
            logger2.logError("IBKey Core", "Exception: ", ex);
            callback.onError(ResultCode.ERROR);
            appState.sanitizeData();
        }
    }

    private void checkKeys2(boolean debugLogs, String token, String uuid, String callerSmsBody, Logger2 logger2,
                                 PreferenceStore prefs, DebitCardCallback callback)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {

        if (debugLogs) logger2.log("IBKey Core", 1, "checkKeys() called for first user");

        // With no SMS body, the activation-code check is skipped and OCRA initialization starts
        // directly. With one, the code is validated first.
        if (callerSmsBody == null) startOcraInitialization2(debugLogs, token, uuid, logger2, prefs, callback);
        else validateActivationCode(debugLogs, token, uuid, callerSmsBody, logger2, prefs, callback);
    }

    /**
     * Loads the keys stored for this token and UUID and copies ocraKey, serialNo and counter into
     * pendingResultJson. The later steps compute the OCRA answer from that key and counter and
     * send that serial number.
     */
    private void checkKeysAdditionalUser2(boolean debugLogs, String token, String uuid, String callerSmsBody,
                                            Logger2 logger2, PreferenceStore prefs, DebitCardCallback callback)
            throws NoSuchAlgorithmException, JSONException {

        if (debugLogs) logger2.log("IBKey Core", 1, "checkKeysAdditionalUser() called");

        ProxyHelper fileStorage = appState.fileStorage;

        final JSONObject oldKeys = PhoneAuthUtils.readKeys(debugLogs, token, uuid, fileStorage, prefs, logger2);
        if (oldKeys != null) {
            appState.pendingResultJson.put("ocraKey", oldKeys.get("ocraKey"));
            appState.pendingResultJson.put("serialNo", oldKeys.get("serialNo"));
            appState.pendingResultJson.put("counter", oldKeys.get("counter"));
            if (callerSmsBody == null)
                startOcraInitializationAdditionalUser2(debugLogs, token, uuid, logger2, prefs, fileStorage, callback);
            else
                validateAdditionalUser2(debugLogs, token, uuid, callerSmsBody, logger2, prefs, fileStorage, callback);
        } else {
            // Missing or unreadable keys end the flow with FAILED_TO_READ_DATA before any request.
            callback.onError(ResultCode.FAILED_TO_READ_DATA);
            appState.sanitizeData();
        }
    }

    /**
     * Sends the SMS body to mgmtUrl for checking. Only a RESULT that is exactly "true" lets OCRA
     * initialization begin. Both failure returns skip sanitizeData, so the session values from the
     * login stay in place.
     */
    private void validateActivationCode(boolean debugLogs, String token, String uuid, String smsBody, Logger2 logger2, PreferenceStore prefs,
                             DebitCardCallback callback)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {

         if (debugLogs) logger2.log("IBKey Core", 1, "validate() called");

         String acValidationResponse = httpClient.validateActivationCode(debugLogs, smsBody, appState.mgmtUrl, logger2);

         if (debugLogs) logger2.log("IBKey Core", 2, "activation code validation response: " + acValidationResponse);

         if (appState.hasErrorInResponse(acValidationResponse)) {
             ResultCode error = ApiSession.mapServerError(appState.getErrorFromResponse(acValidationResponse));
             logger2.log("IBKey Core", 4, "acValidationResponse: " + acValidationResponse);
             callback.onError(error);
             return;
         }

         String result = HttpClient.extractValue(acValidationResponse, "RESULT", logger2);
         if (!"true".equals(result)) {
             logger2.log("IBKey Core", 3, "Activation Code is invalid");
             callback.onError(ResultCode.SE_SMS_NOT_VALIDATED);
             return;
         }
         logger2.log("IBKey Core", 2, "Activation Code is valid");
         startOcraInitialization2(debugLogs, token, uuid, logger2, prefs, callback);
    }

    /**
     * Additional-user counterpart of validateActivationCode. On success it continues to the
     * additional-user OCRA initialization with the storage helper.
     */
    private void validateAdditionalUser2(boolean debugLogs, String token, String uuid, String smsBody, Logger2 logger2,
                                        PreferenceStore prefs, ProxyHelper fileStorage, DebitCardCallback callback)
            throws NoSuchAlgorithmException, JSONException {

        if (debugLogs) logger2.log("IBKey Core", 1, "validateAdditionalUser() called");

        String acValidationResponse = httpClient.validateActivationCode(debugLogs, smsBody, appState.mgmtUrl, logger2);

        if (debugLogs) logger2.log("IBKey Core", 2, "(additional user) activation code validation response: " + acValidationResponse);

        if (appState.hasErrorInResponse(acValidationResponse)) {
            ResultCode error = ApiSession.mapServerError(appState.getErrorFromResponse(acValidationResponse));
            logger2.log("IBKey Core", 4, "(additional) acValidationResponse: " + acValidationResponse);
            callback.onError(error);
            return;
        }

        String result = HttpClient.extractValue(acValidationResponse, "RESULT", logger2);

        if (!"true".equals(result)) {
            logger2.log("IBKey Core", 3, "Activation Code is invalid");
            callback.onError(ResultCode.SE_SMS_NOT_VALIDATED);
            return;
        }
        logger2.log("IBKey Core", 2, "Activation Code is valid");
        startOcraInitializationAdditionalUser2(debugLogs, token, uuid, logger2, prefs, fileStorage, callback);
    }

    /**
     * Fetches the OCRA parameters into pendingResultJson: the algorithm, RSA exponent and modulus,
     * hash algorithm and challenge. It stops when the modulus or exponent is empty.
     */
    private void startOcraInitialization2(boolean debugLogs, String token, String uuid, Logger2 logger2, PreferenceStore prefs,
                                        DebitCardCallback callback)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {

        if (debugLogs) logger2.log("IBKey Core", 1, "startOcraInitialization() called");

        // The reply's fields are read by name, so a reply without an error field but missing other
        // fields stores whatever extractValue returns.
        String ocraInitializationResponse = httpClient.fetchOcraInitialization(debugLogs, appState.mgmtUrl, logger2);

        if (debugLogs) logger2.log("IBKey Core", 2, "ocraInitializationResponse: " + ocraInitializationResponse);

        if (appState.hasErrorInResponse(ocraInitializationResponse)) {
             ResultCode error = ApiSession.mapServerError(appState.getErrorFromResponse(ocraInitializationResponse));
             logger2.log("IBKey Core", 4, "ocraInitializationResponse: " + ocraInitializationResponse);
             callback.onError(error);
             appState.sanitizeData();
             return;
        }

        final JSONObject pendingResult = appState.pendingResultJson;
        pendingResult.put("algo", HttpClient.extractValue(ocraInitializationResponse, "ALGO", logger2));
        pendingResult.put("exponent", HttpClient.extractValue(ocraInitializationResponse, "EXPONENT", logger2));
        pendingResult.put("modulus", HttpClient.extractValue(ocraInitializationResponse, "MODULUS", logger2));
        pendingResult.put("hashAlgo", HttpClient.extractValue(ocraInitializationResponse, "HASH_ALGO", logger2));
        // Spaces are removed from the challenge, so "123 456" becomes "123456", before it is later
        // converted from decimal to hex.
        pendingResult.put("challenge",
                         (HttpClient.extractValue(ocraInitializationResponse, "CHALLENGE", logger2))
                          .replace(" ", ""));

        if (debugLogs) {
            logger2.log("IBKey Core", 2, "ocra.exponent: " + pendingResult.getString("exponent"));
            logger2.log("IBKey Core", 2, "ocra.modulus: " + pendingResult.getString("modulus"));
        }

        // Modulus and exponent are parsed as hex for the RSA step that comes after the OCRA
        // answer, so an empty value stops the flow here with MISSING_MODULUS_OR_EXPONENT.
        if (pendingResult.getString("modulus") == null ||
            pendingResult.getString("modulus").isEmpty() ||
            pendingResult.getString("exponent") == null ||
            pendingResult.getString("exponent").isEmpty()) {
             logger2.log("IBKey Core", 4, "Error: modulus or exponent from GET_PARAMS is empty. Returning.");
             callback.onError(ResultCode.MISSING_MODULUS_OR_EXPONENT);
             appState.sanitizeData();
             return;
        }
        constructChallengeResponse2(debugLogs, token, uuid, logger2, prefs, callback);
    }

    /**
     * Additional-user counterpart of startOcraInitialization2. The new parameters overwrite algo,
     * hashAlgo, modulus, exponent and challenge. The ocraKey, serialNo and counter copied from the
     * stored keys stay as they were.
     */
    private void startOcraInitializationAdditionalUser2(boolean debugLogs, String token, String uuid, Logger2 logger2,
                                                  PreferenceStore prefs, ProxyHelper fileStorage,
                                                  DebitCardCallback callback)
        throws NoSuchAlgorithmException, JSONException {

        if (debugLogs) logger2.log("IBKey Core", 1, "startOcraInitializationAdditionalUser() called");

        String ocraInitializationResponse = httpClient.fetchOcraInitialization(debugLogs, appState.mgmtUrl, logger2);

        if (debugLogs) logger2.log("IBKey Core", 2, "(addiitonal user) ocraInitializationResponse: " + ocraInitializationResponse);

        if (appState.hasErrorInResponse(ocraInitializationResponse)) {
             ResultCode error = ApiSession.mapServerError(appState.getErrorFromResponse(ocraInitializationResponse));
             logger2.log("IBKey Core", 4, "(additional) ocraInitializationResponse: " + ocraInitializationResponse);
             callback.onError(error);
             appState.sanitizeData();
             return;
        }

        final JSONObject pendingResult = appState.pendingResultJson;
        pendingResult.put("algo", HttpClient.extractValue(ocraInitializationResponse, "ALGO", logger2));
        pendingResult.put("exponent", HttpClient.extractValue(ocraInitializationResponse, "EXPONENT", logger2));
        pendingResult.put("modulus", HttpClient.extractValue(ocraInitializationResponse, "MODULUS", logger2));
        pendingResult.put("hashAlgo", HttpClient.extractValue(ocraInitializationResponse, "HASH_ALGO", logger2));
        pendingResult.put("challenge",
                      (HttpClient.extractValue(ocraInitializationResponse, "CHALLENGE", logger2))
                       .replace(" ", ""));

        if (debugLogs) {
           logger2.log("IBKey Core", 2, "ocra.exponent: " + pendingResult.getString("exponent"));
           logger2.log("IBKey Core", 2, "ocra.modulus: " + pendingResult.getString("modulus"));
        }

        // A failure here falls through to the end of the method instead of returning. Only the
        // else branch continues the chain.
        if (pendingResult.getString("modulus") == null ||
               pendingResult.getString("modulus").isEmpty() ||
               pendingResult.getString("exponent") == null ||
               pendingResult.getString("exponent").isEmpty()) {
               logger2.log("IBKey Core", 4, "Error: modulus or exponent from GET_PARAMS is empty. Returning.");
               callback.onError(ResultCode.MISSING_MODULUS_OR_EXPONENT);
               appState.sanitizeData();
         }
        else {
            constructChallengeResponseAdditionalUser2(debugLogs, token, uuid, logger2, prefs, fileStorage, callback);
        }
    }

    /**
     * Derives the first user's OCRA key and answers the server's challenge with it. The key is two
     * hashes deep, both using the server's hash algorithm. hashedSecret hashes the bytes of the
     * SRP value in primeP, and ocraKey hashes hashedSecret's text bytes together with the UUID's
     * bytes. The counter starts at 1.
     */
    private void constructChallengeResponse2(boolean debugLogs, String token, String uuid, Logger2 logger2,
                                                PreferenceStore prefs, DebitCardCallback callback)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {

        if (debugLogs) logger2.log("IBKey Core", 1, "constructChallengeResponse() called");

        String ocraResponse;

        final JSONObject pendingResult = appState.pendingResultJson;

        // The decimal challenge is converted by decimalToHex and upper-cased before it goes into
        // the OCRA input.
        String hexChallenge = ProtocolUtil.decimalToHex(pendingResult.getString("challenge")).toUpperCase();
        // The token is hashed with the server's algorithm and upper-cased, then passed to
        // computeOcra alongside the challenge.
        String hexToken = ProtocolUtil.hashStrings(pendingResult.getString("hashAlgo"), new String[]{token}).toUpperCase();
        String password2 = new String(appState.session.getPrimeP().toByteArray());
        // primeP is set only by the SRP completion steps, so a completed login must come before
        // activation in the same ApiSession.
        String hashedSecret = ProtocolUtil.hashBytes(pendingResult.getString("hashAlgo"), new byte[][] {appState.session.getPrimeP().toByteArray()});
        // The UUID is part of the key, so keys derived here only match while the device keeps the
        // same UUID.
        String ocraKey = ProtocolUtil.hashBytes(pendingResult.getString("hashAlgo"), new byte[][] {hashedSecret.getBytes(), uuid.getBytes()});

        pendingResult.put("ocraKey", ocraKey);
        // Stored as the integer 1 and passed to computeOcra through Integer.toHexString, which
        // gives "1". A stored 26 would become "1a".
        pendingResult.put("counter", 1);

        if (debugLogs && ApiSession.logSensitiveData) {
            logger2.log("IBKey Core", 2, "hashedSK: " + hashedSecret);
            logger2.log("IBKey Core", 2, "ocraKey: " + pendingResult.getString("ocraKey"));
        }

        // The suite comes from the server's ALGO value here, whereas generate2 uses a fixed suite.
        // The last two arguments are null.
        ocraResponse = OcraCalculator.computeOcra(pendingResult.getString("algo"), pendingResult.getString("ocraKey"),
                                                  Integer.toHexString(pendingResult.getInt("counter")), hexChallenge,
                                                  hexToken, null, null);

        if (debugLogs) logger2.log("IBKey Core", 2, "Generated OCRA response: " + ocraResponse);

        sendChallengeResponseAsFirstUser2(debugLogs, token, uuid, ocraResponse, logger2, prefs, callback);
    }

    /**
     * Answers the server's challenge for an additional user using the ocraKey and counter copied
     * from the stored keys. No new key is derived, and nothing here depends on primeP.
     */
    private void constructChallengeResponseAdditionalUser2(boolean debugLogs, String token, String uuid,
                                                     Logger2 logger2, PreferenceStore prefs, ProxyHelper fileStorage,
                                                     DebitCardCallback callback)
            throws NoSuchAlgorithmException, JSONException {

         if (debugLogs) logger2.log("IBKey Core", 1, "constructChallengeResponseAdditionalUser() called");

         final JSONObject pendingResult = appState.pendingResultJson;

         String hexChallenge = ProtocolUtil.decimalToHex(pendingResult.getString("challenge")).toUpperCase();
         String hexToken = ProtocolUtil.hashStrings(pendingResult.getString("hashAlgo"), new String[]{token}).toUpperCase();

         // The counter is read with getInt, so the stored value must be an integer or numeric
         // text.
         String ocraResponse = OcraCalculator.computeOcra(pendingResult.getString("algo"), pendingResult.getString("ocraKey"),
         Integer.toHexString(pendingResult.getInt("counter")), hexChallenge, hexToken, null, null);

         if (debugLogs) logger2.log("IBKey Core", 2, "Generated OCRA response: " + ocraResponse);

         sendChallengeResponseAsAdditionalUser2(debugLogs, token, uuid, ocraResponse, logger2, prefs, fileStorage, callback);
    }

    /**
     * Encrypts the UUID and the token with the server's RSA modulus and exponent, both parsed as
     * hex. It sends them with the OCRA answer and the app and device details, then checks RESULT
     * and ACTIVATION_RESULT. Only when both are true does it store the reply's values and the
     * serial number and move on to saving.
     */
    private void sendChallengeResponseAsFirstUser2(boolean debugLogs, String token, String uuid, String ocraResponse,
                                                  Logger2 logger2, PreferenceStore prefs, DebitCardCallback callback)
             throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
                    InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
                    NoSuchPaddingException, JSONException {

            if (debugLogs) logger2.log("IBKey Core", 1, "sendChallengeResponseAsFirstUser()");

            String httpChallengeResponseResponse, encryptedResponse, encryptedToken;
            ProxyHelper fileStorage = appState.fileStorage;
            final JSONObject pendingResult = appState.pendingResultJson;

            encryptedResponse = SrpUtils.rsaEncrypt(uuid, new BigInteger(pendingResult.getString("modulus"), 16), new BigInteger(pendingResult.getString("exponent"), 16));
            encryptedToken = SrpUtils.rsaEncrypt(token, new BigInteger(pendingResult.getString("modulus"), 16), new BigInteger(pendingResult.getString("exponent"), 16));
            httpChallengeResponseResponse = httpClient.sendChallengeResponse(debugLogs, ocraResponse, encryptedToken, encryptedResponse, appState.appName, appState.deviceId, appState.appVersion,
                                                                             appState.osName, appState.platformCode, logger2.getClientVersion(), appState.mgmtUrl, logger2);

            if (debugLogs) logger2.log("IBKey Core", 2, "sendChallengeResponseAsFirstUser() response: " + httpChallengeResponseResponse);

            if (appState.hasErrorInResponse(httpChallengeResponseResponse)) {
                 ResultCode errorCode = ApiSession.mapServerError(appState.getErrorFromResponse(httpChallengeResponseResponse));
                 logger2.log("IBKey Core", 4, "httpChallengeResponse: " + httpChallengeResponseResponse);
                 callback.onError(errorCode);
                 // In this error block, only SE_SMS_NOT_VALIDATED skips sanitizeData. Every other
                 // mapped code calls it.
                 if (errorCode != ResultCode.SE_SMS_NOT_VALIDATED) appState.sanitizeData();
                 return;
            }

            // RESULT false means the OCRA answer was not accepted (ACTIVATION_FAILED_OCRA). RESULT
            // true with ACTIVATION_RESULT false means activation itself failed
            // (ACTIVATION_FAILED).
            if (Boolean.parseBoolean(HttpClient.extractValue(httpChallengeResponseResponse, "RESULT", logger2))) {
                    if (!Boolean.parseBoolean(HttpClient.extractValue(httpChallengeResponseResponse, "ACTIVATION_RESULT", logger2))) {
                        logger2.log("IBKey Core", 3, "sendChallengeResponse() could not activate, try again later");
                        logger2.log("IBKey Core", 4, "httpChallengeResponse: " + httpChallengeResponseResponse);
                        callback.onError(ResultCode.ACTIVATION_FAILED);
                        appState.sanitizeData();
                        return;
                    }
            }
            else {
                 logger2.log("IBKey Core", 3, "sendChallengeResponse() calculation failed");
                 logger2.log("IBKey Core", 4, "httpChallengeResponse: " + httpChallengeResponseResponse);
                 callback.onError(ResultCode.ACTIVATION_FAILED_OCRA);
                 appState.sanitizeData();
                 return;
            }

            // These values are saved with the keys. SERIAL_NO becomes the serialNo that
            // additional-user setups later read back.
            pendingResult.put("activation_result", HttpClient.extractValue(httpChallengeResponseResponse, "ACTIVATION_RESULT",logger2));
            pendingResult.put("RESULT", HttpClient.extractValue(httpChallengeResponseResponse, "RESULT",logger2));
            pendingResult.put("serialNo", HttpClient.extractValue(httpChallengeResponseResponse, "SERIAL_NO", logger2));
            saveKeysAsFirstUser2(debugLogs, token, uuid, pendingResult, logger2, fileStorage, prefs, callback);
    }

    /**
     * Sends the OCRA answer with the stored serial number to add this user. It then applies the
     * same RESULT and ACTIVATION_RESULT rules as the first-user path before saving. The two flags
     * are first written into pendingResultJson and then read back from it.
     */
    private void sendChallengeResponseAsAdditionalUser2(boolean debugLogs, String token, String uuid, String ocraResponse,
                                                    Logger2 logger2, PreferenceStore prefs, ProxyHelper fileStorage,
                                                    DebitCardCallback callback)
            throws JSONException {

        if (debugLogs) logger2.log("IBKey Core", 1, "sendChallengeResponseAsAdditionalUser() called");

        final JSONObject pendingResult = appState.pendingResultJson;
        // serialNo must already be in pendingResultJson, where checkKeysAdditionalUser2 put it.
        // Otherwise getString throws JSONException.
        String httpAddResponse = httpClient.addAdditionalUser(debugLogs, ApiSession.logSensitiveData, ocraResponse, pendingResult.getString("serialNo"), appState.mgmtUrl, logger2);

        if (debugLogs) logger2.log("IBKey Core", 2, "sendChallengeResponseAsAdditionalUser() COMPLETE_SETUP_ADD response: " + httpAddResponse);

        if (appState.hasErrorInResponse(httpAddResponse)) {
             ResultCode errorCode = ApiSession.mapServerError(appState.getErrorFromResponse(httpAddResponse));
             logger2.log("IBKey Core", 4, "httpAddResponse: " + httpAddResponse);
             callback.onError(errorCode);
             appState.sanitizeData();
             return;
         }

         pendingResult.put("activation_result", HttpClient.extractValue(httpAddResponse, "ACTIVATION_RESULT", logger2));
         pendingResult.put("RESULT", HttpClient.extractValue(httpAddResponse, "RESULT", logger2));

         // A RESULT or ACTIVATION_RESULT missing from the reply makes getString throw, which ends
         // the flow through the entry point's catch.
         if (Boolean.parseBoolean(pendingResult.getString("RESULT"))) {
             if (!Boolean.parseBoolean(pendingResult.getString("activation_result"))) {
                 logger2.log("IBKey Core", 3, "sendChallengeResponse() could not activate, try again later");
                 callback.onError(ResultCode.ACTIVATION_FAILED);
                 appState.sanitizeData();
                 return;
            }
        }
        else {
             logger2.log("IBKey Core", 3, "sendChallengeResponse() calculation failed");
             callback.onError(ResultCode.ACTIVATION_FAILED_OCRA); appState.sanitizeData(); return;
        }

         saveKeysAsAdditionalUser2(debugLogs, token, uuid, pendingResult, logger2, prefs, fileStorage, callback);
    }

    /**
     * Saves pendingResultJson as this token's keys under the UUID. On success it sets
     * IBK_APP_ACTIVATED to "true", saves the hashed UUID and reports onResult(true). sanitizeData
     * runs at the end whether or not the save worked.
     */
    void saveKeysAsFirstUser2(boolean debugLogs, String token, String uuid, JSONObject pendingResult, Logger2 logger2,
                              ProxyHelper fileStorage, PreferenceStore prefs, DebitCardCallback callback) {

        if (debugLogs) logger2.log("IBKey Core", 1, "saveKeysAsFirstUser() called");

        boolean successfulSave = PhoneAuthUtils.saveKeys(debugLogs, token, uuid, pendingResult, fileStorage, prefs, logger2);

        if (successfulSave) {
             // The activation flag is written only after the keys were saved successfully.
             prefs.putString("IBK_APP_ACTIVATED", "true");
             try {
                 // A failure here is reported with onError(ERROR), and the method still goes on to
                 // call onResult(true).
                 PhoneAuthUtils.saveHashedUuid(debugLogs, uuid, prefs, logger2);
            } catch (Exception e) {
                logger2.log("IBKey Core", 4, "phoneAuthSaveHUUID() hit an exception in execution");
                logger2.logError("IBKey Core", "Exception: ", e);
                callback.onError(ResultCode.ERROR);
            }
            logger2.log("IBKey Core", 2, "Activation keys saved. Activation succesful.");
            callback.onResult(true);
        }
        else
             callback.onError(ResultCode.FAILED_TO_SAVE_DATA);

        appState.sanitizeData();
    }

    /**
     * Saves the additional user's keys the same way but leaves the activation flag and the hashed
     * UUID untouched. sanitizeData runs in both outcomes.
     */
    void saveKeysAsAdditionalUser2(boolean debugLogs, String token, String uuid, JSONObject pendingResult,
                                Logger2 logger2, PreferenceStore prefs, ProxyHelper fileStorage, DebitCardCallback callback) {

         if (debugLogs) logger2.log("IBKey Core", 1, "saveKeysAsAdditionalUser() called");

         boolean successfulSave = PhoneAuthUtils.saveKeys(debugLogs, token, uuid, pendingResult, fileStorage, prefs, logger2);

          if (successfulSave) {
               logger2.log("IBKey Core", 2, "Additional user's keys saved. Add user successful.");
               callback.onResult(true);
         }
         else callback.onError(ResultCode.FAILED_TO_SAVE_DATA);

         appState.sanitizeData();
    }

    /**
     * Resumes a login after the caller has picked one of several second-factor types. It remembers
     * the choice, requests that type's challenge with completeAuth2, and continues in
     * secondFactorTypeReturn2 just as a single-type login would.
     */
    void secondFactorChosen3(boolean debugLogs, boolean sensitiveDataInLogs, String token, SecondFactorType sfType, Logger2 logger2,
                               AuthCallback authCallback) {

        try {
            if (debugLogs) logger2.log("IBKey Core", 1, "secondFactorChosen() called");

            // Stored before the request, so a later secondFactor3 uses this type even if the
            // request below fails.
            secondFactorType = sfType;

            String httpCompleteAuth2Response = httpClient.completeAuth2(debugLogs, sfType.getVersion(), appState.authUrl, logger2);

            if (debugLogs) logger2.log("IBKey Core", 2, "httpCompleteAuth2Response: " + httpCompleteAuth2Response);

            if (appState.hasErrorInResponse(httpCompleteAuth2Response)) {
                ResultCode error = ApiSession.mapServerError(appState.getErrorFromResponse(httpCompleteAuth2Response));
                logger2.log("IBKey Core", 4, "httpCompleteAuth2Response: " + httpCompleteAuth2Response);
                authCallback.onError(error);
                appState.sanitizeData();
                return;
            }
            // The version text of the enum goes to secondFactorTypeReturn2, which compares it
            // against the type strings to pick the callback.
            secondFactorTypeReturn2(debugLogs, token, HttpClient.extractValue(httpCompleteAuth2Response, "challenge", logger2), sfType.getVersion(),
                                                logger2, authCallback);
        }
        catch (Exception ex) {
            logger2.log("IBKey Core", 4, "secondFactorChosen() hit an exception in execution");
            logger2.logError("IBKey Core", "Exception: ", ex);
            authCallback.onError(ResultCode.ERROR);
            appState.sanitizeData();
        }
    }

    /**
     * Sends the user's answer with the type remembered during login. If no type was remembered,
     * the call fails with ERROR.
     */
    void secondFactor3(boolean debugLogs, boolean sensitiveDataInLogs, String token, String challengeResponse,
                      boolean skipCellPhoneCall, Logger2 logger2, SecondFactorCallback secondFactorCallback) {

        secondFactorWithType(debugLogs, sensitiveDataInLogs, token, challengeResponse, secondFactorType, skipCellPhoneCall, logger2, secondFactorCallback);
    }

    /**
     * Submits the user's answer to the second-factor challenge and, if it is accepted, runs the
     * user-enabled check in second-factor mode. It relies on secondFactorTypeReturn2 having stored
     * sftype and challenge in pendingRequestJson. For type "6" the answer is replaced by the
     * AmountAdapter calculation on the stored challenge before it is sent.
     */
    void secondFactorWithType(boolean debugLogs, boolean sensitiveDataInLogs, String token, String challengeResponse, SecondFactorType sftype, boolean skipCellPhoneCall, Logger2 logger2, SecondFactorCallback callback) {

        if (debugLogs) logger2.log("IBKey Core", 1, "secondFactor() called");

        // A null type ends the call before pendingRequestJson is touched.
        if (sftype == null) {
            logger2.log("IBKey Core", 4, "secondFactor() called with sftype=null");
            callback.onError(ResultCode.ERROR);
            appState.sanitizeData();
            return;
        }

        try {
            // Stored upper-cased, so an answer typed as "ab12" is sent as "AB12".
            appState.pendingRequestJson.put("challengeResponse", challengeResponse.toUpperCase());

            // The type text stored in pendingRequestJson decides this branch, not the sftype
            // parameter. A missing sftype entry makes get throw JSONException, which ends as
            // ERROR.
            if (appState.pendingRequestJson.get("sftype").equals("6")) {
                if (debugLogs) logger2.log("IBKey Core", 2, "IBTK challenge: " + appState.pendingRequestJson.getString("challenge").replaceAll(" ", "") + ", IBTK response: " + appState.pendingRequestJson.getString("challengeResponse"));
                // The challenge has its spaces removed, and the calculated value overwrites the
                // stored answer, so the request below sends the calculated value.
                appState.pendingRequestJson.put("challengeResponse", AmountAdapter.calculateIbtkResponse(appState.pendingRequestJson.getString("challenge").replaceAll(" ", ""), appState.pendingRequestJson.getString("challengeResponse")));
                if (debugLogs) logger2.log("IBKey Core", 2, "IBTK calculated challengeResponse: " + appState.pendingRequestJson.get("challengeResponse"));
            }

            // The version of the sftype parameter is sent, while the "6" check above used the
            // stored text.
            final String httpCompleteTwoFactResponse = httpClient.completeTwoFactor(debugLogs, sensitiveDataInLogs, token, appState.pendingRequestJson.getString("challengeResponse"), sftype.getVersion(), appState.authUrl, logger2);

            if (debugLogs) logger2.log("IBKey Core", 2, "httpCompleteTwoFactResponse: " + httpCompleteTwoFactResponse);

            // A server error here, and a false auth_res below, both return without calling
            // sanitizeData.
            if (appState.hasErrorInResponse(httpCompleteTwoFactResponse)) {
                ResultCode error = ApiSession.mapServerError(appState.getErrorFromResponse(httpCompleteTwoFactResponse));
                logger2.log("IBKey Core", 4, "httpCompleteTwoFactResponse: " + httpCompleteTwoFactResponse);
                callback.onError(error);
                return;
            }

            // auth_res must be "true" (in any case) for the answer to count. The server's error
            // text is only logged.
            boolean authRes = Boolean.parseBoolean(HttpClient.extractValue(httpCompleteTwoFactResponse, "auth_res", logger2));
            if (!authRes) {

                String error = HttpClient.extractValue(httpCompleteTwoFactResponse, "error", logger2);
                logger2.log("IBKey Core", 4, "Challenge response is invalid, auth_res is false. Error: " + error);
                callback.onError(ResultCode.SECOND_FACTOR_AUTH_FAILED);
             }
            else {
               if (debugLogs) logger2.log("IBKey Core", 2, "Challenge response is valid. Calling isUserEnabled()");
               // skipCellPhoneCall decides whether the phone list is fetched or
               // onPhoneNumbers(null) is called directly.
               isUserEnabled2(debugLogs, callback, true, skipCellPhoneCall, logger2);
            }
        } catch (Exception ex) {
            logger2.log("IBKey Core", 4, "secondFactor() hit an exception in execution");
            logger2.logError("IBKey Core", "Exception: ", ex);
            callback.onError(ResultCode.ERROR);
            appState.sanitizeData();
        }
    }

    /**
     * Registers a phone number with mgmtUrl. On success it reports SET_PHONE_DATA, IS_VALID_PHONE
     * and FORMATTED_NUMBER through onStatus. A false SET_PHONE_DATA is reported as
     * PHONE_DATA_NOT_SET instead.
     */
    void sendCellPhoneData3(boolean debugLogs, String smsNumber, PhoneType smsNumberType, String smsNumberCountryCode, Logger2 logger2,
                                CellPhoneCallback cellPhoneCallback) {

        try {
             if (debugLogs) logger2.log("IBKey Core", 1, "sendCellPhoneData() called");

             // The enum constant's name is sent as the phone type. A null smsNumberType throws
             // here and ends as ERROR.
             String httpSetPhoneDataResponse = httpClient.sendCellPhoneData(debugLogs, smsNumber, smsNumberType.name(), smsNumberCountryCode, appState.mgmtUrl, logger2);

             if (debugLogs) logger2.log("IBKey Core", 2, "sendCellPhoneData() response: " + httpSetPhoneDataResponse);

             if (appState.hasErrorInResponse(httpSetPhoneDataResponse)) {
                 ResultCode error = ApiSession.mapServerError(appState.getErrorFromResponse(httpSetPhoneDataResponse));
                 logger2.log("IBKey Core", 4, "httpSetPhoneDataResponse: " + httpSetPhoneDataResponse);
                 cellPhoneCallback.onError(error);
                 appState.sanitizeData();
                 return;
            }

            if (!Boolean.parseBoolean(HttpClient.extractValue(httpSetPhoneDataResponse, "SET_PHONE_DATA", logger2))) {
                 logger2.log("IBKey Core", 4, "httpSetPhoneDataResponse is invalid. Failed to send cell phone data.");
                 cellPhoneCallback.onError(ResultCode.PHONE_DATA_NOT_SET);
                 appState.sanitizeData();
            }
            else {
                 logger2.log("IBKey Core", 2, "sendCellPhoneData() succeeded for phone number: " + smsNumber);
                 // SET_PHONE_DATA is parsed again here. On this branch it is always true, because
                 // false was handled above.
                 cellPhoneCallback.onStatus(Boolean.parseBoolean(HttpClient.extractValue(httpSetPhoneDataResponse, "SET_PHONE_DATA", logger2)),
                                                Boolean.parseBoolean(HttpClient.extractValue(httpSetPhoneDataResponse, "IS_VALID_PHONE", logger2)),
                                                HttpClient.extractValue(httpSetPhoneDataResponse, "FORMATTED_NUMBER", logger2));
             }
        }
        catch (Exception ex) {
             logger2.log("IBKey Core", 4, "sendCellPhoneData() hit an exception in execution");
             logger2.logError("IBKey Core", "Exception: ", ex);
             cellPhoneCallback.onError(ResultCode.ERROR);
             appState.sanitizeData();
        }
    }

    /**
     * Checks a base64 challenge against a base64 verifier, keyed by the SHA-1 hash of clientId.
     * Any exception is logged, sanitizeData is called and false is returned, so a caller sees an
     * error and a failed check the same way.
     */
    boolean verifyChallenge2(boolean debugLogs, String base64Challenge, String base64Verifier, String clientId, Logger2 logger2) {

        if (debugLogs) logger2.log("IBKey Core", 2, "Using verifier " + base64Verifier + " to verify challenge: " + base64Challenge);

        try {
             return PhoneAuthUtils.verifyChallenge(debugLogs, base64Challenge, Digests.hash("SHA-1", clientId), base64Verifier, logger2);
        }
        catch (Exception ex) {
             logger2.log("IBKey Core", 4, "verifyChallenge() hit an exception in execution");
             logger2.logError("IBKey Core", "Exception: ", ex);
             appState.sanitizeData();
        }
        return false;
    }

    /**
     * Produces a one-time OCRA response from stored keys for a server challenge. It removes
     * spaces, converts the challenge to hex, and checks the UUID and activation state. It
     * optionally verifies the challenge with base64Verifier, then computes the response with the
     * fixed suite from the stored ocraKey and counter. If no keys can be read, allowPseudoResponse
     * decides between a random eight-digit value and FAILED_TO_READ_DATA.
     */
    void generate2(boolean debugLogs, boolean allowPseudoResponse, String token, String ocraChallenge, String base64Verifier,
                              String uuid, Logger2 logger2, PreferenceStore prefs, ProxyHelper fileStorage, KeyGenerationCallback callback) {
        try {
            if (debugLogs) logger2.log("IBKey Core", 1,   "generate() called");
            logger2.log("IBKey Core", 2, "UUID given: " + uuid);

            // Spaces go first, because the verifier check below uses the space-free decimal text
            // and the OCRA input uses its hex form.
            ocraChallenge = ocraChallenge.replaceAll(" ", "");
            String challengeNoSpaceHex = ProtocolUtil.decimalToHex(ocraChallenge).toUpperCase();

            PreferenceStore preferences = prefs;
            // A changed UUID stops the call here, before any stored key is read.
            boolean isValidUUID = checkUuidChanged(debugLogs, uuid, logger2, appState, preferences, callback);
            if (!isValidUUID) return;

            boolean isAppActivated = checkActivated(debugLogs, logger2, appState, fileStorage, callback);
            if (!isAppActivated) return;

            // Verification is optional: a null or empty verifier skips it. In this method the
            // UUID, not a client id, is hashed with SHA-1 as the key.
            if (base64Verifier != null && !base64Verifier.isEmpty()) {
                if (debugLogs) logger2.log("IBKey Core", 2, "Using verifier to verify test OCRA");
                boolean isVerified = PhoneAuthUtils.verifyChallenge(debugLogs, ocraChallenge,
                        Digests.hash("SHA-1", uuid), base64Verifier, logger2);
                if (!isVerified) {
                    logger2.log("IBKey Core", 4,
                            "Test OCRA challenge could not be verified.");
                    callback.onError(ResultCode.COULD_NOT_VERIFY_CHALLENGE);
                    appState.sanitizeData();
                    return;
                }
                logger2.log("IBKey Core", 2, "Successfully verified server's test OCRA challenge");
            }

            final JSONObject oldKeys = PhoneAuthUtils.readKeys(debugLogs, token, uuid, fileStorage, preferences, logger2);
            if (oldKeys != null) {

                // SHA-1 is used regardless of the hash algorithm stored during activation,
                // matching the PSHA1 element of the fixed suite.
                String hexUserName = ProtocolUtil.hashStrings("SHA-1", new String[]{token}).toUpperCase();
                // The counter is passed as the hex text of the stored integer, as during
                // activation.
                String ocraResponse = OcraCalculator.computeOcra("OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1", oldKeys.getString("ocraKey"), Integer.toHexString(oldKeys.getInt("counter")),
                                                                 challengeNoSpaceHex, hexUserName, null, null);

                // oldKeys is written back through saveKeys before the response is released. If
                // that save fails, the response is dropped and FAILED_TO_SAVE_DATA is reported.
                boolean successfulSave = PhoneAuthUtils.saveKeys(debugLogs, token, uuid, oldKeys, fileStorage, preferences, logger2);

                if (successfulSave) {
                    try {
                        logger2.log("IBKey Core", 2, "Resaved keys to update counter.");
                        logger2.log("IBKey Core", 2, "Successfully generated response to challenge " + ocraChallenge);
                        // The second argument is false on this path and true for the random value
                        // below.
                        callback.onSuccess(ocraResponse, false);
                    } catch (Exception ex) {
                        logger2.log("IBKey Core", 4, "generate()'s inner function hit an exception in execution");
                        logger2.logError("IBKey Core", "Exception: ", ex);
                        callback.onError(ResultCode.FAILED_TO_SAVE_DATA);
                        appState.sanitizeData();
                    }
                }
                else {
                    logger2.log("IBKey Core", 2, "PhoneAuthUtils.phoneAuthSaveKeys failed");
                    callback.onError(ResultCode.FAILED_TO_SAVE_DATA);
                    appState.sanitizeData();
                }
            }
            else {
                // The random value comes from generateRandomId. sanitizeData runs after either
                // outcome of this branch.
                if (allowPseudoResponse)
                    callback.onSuccess(generateRandomId(), true);
                else
                    callback.onError(ResultCode.FAILED_TO_READ_DATA);

                appState.sanitizeData();
            }
        } catch (Exception ex) {
            logger2.log("IBKey Core", 4, "generate() hit an exception in execution");
            logger2.logError("IBKey Core", "Exception: ", ex);
            callback.onError(ResultCode.ERROR);
            appState.sanitizeData();
        }
    }

    /**
     * Imports key data decrypted with a PIN, checks it, saves it as this app's keys and reports
     * the migration. oldDeviceId and newDeviceId must be equal, and the stored UUID must not have
     * changed. Serial and Counter must look like decimal numbers: "12", "-3" and "4.5" pass, while
     * "null" and "1e3" fail.
     */
    @Deprecated
    void migrate2(boolean debugLogs, String authPIN, String token, String oldDeviceId, String newDeviceId, Logger2 logger2,
                    PreferenceStore prefs, ProxyHelper fileStorage, MigrationCallback callback) {
        try {
            if (debugLogs) logger2.log("IBKey Core", 1, "migrate() called");

            PreferenceStore preferences = prefs;
            boolean isValidUUID = checkUuidChanged(debugLogs, newDeviceId, logger2, appState, preferences, callback);
            if (!isValidUUID) return;

            // Compared only after the stored-UUID check, so a changed UUID is reported by that
            // check first.
            if (!(newDeviceId).equals(oldDeviceId)) {
                callback.onError(ResultCode.UUID_CHANGED); return;
            }

            // A null result means the PIN and UUID could not decrypt the data, and it is reported
            // as FAILED_TO_READ_DATA.
            final JSONObject standaloneData = PhoneAuthUtils.decryptMigration(debugLogs, authPIN, token, oldDeviceId, prefs, logger2);
            if (standaloneData != null) {

                // All three fields are checked before any of them is read, so the getString calls
                // below cannot fail on a missing key.
                if (!standaloneData.has("Serial") ||
                    !standaloneData.has("K") ||
                    !standaloneData.has("Counter")) {
                    logger2.log("IBKey Core", 4, "The decrypted migration data is missing either Serial, K, or Counter.");
                    callback.onError(ResultCode.FAILED_TO_READ_DATA);
                    appState.sanitizeData();
                    return;
                }

                String standaloneSerial = standaloneData.getString("Serial");
                String standaloneOcraKey = standaloneData.getString("K");
                String standaloneCounter = standaloneData.getString("Counter");

                if (OrderMessageParser.simulateBrokenSerial) {
                    logger2.log("IBKey Core", 4, "simulating broken SerialNumber");
                    standaloneSerial = "null";
                }

                // matches tests the whole text: an optional minus, digits, and optionally a dot
                // followed by more digits.
                if (!standaloneSerial.matches("-?\\d+(\\.\\d+)?")) {
                    logger2.log("IBKey Core", 4, "the serial number from standalone IB Key is not a number: " + standaloneSerial);
                    callback.onError(ResultCode.ERROR);
                    appState.sanitizeData();
                    return;
                }

                if (!standaloneCounter.matches("-?\\d+(\\.\\d+)?")) {
                    logger2.log("IBKey Core", 4, "the counter from standalone IB Key is not a number: " + standaloneCounter);
                    callback.onError(ResultCode.ERROR);
                    appState.sanitizeData();
                    return;
                }

                // The counter is stored as text here, while activation stores it as an integer.
                final JSONObject result = new JSONObject();
                result.put("serialNo", standaloneSerial);
                result.put("ocraKey", standaloneOcraKey);
                result.put("counter", standaloneCounter);

                boolean successfulSave = PhoneAuthUtils.saveKeys(debugLogs, token, newDeviceId, result, fileStorage, prefs, logger2);

                if (successfulSave) {
                    logger2.log("IBKey Core", 2, "Successfully saved migration data. Reporting to server now.");

                    // As in saveKeysAsFirstUser2, the app is marked activated and the hashed UUID
                    // is saved. A failure saving the hash reports ERROR, but the report to the
                    // server still runs.
                    prefs.putString("IBK_APP_ACTIVATED", "true");
                    try {
                        PhoneAuthUtils.saveHashedUuid(debugLogs, newDeviceId, prefs, logger2);
                    } catch (Exception e) {
                        logger2.log("IBKey Core", 4, "phoneAuthSaveHUUID() hit an exception in execution");
                        logger2.logError("IBKey Core", "Exception: ", e);
                        callback.onError(ResultCode.ERROR);
                    }

                    // MigrationReporter receives the same ApiSession and carries on with this
                    // callback.
                    new MigrationReporter(this.appState).reportToServer2(debugLogs, token, newDeviceId, callback);
                }
                else {
                    logger2.log("IBKey Core", 4, "Failed to save migration data as our own.");
                    callback.onError(ResultCode.FAILED_TO_SAVE_DATA);
                    appState.sanitizeData();
                }
            }
            else {
                logger2.log("IBKey Core", 4, "Could not decrypt migration data with input PIN and UUID.");
                callback.onError(ResultCode.FAILED_TO_READ_DATA);
                appState.sanitizeData();
             }
        } catch (Exception ex) {
            logger2.log("IBKey Core", 4, "migrate() hit an exception in execution");
            logger2.logError("IBKey Core", "Exception: ", ex);
            callback.onError(ResultCode.ERROR);
            appState.sanitizeData();
        }
    }

    /**
     * Fetches help contact text. It checks the environment and network and runs INIT in
     * CUSTOM_HELP mode. It then requests help with the SHA-1 hash of uuid and, when pin unlocks
     * stored keys, their serial number. The text under RESULT goes to onContactInfo, and a reply
     * without it is reported as SERVER_ERROR.
     */
    void getContactInfo2(boolean debugLogs, String pin, ServerEnvironment connection, String uuid, String key,
                        Logger2 logger2, PreferenceStore prefs, ProxyHelper fileStorage, Base64Codec contactCallback) {

        try {
             if (connection == null) {
                 logger2.log("IBKey Core", 4, "getContactInfo(): No Server Environment.");
                 contactCallback.onError(ResultCode.NO_SERVER_ENVIRONMENT); appState.sanitizeData(); return;
             }
             boolean is_online = checkNetwork(logger2, contactCallback);
             if (!is_online) return;

             // The INIT must succeed before the help request. A false return has already been
             // reported.
             if (!runInitRequest2(debugLogs, "CUSTOM_HELP", logger2, httpClient, appState, contactCallback)) return;

             String httpCustomHelpResponse;

             // pin is passed to readKeys where other methods pass the token. When pin is null, or
             // reads nothing, the request goes out without a serial number.
             if (pin != null) {
                 JSONObject preferredData = PhoneAuthUtils.readKeys(debugLogs, pin, uuid, fileStorage, prefs, logger2);
                 if (preferredData != null) {
                     String preferredSerialNo = preferredData.getString("serialNo");
                     String hashedUUID = Digests.hash("SHA-1", uuid);
                     httpCustomHelpResponse = httpClient.fetchCustomHelp(debugLogs, ApiSession.logSensitiveData, hashedUUID, preferredSerialNo, null, key, appState.mgmtUrl, logger2);
                 }
                 else {
                     logger2.log("IBKey Core", 3, "Failed to read data with PIN. Defaulting to generic help.");
                     String hashedUUID = Digests.hash("SHA-1", uuid);
                     httpCustomHelpResponse = httpClient.fetchCustomHelp(debugLogs, ApiSession.logSensitiveData, hashedUUID, null, null, key, appState.mgmtUrl, logger2);
                 }
             }
             else {
                 String hashedUUID = Digests.hash("SHA-1", uuid);
                 httpCustomHelpResponse = httpClient.fetchCustomHelp(debugLogs, ApiSession.logSensitiveData, hashedUUID, null, null, key, appState.mgmtUrl, logger2);
             }

             if (debugLogs) logger2.log("IBKey Core", 2, "httpCustomHelpResponse: " + httpCustomHelpResponse);

             if (appState.hasErrorInResponse(httpCustomHelpResponse)) {
                 ResultCode error = ApiSession.mapServerError(appState.getErrorFromResponse(httpCustomHelpResponse));
                 logger2.log("IBKey Core", 4, "httpCustomHelpResponse: " + httpCustomHelpResponse);
                 contactCallback.onError(error);
                 appState.sanitizeData();
                 return;
            }

            // The reply must be a JSON object. A parse failure ends as ERROR.
            JSONObject customHelpResponse = new JSONObject(httpCustomHelpResponse);
            if (customHelpResponse.has("RESULT")) {
                contactCallback.onContactInfo(customHelpResponse.getString("RESULT"));
            } else {
                logger2.log("IBKey Core", 4, "GET_CUSTOM_HELP missing necessary parameters: " + httpCustomHelpResponse);
                contactCallback.onError(ResultCode.SERVER_ERROR);
            }
        } catch (Exception ex) {
            logger2.log("IBKey Core", 4, "getUrl() failed");
            logger2.logError("IBKey Core", "Exception: ", ex);
            contactCallback.onError(ResultCode.ERROR);
            appState.sanitizeData();
        }
    }

    /**
     * Sends a test push to this device. It checks the UUID and activation, and reads the keys with
     * pin for the serial number. Then it runs INIT in PUSH_TEST mode and sends the serial together
     * with the SHA-1 hash of uuid. The method's own failure paths do not call sanitizeData.
     */
    void pushNotificationTest2(boolean debugLogs, String pin, String uuid, Logger2 logger2,
                              PreferenceStore prefs, ProxyHelper fileStorage, DebitCardCallback callback) {
        try {
             logger2.log("IBKey Core", 2, "pushNotificationTest start");
             logger2.log("IBKey Core", 2, "UUID given: " + uuid);

             PreferenceStore preferences = prefs;
             boolean isValidUUID = checkUuidChanged(debugLogs, uuid, logger2, appState, preferences, callback);
             if (!isValidUUID) return;

             boolean isAppActivated = checkActivated(debugLogs, logger2, appState, fileStorage, callback);
             if (!isAppActivated) return;

             // Unreadable keys are reported as FAILED_TO_READ_DATA before any request is made.
             final JSONObject preferredData = PhoneAuthUtils.readKeys(debugLogs, pin, uuid, fileStorage, prefs, logger2);
             if (preferredData != null) {

                 String preferredSerialNo = preferredData.getString("serialNo");
                 String hashedUUID = Digests.hash("SHA-1", uuid);

                 // Extra INIT request in PUSH_TEST mode before sending the test push
                 boolean success = runInitRequest2(debugLogs, "PUSH_TEST", logger2, httpClient, appState, callback);
                 if (!success) return;

                 String httpPushTestResponse = httpClient.sendTestPush(debugLogs, preferredSerialNo, hashedUUID, appState.mgmtUrl, logger2);
                 logger2.log("IBKey Core", 1, "sendTestPushResponse: " + httpPushTestResponse);
                 JSONObject pushTestResponse = new JSONObject(httpPushTestResponse);

                 // Errors are read from the parsed object with extractErrorMessage rather than
                 // with hasErrorInResponse.
                 String err = appState.extractErrorMessage(pushTestResponse);
                 if(err != null) {
                     ResultCode error = ApiSession.mapServerError(err);
                     logger2.log("IBKey Core", 4, "sendTestPushResponse: " + httpPushTestResponse);
                     callback.onError(error);
                     return;
                 }

                 // A missing RESULT counts as failure and is reported as ERROR.
                 boolean result = pushTestResponse.has("RESULT") && pushTestResponse.getBoolean("RESULT");
                 if (result) callback.onResult(true);
                 else callback.onError(ResultCode.ERROR);
             }
             else {
                 callback.onError(ResultCode.FAILED_TO_READ_DATA);
             }
        } catch (Exception ex) {
            logger2.log("IBKey Core", 4, "pushNotificationTest() hit an exception in execution");
            logger2.logError("IBKey Core", "Exception: ", ex);
            callback.onError(ResultCode.ERROR);
        }
    }

    /**
     * Pings the hosts in serverUrls one after another and returns a summary. With 7 reachable
     * hosts the result is "Passed 7/9". The call takes as long as all the pings together.
     */
    static String pingHosts(Logger2 logger2) {
        logger2.log("IBKey Core", 2, "******INITIATING HOST PINGS******");
        int successfulPings = 0;
        for (String url : serverUrls) {
            boolean success = HttpClient.pingHost(url, logger2);
            if (success) successfulPings++;
        }
        // The denominator is the array length, so adding or removing a host changes it.
        String result = "Passed " + successfulPings + "/" + serverUrls.length;
        logger2.log("IBKey Core", 2, result);
        return result;
    }

    /**
     * Null and "" both give false, while " " gives true.
     */
    static boolean isNonEmpty(String str) {
        return str != null && !str.isEmpty();
    }

    /**
     * Returns false when PhoneAuthUtils reports a changed UUID, after resetting the activation
     * data and calling sanitizeData. NoSuchAlgorithmException from that check is left to the
     * caller.
     */
    static boolean checkUuidUnchanged(boolean debugLogs, String deviceId, Logger2 logger2, ApiSession appState, PreferenceStore prefs)
            throws NoSuchAlgorithmException {

        boolean isUUIDChanged = PhoneAuthUtils.hasUuidChanged(debugLogs, deviceId, prefs, logger2);
        if (isUUIDChanged) {
            logger2.log("IBKey Core", 4, "UUID changed. Encrypted contents no longer readable.");
            appState.resetActivationData2(debugLogs);
            appState.sanitizeData();
            return false;
        }
        return true;
    }

    /**
     * Wraps checkUuidUnchanged for callers that have a callback. True means the UUID is unchanged
     * and the flow may continue. False means UUID_CHANGED or ERROR has already been reported, so
     * the caller only returns.
     */
    static boolean checkUuidChanged(boolean debug, String deviceId, Logger2 logger2, ApiSession appState, PreferenceStore prefs, Callback errorCallback) {
        try {
            boolean isUUIDUnchanged = checkUuidUnchanged(debug, deviceId, logger2, appState, prefs);
            if (!isUUIDUnchanged) {
                errorCallback.onError(ResultCode.UUID_CHANGED);
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            logger2.log("IBKey Core", 4, "NoSuchAlgorithmException exception while calling " + "PhoneAuthUtils.phoneAuthHasUUIDChanged()");
            logger2.logError("IBKey Core", "Exception: ", e);
            errorCallback.onError(ResultCode.ERROR);
            appState.sanitizeData();
            return false;
        }
    }

    /**
     * Returns true when appState reports an activated app. Otherwise it reports APP_NOT_ACTIVATED,
     * calls sanitizeData and returns false.
     */
    static boolean checkActivated(boolean debugLogs, Logger2 logger2, ApiSession appState, ProxyHelper fileStorage, Callback errorCallback) {
        boolean isAppActivated = appState.isAppActivated2(debugLogs, logger2, fileStorage);
        if (!isAppActivated) {
            logger2.log("IBKey Core", 4, "Error: an activated app is required.");
            errorCallback.onError(ResultCode.APP_NOT_ACTIVATED);
            appState.sanitizeData();
            return false;
        }
        return true;
    }

    /**
     * Reports NO_NETWORK_CONNECTIVITY when logger2 says there is no connection. Unlike the other
     * checks, it does not call sanitizeData.
     */
    static boolean checkNetwork(Logger2 logger2, Callback errorCallback) {
        boolean is_online = logger2.isNetworkConnected();
        if (!is_online) {
            logger2.log("IBKey Core", 4, "Error: no network connectivity..");
            errorCallback.onError(ResultCode.NO_NETWORK_CONNECTIVITY);
            return false;
        }
        return true;
    }

    /**
     * Math.random() * 9E07 truncated to int gives 0 to 89999999. Adding 10000000 yields an
     * eight-digit number from 10000000 to 99999999; for 0.5 the result is 55000000.
     */
    static String generateRandomId() {
        return String.valueOf((int)(Math.random() * 9E07) + 10000000);
    }

    /**
     * Runs INIT against the URL built from appState.connection. True means appState has loaded the
     * server configuration. False means the callback already received an error.
     */
    static boolean runInitRequest2(boolean debugLogs, String mode, Logger2 logger2,
                                HttpClient httpClient, ApiSession appState,
                                Callback errorCallback) throws JSONException {
         return runInitRequestWithUrl(debugLogs, mode, null, logger2, httpClient, appState, errorCallback);
    }

    /**
     * Sends INIT in the given mode and may call itself again. It retries once with a backup URL
     * when a production request fails, and again whenever the reply names a different MGMT_URL.
     * Only a reply with no error message, VALID_VERSION true and no redirect is loaded into
     * appState.
     */
    private static boolean runInitRequestWithUrl(boolean debugLogs, String mode, String customMgmtUrl, Logger2 logger2,
                                                HttpClient httpClient, ApiSession appState,
                                                Callback errorCallback) throws JSONException {

        if (debugLogs) logger2.log("IBKey Core", 1, "runInitRequest() mode: " + mode + " ; customMgmtUrl: " + customMgmtUrl);

        // A null mode is sent as an empty string, and that form is passed on to any retry.
        String modeValue = (mode == null) ? "" : mode;
        String finalMgmtUrl;

        if (customMgmtUrl == null) {
             String initialUrl = HttpClient.buildServerUrl(appState.connection);
             finalMgmtUrl = initialUrl;
        }
        else {
             finalMgmtUrl = customMgmtUrl;
        }

        // The reply is parsed before any check, so a reply that is not JSON throws JSONException
        // to the calling entry point.
        String httpInitResponse = httpClient.initRequest(debugLogs, modeValue, finalMgmtUrl, logger2);
        JSONObject initResponse = new JSONObject(httpInitResponse);
        String ipAddress = initResponse.optString("CLIENT_IP");

        // The client IP is masked in the parsed object before logging. The masked form is also
        // what loadServerConfig receives.
        if (ipAddress != null)
           initResponse.put("CLIENT_IP", maskIpAddress(ipAddress));

        logger2.log("IBKey Core", 2, "httpInitResponse: " + initResponse.toString());

        // The backup applies only to PROD and only on the first attempt, because the retry passes
        // a non-null customMgmtUrl. An error from the backup, or in any other environment, falls
        // through to the error handling below.
        if (httpInitResponse == null || httpInitResponse.isEmpty() || appState.hasErrorField(initResponse)) {
            if (appState.connection == ServerEnvironment.PROD && customMgmtUrl == null) {

                logger2.log("IBKey Core", 2, "Received an error, but attempting to use backup URL since this is production.");

                // A stored PROD_BACKUP_URL preference takes precedence over the fixed backup
                // address.
                String prodBackupUrl = logger2.getPrefString("PROD_BACKUP_URL");
                if (prodBackupUrl == null || prodBackupUrl.isEmpty()) {
                      logger2.log("IBKey Core", 2, "Reverted to hardcoded backup URL. Note: Server may still have an error.");
                      prodBackupUrl = "https://cdcdyn.vendor-one.example/sso/AuthenticatorMgr";
                }
                else logger2.log("IBKey Core", 2, "Reverted to backup URL in StoredPreferences. Note: Server may still have an error.");
                return runInitRequestWithUrl(debugLogs, modeValue, prodBackupUrl, logger2, httpClient, appState, errorCallback);
            }
        }

        // An error message in the reply ends the attempt with the mapped code, without calling
        // sanitizeData.
        String err = appState.extractErrorMessage(initResponse);
        if (err != null) {
            ResultCode error = ApiSession.mapServerError(err);
            logger2.log("IBKey Core", 4, "httpInitResponse: " + initResponse.toString());
            errorCallback.onError(error);
            return false;
        }

        // getBoolean throws JSONException when VALID_VERSION is missing, and that exception
        // propagates to the calling entry point.
        if (!initResponse.getBoolean("VALID_VERSION")) {
            logger2.log("IBKey Core", 4, "Server reported an invalid version.");
            errorCallback.onError(ResultCode.SERVER_INVALID_VERSION);
            return false;
        }

        // When the server names another management URL (compared ignoring case), INIT is repeated
        // there. Configuration is therefore loaded only from a server that names the URL it was
        // reached on.
        String possibleNewMgmtUrl = initResponse.optString("MGMT_URL");
        if (possibleNewMgmtUrl != null) {

            if (!finalMgmtUrl.equalsIgnoreCase(possibleNewMgmtUrl)) {
                 logger2.log("IBKey Core", 2, "Redirect: " + finalMgmtUrl + " to " + possibleNewMgmtUrl);
                 return runInitRequestWithUrl(debugLogs, modeValue, possibleNewMgmtUrl, logger2, httpClient, appState, errorCallback);
            }
        }

        // Receives the parsed reply, including the masked CLIENT_IP.
        appState.loadServerConfig(initResponse);
        return true;
    }

    /**
     * Any clone attempt throws, so no copy sharing this parser's HttpClient and ApiSession can be
     * made through clone.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Replaces every character before the first dot with '*' and keeps the rest, so "abc.de.f"
     * becomes "***.de.f". Null or empty input is returned unchanged. Input with no dot, or with a
     * dot in first position, gives "".
     */
    private static String maskIpAddress(String ipAddress)
    {
        if(ipAddress == null || ipAddress.isEmpty()) return ipAddress;
        int i = ipAddress.indexOf('.');
        if(i == -1 || i == 0) return "";
        // The number of stars equals the index of the first dot, which is the length of the first
        // part. Later parts stay visible.
        int length = i;
        char[] c = new char[length];
        Arrays.fill(c, '*');
        String result = new String(c);
        result = result + ipAddress.substring(i);

        return result;
    }

    /**
     * Delegates to the parser's HttpClient, which maps the environment to its URL.
     */
    String getServerUrl(ServerEnvironment connection) {
        return httpClient.serverUrlFor(connection);
    }
}
