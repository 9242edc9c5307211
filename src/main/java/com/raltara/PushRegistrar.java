package com.raltara;

import com.connection.auth2.BigIntegers;
import com.connection.util.AppLog;
import com.connection.util.BaseUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRegistrar {

    /**
     * provide specified registration host with the user info to create a push endpoint
     * @param host registration host
     * @param password value hashed into the HUUID
     * @param appName application name, "IBKR" if empty
     * @param deviceId device id
     * @return endpoint data, or an object holding the error if the operation failed
     * @throws IOException on communication failure
     */
    public static PushRegistration register(RegistrationHost host, String password, String appName, String deviceId) throws IOException {
        AppLog.logInfo("PushRegister.register:IB Push Endpoint Register Start");

        try {


            // Compute HUUID
            String uuidToHash = computeHuuid(password);

            // if no appName is provided, set appName to IBKR
            if (BaseUtils.isEmptySequence(appName)) {
                appName = "IBKR";
            }
            // =================================================================================================================================
            // init request
            JSONObject initRequestJson = new JSONObject();
            initRequestJson.put("action", "INIT_GEN");
            initRequestJson.put("huuid", uuidToHash);
            initRequestJson.put("version", "1");
            initRequestJson.put("app", appName);
            initRequestJson.put("deviceId", deviceId);

            // call init
            final RestResponse initResponse = restRequestJson(host.getValidateSendUrl(), host.getBackupUrl(), initRequestJson.toString(),null);


            // check for failed init
            String errorStr = initResponse.getError();
            if (BaseUtils.isEmptySequence(initResponse.getBody()) || BaseUtils.isNotBlank(errorStr)) {

                AppLog.logError("PushRegister.register: Endpoint Register INIT failed");
                return new PushRegistration(errorStr);
            }

            // parse the init response
            JSONObject initResponseJson = new JSONObject(initResponse.getBody());
            boolean success = initResponseJson.has("RESULT") && initResponseJson.getBoolean("RESULT");
            String error = initResponseJson.has("ERROR") ? initResponseJson.getString("ERROR") : null;

            if (error != null) {
                AppLog.logError("PushRegister.register:INIT response contains ERROR: " + initResponse);
                return new PushRegistration("response contains ERROR");
            }
            else if (success == false) {
                AppLog.logError("PushRegister.register:INIT failed: " + initResponse);
                return new PushRegistration("INIT failed");
            }

            // retrieve the key generation values from the init response
            String p = (initResponseJson.has("p") ? initResponseJson.getString("p") : null);
            String g = (initResponseJson.has("g") ? initResponseJson.getString("g") : null);
            String B = (initResponseJson.has("B") ? initResponseJson.getString("B") : null);
            String cr = (initResponseJson.has("c") ? initResponseJson.getString("c") : null);

            // verify the INIT response contains data
            if (p != null && g != null && B != null && cr != null) {
                BigInteger bigP = new BigInteger(p, 16);
                BigInteger bigG = new BigInteger(g, 16);
                BigInteger bigB = new BigInteger(B, 16);
                BigInteger bigC = new BigInteger(cr, 16);

                // this is one of the client side values
                BigInteger bigSmallA = new BigInteger(1024, new SecureRandom());
                // bigBigA is the other client side value, which will be send to the server in the next request
                BigInteger bigBigA = bigG.modPow(bigSmallA, bigP);


                // shared secret
                BigInteger v = bigB.modPow(bigSmallA, bigP);

                // the key is the hash of the shared secret
                MessageDigest mdK = MessageDigest.getInstance("SHA-256");
                mdK.update(BigIntegers.stripLeadingZeros(v.toByteArray()));
                BigInteger bigK = new BigInteger(1, mdK.digest());

                // calculate M1
                MessageDigest mdM1 = MessageDigest.getInstance("SHA-256");
                mdM1.update(BigIntegers.stripLeadingZeros(bigC.toByteArray()));
                mdM1.update(BigIntegers.stripLeadingZeros(bigK.toByteArray()));
                final BigInteger bigM1 = new BigInteger(1, mdM1.digest());


                // =================================================================================================================================
                //
                // Second request that sends 'A' and 'CR'
                //
                JSONObject completeRequestJson = new JSONObject();
                completeRequestJson.put("action", "COMPL_GEN");
                completeRequestJson.put("A", bigBigA.toString(16));
                completeRequestJson.put("CR", bigM1.toString(16));
                completeRequestJson.put("deviceId", deviceId);

                // call complete
                final RestResponse completeResponse = restRequestJson(initResponse.getUrl(), host.getBackupUrl(), completeRequestJson.toString(), initResponse.getSessionId());

                if (BaseUtils.isEmptySequence(completeResponse.getBody())) {
                    AppLog.logError("PushRegister.register:Empty COMPLETE response");
                    return new PushRegistration("Empty COMPLETE response");
                }

                // now parse the complete response
                JSONObject completeInfoJson = new JSONObject(completeResponse.getBody());
                success = completeInfoJson.has("RESULT") && completeInfoJson.getBoolean("RESULT");
                error = completeInfoJson.has("ERROR") ? completeInfoJson.getString("ERROR") : null;

                if (error != null) {
                    AppLog.logError("COMPLETE response contains ERROR: " + completeResponse);
                    return new PushRegistration("COMPLETE response contains ERROR");
                }
                else if (success == false) {
                    AppLog.logError("PushRegister.register:COMPLETE failed: " + completeResponse);
                    return new PushRegistration("COMPLETE failed");
                }

                // extract the response parts
                String timeStr = (completeInfoJson.has("t") ? completeInfoJson.getString("t") : null);
                String endpointKey = (completeInfoJson.has("ENDPOINT") ? completeInfoJson.getString("ENDPOINT") : null);
                String endpoint = (completeInfoJson.has("ENDPOINT_URL") ? completeInfoJson.getString("ENDPOINT_URL") : null);

                // validate the response
                if (timeStr != null && endpointKey != null && endpoint != null) {
                    long time;
                    try {
                        time = Long.parseLong(timeStr);  // server time
                    } catch (Exception e) {
                        AppLog.logException(e);
                        time = Long.MAX_VALUE;
                    }
                    // create the endpoint data and return it
                    PushRegistration registrationData = new PushRegistration(endpointKey, endpoint, time, bigK);
                    AppLog.logInfo("PushRegister.register completed:" + registrationData);
                    return registrationData;
                }
                else {
                    AppLog.logError(String.format("PushRegister.register:Incomplete COMPLETE response: time=\"%s\", endpoint=\"%s\", endpointURL=\"%s\"", timeStr, endpointKey, endpoint));
                    return new PushRegistration("Incomplete COMPLETE response");
                }
            }
            else {
                AppLog.logError("PushRegister.register:Incomplete INIT response");
                return new PushRegistration("Incomplete INIT response");
            }


        } catch (JSONException | NoSuchAlgorithmException | NumberFormatException je_nfe_nsae) {
            je_nfe_nsae.printStackTrace();
            AppLog.logException(je_nfe_nsae);
            return new PushRegistration("general error");
        }
    }

    /**
     * posts JSON data to the given URL and returns the server response
     * @param urlString URL to post to
     * @param intendedHost host accepted by the injected hostname verifier, if any
     * @param postData JSON data to send to server (as string representation)
     * @param sessionId step1 session id if used for step 2
     * @return the server response
     */
    private static RestResponse restRequestJson(String urlString, String intendedHost, final String postData, final String sessionId) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = null;

        DataOutputStream wr = null;
        StringBuilder response = null;
        BufferedReader rd = null;
        InputStreamReader isr = null;

        AppLog.logDebug(String.format("PushRegister.restRequestJSON->Sending 'POST' request to URL \"%s\", post data \"%s\" ", urlString, postData));

        byte[] postDataBytes = postData.getBytes(StandardCharsets.UTF_8);

        int urlLength = postDataBytes.length;

        if ((BaseUtils.isEmptySequence(sessionId) == false)) {
            StringBuilder builder = new StringBuilder(urlString);
            builder.append(";jsessionid=");
            builder.append(sessionId);

            url = new URL(builder.toString());
        }

        connection = (HttpURLConnection) url.openConnection();

        if (connection instanceof HttpsURLConnection
                && BaseUtils.isNotBlank(intendedHost)) {

            HttpsURLConnection sslConn = (HttpsURLConnection) connection;

            AppLog.logWarning(String.format("PushRegister.restRequestJSON->injected SSL HostnameVerifier to accept \"%s\"",
                    intendedHost));

            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return hostname.contains(intendedHost);
                }
            };

            sslConn.setHostnameVerifier(hostnameVerifier);
        }

        try {
            connection.setDoInput(true);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);


            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Accept-Language", "UTF-8");
            connection.setRequestProperty("Content-Length", Integer.toString(urlLength));
            connection.setUseCaches(false);

            // Send request
            wr = new DataOutputStream(connection.getOutputStream());
            wr.write(postDataBytes);
            wr.flush();

            // now process response
            int responseCode = connection.getResponseCode();
            AppLog.logDebug("PushRegister.restRequestJSON->Response Code: " + responseCode);

            // handle redirection
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                String redirectUrl = connection.getHeaderField("Location");
                AppLog.logInfo(String.format("PushRegister.restRequestJSON->Redirection to %s", redirectUrl));
                // redirect: call again with new url
                return restRequestJson(redirectUrl, intendedHost, postData, sessionId);
            }

            if (responseCode == HttpURLConnection.HTTP_OK) {
                isr = new InputStreamReader(connection.getInputStream());
                rd = new BufferedReader(isr);
            }
            else {
                String responseMessage = connection.getResponseMessage();
                AppLog.logError("PushRegister.restRequestJSON->Response Code: \"" + responseCode
                        + "\". Expected: " + HttpURLConnection.HTTP_OK + "; responseMessage: \"" + responseMessage + "\"");

                return new RestResponse(urlString, responseCode, "Response Code: " + responseCode);
            }

            String line;
            response = new StringBuilder();
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }

            AppLog.logDebug("PushRegister.restRequestJSON->response: " + response);

            // check if the first response, then query the sessionId
            String responseSessionId = sessionId;
            if (BaseUtils.isEmptySequence(sessionId)) {
                responseSessionId = extractSessionId(connection);
                AppLog.logDebug("PushRegister.restRequestJSON Get sessionId: " + responseSessionId);
            }

            return new RestResponse(urlString, responseCode, response.toString(), responseSessionId);

        } finally {
            if (wr != null) {
                try {
                    wr.close();
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }

            if (rd != null) {
                try {
                    rd.close();
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }

            if (isr != null) {
                try {
                    isr.close();
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }

            connection.disconnect();
        }
    }


    /**
     * hex string of the SHA-256 hash of the given value
     * @param s value to hash
     * @return hash as hex string, or "0" on failure
     */
    private static String computeHuuid(String s) {
        String result = null;
        try {
            MessageDigest mdHuuid = MessageDigest.getInstance("SHA-256");
            mdHuuid.update(BigIntegers.stripLeadingZeros(s.getBytes()));
            byte[] huuidBytesHash = mdHuuid.digest();
            result = (huuidBytesHash == null ? "0" : new BigInteger(1, huuidBytesHash).toString(16));
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
            result = "0";
        }
        return result;
    }


    /**
     * Extracts the JSESSIONID value from the Set-Cookie headers.
     *
     * @param connection valid connection
     *
     * @return session Id, or null if none
     */
    private static String extractSessionId(HttpURLConnection connection) {
        List<String> values = connection.getHeaderFields().get("Set-Cookie");
        String jsessionId = null;

        if (values != null) {
            for (String cookie : values) {
                if (cookie.toUpperCase().startsWith("JSESSIONID")) {
                    String value = cookie.substring(11);

                    int offset = value.indexOf(";");

                    if (offset > -1) {
                        value = value.substring(0, offset);
                    }

                    if (value.length() > 0) {
                        jsessionId = value;
                    }
                }
            }
        }
        return jsessionId;
    }


    /**
     * REST call result, including error if any
     */
    private static class RestResponse {
        private final String url;
        private final int responseCode;
        private final String body;
        private final String sessionId;
        private final String error;  // error info, or null if none

        public String getUrl() {
            return url;
        }

        public String getBody() {
            return body;
        }

        public String getSessionId() {
            return sessionId;
        }

        public String getError() {
            return error;
        }

        public RestResponse(String url, int responseCode, String body, String sessionId) {
            this(url, responseCode, body, sessionId, null);
        }

        public RestResponse(String url, int responseCode, String error) {
            this(url, responseCode, null, null, error);
        }

        private RestResponse(String url, int responseCode, String body, String sessionId, String error) {
            this.url = url;
            this.responseCode = responseCode;
            this.body = body;
            this.sessionId = sessionId;
            this.error = error;
        }

        @Override public String toString() {
            return body;
        }
    }


    /**
     * pushRegister result, including error if any
     */
    public static class PushRegistration {
        // data fields
        private final String endpoint;
        private final String endpointUrl;
        private final long timestamp;
        private final BigInteger key;
        private final String error;  // error info, or null if none

        /**
         * get the endpoint URL we use
         * @return endpoint URL we use
         */
        public String getEndpoint() {
            return endpointUrl;
        }

        /**
         * the time at server side (when endpoint was created)
         * @return server time when endpoint was created
         */
        public long getEndpointUrl() {
            return timestamp;
        }

        /** get the encryption key to use for endpoint requests
         * @return encryption key to use for endpoint requests
         */
        public BigInteger getKey() {
            return  key;
        }


        /** get  error, if any
         * @return error, if any, else null
         */
        public String getError() {
            return error;
        }


        /** create a successful Endpoint object
         * @param endpoint endpoint
         * @param endpointUrl endpoint URL
         * @param timestamp server time
         * @param key encryption key
         */
        public PushRegistration(String endpoint, String endpointUrl, long timestamp, BigInteger key) {
            this(endpoint, endpointUrl, timestamp, key, null);

        }


        /** create an error Endpoint object with the specified error description
         * @param error error description
         */
        public PushRegistration(String error) {
            this(null, null,0, null, error);
        }


        private PushRegistration(String endpoint, String endpointUrl, long timestamp, BigInteger key, String error) {
            this.endpoint = endpoint;
            this.endpointUrl = endpointUrl;
            this.timestamp = timestamp;
            this.key = key;
            this.error = error;
        }




        @Override public String toString() {
            return ""
                    + "K: "
                    + (key == null ? "--" : key.toString(16).substring(0, 3)) // print only a small part
                    + "... ; Endpoint: " + endpoint
                    + " ; Timestamp: " + ((timestamp != Long.MAX_VALUE) ? new Date(timestamp) : "--; error=" + error);
        }
    }
}
