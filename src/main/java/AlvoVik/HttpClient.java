/*
 * Each server call is laid out as a flat list of alternating field names and values, which post
 * turns into a URL-encoded body, sending this instance's stored cookies and recording any
 * Set-Cookie replies back into them. Every request method returns the reply text as it came, or a
 * small JSON object with one ERROR field when the transport fails or an error status comes without
 * a body, so callers read both with extractValue and hasKey. Since the cookie map belongs to the
 * instance, a multi-step exchange such as srpInit then srpComplete shares one session cookie only
 * when both calls go through the same HttpClient.
 */
package AlvoVik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The requests of the key library to the authenticator servers. Each request is a form POST of
 * an ACTION and its values; the reply is JSON. The HTTP session's cookies are kept between the
 * requests of one client. A request that fails in transport gives a reply with an ERROR.
 */
final class HttpClient {

    /**
     * Milliseconds (30 s), used as both the connect and the read timeout in post and in pingHost.
     */
    private static final int TIMEOUT = 30000;

    /**
     * Cookie name to value, filled from Set-Cookie replies and sent back on each later post; every
     * read and write of it holds the map's own lock.
     */
    private final Map<String, String> cookies = new HashMap<>();

    /**
     * The request methods only lay out their ACTION and field pairs for post; a field whose value
     * is null is left out of the body by formBody.
     */
    String initRequest(boolean debug, String mode, String url, Logger2 logger) {
        return post(debug, url, logger, "ACTION", "INIT", "MODE", mode);
    }

    String srpInit(boolean debug, boolean sensitive, String user, String bigA, String url, Logger2 logger) {
        // Sensitive values reach the log only when both debug and sensitive are set; the user name
        // goes through logger.encode first, while A is logged as it is.
        if (debug && sensitive) logger.log("Key HttpClient", 2, "srpInit user " + logger.encode(user) + " A " + bigA);
        // Same ACTION value as initRequest, told apart by the USER and A fields instead of MODE.
        return post(debug, url, logger, "ACTION", "INIT", "USER", user, "A", bigA);
    }

    String srpComplete(boolean debug, boolean sensitive, String m1, String url, Logger2 logger) {
        if (debug && sensitive) logger.log("Key HttpClient", 2, "srpComplete M1 " + m1);
        // Sends no USER; the only link this request carries to the earlier srpInit is the Cookie
        // header built from what that reply set.
        return post(debug, url, logger, "ACTION", "COMPLETEAUTH", "M1", m1);
    }

    String completeAuth2(boolean debug, String sfType, String url, Logger2 logger) {
        return post(debug, url, logger, "ACTION", "COMPLETEAUTH2", "SF_TYPE", sfType);
    }

    String completeTwoFactor(boolean debug, boolean sensitive, String user, String challengeResponse, String sfType,
                             String url, Logger2 logger) {
        if (debug && sensitive) logger.log("Key HttpClient", 2, "completeTwoFactor user " + logger.encode(user));
        // If challengeResponse or sfType is null, that field is dropped from the body rather than
        // sent empty.
        return post(debug, url, logger, "ACTION", "COMPLETETWOFACT", "USER", user, "RESPONSE", challengeResponse,
                "SF_TYPE", sfType);
    }

    String fetchSecondFactorConfig(boolean debug, String url, Logger2 logger) {
        return post(debug, url, logger, "ACTION", "GET_SF_CONFIG");
    }

    String fetchUserEnabled(boolean debug, String appName, String url, Logger2 logger) {
        return post(debug, url, logger, "ACTION", "IS_USER_ENABLED", "PLATFORM", appName);
    }

    String fetchCellPhoneData(boolean debug, String url, Logger2 logger) {
        return post(debug, url, logger, "ACTION", "GET_PHONE_DATA");
    }

    String sendCellPhoneData(boolean debug, String number, String type, String countryCode, String url, Logger2 logger) {
        return post(debug, url, logger, "ACTION", "SET_PHONE_DATA", "PHONE_NUM", number, "PHONE_TYPE", type,
                "COUNTRY_CD", countryCode);
    }

    String validateActivationCode(boolean debug, String activationCode, String url, Logger2 logger) {
        return post(debug, url, logger, "ACTION", "VALIDATE_ACTIVATION_CODE", "CODE", activationCode);
    }

    String fetchOcraInitialization(boolean debug, String url, Logger2 logger) {
        return post(debug, url, logger, "ACTION", "GET_PARAMS");
    }

    String sendChallengeResponse(boolean debug, String ocraResponse, String encryptedToken, String encryptedUuid,
                                 String appName, String deviceId, String appVersion, String osName, String platformCode,
                                 String userAgent, String url, Logger2 logger) {
        return post(debug, url, logger, "ACTION", "COMPLETE_SETUP", "RESPONSE", ocraResponse, "TOKEN", encryptedToken,
                "UUID", encryptedUuid, "APP_NAME", appName, "DEVICE_ID", deviceId, "APP_VERSION", appVersion,
                "OS", osName, "PLATFORM", platformCode, "USER_AGENT", userAgent);
    }

    String addAdditionalUser(boolean debug, boolean sensitive, String ocraResponse, String serialNo, String url,
                             Logger2 logger) {
        if (debug && sensitive) logger.log("Key HttpClient", 2, "addAdditionalUser serial " + serialNo);
        return post(debug, url, logger, "ACTION", "COMPLETE_SETUP_ADD", "RESPONSE", ocraResponse, "SERIAL_NO", serialNo);
    }

    String fetchCustomHelp(boolean debug, boolean sensitive, String hashedUuid, String serialNo, String user, String key,
                           String url, Logger2 logger) {
        if (debug && sensitive) logger.log("Key HttpClient", 2, "fetchCustomHelp serial " + serialNo);
        return post(debug, url, logger, "ACTION", "GET_CUSTOM_HELP", "HUUID", hashedUuid, "SERIAL_NO", serialNo,
                "USER", user, "KEY", key);
    }

    String sendTestPush(boolean debug, String serialNo, String hashedUuid, String url, Logger2 logger) {
        return post(debug, url, logger, "ACTION", "PUSH_TEST", "SERIAL_NO", serialNo, "HUUID", hashedUuid);
    }

    String phoneEnabled(boolean debug, String hashedPhone, String url, Logger2 logger) {
        return post(debug, url, logger, "ACTION", "PHONE_ENABLED", "HPHONE", hashedPhone);
    }

    String checkPhone(boolean debug, String hashedUuid, String url, Logger2 logger) {
        return post(debug, url, logger, "ACTION", "CHECK_PHONE", "HUUID", hashedUuid);
    }

    String sendSecurityFeature(boolean debug, boolean debugMode, String hashedId, String hashedUuid, String feature,
                               String url, Logger2 logger) {
        // Here debug only switches logging; debugMode is the value sent, as the text "true" or
        // "false".
        return post(debug, url, logger, "ACTION", "SECURITY_FEATURE", "DEBUG", String.valueOf(debugMode),
                "HID", hashedId, "HUUID", hashedUuid, "FEATURE", feature);
    }

    String initRecoverUuid(boolean debug, String url, Logger2 logger) {
        return post(debug, url, logger, "ACTION", "INIT_RECOVER_UUID");
    }

    String initRecoverDataLoss(boolean debug, String url, Logger2 logger) {
        return post(debug, url, logger, "ACTION", "INIT_RECOVER_DATA_LOSS");
    }

    String completeRecovery(boolean debug, String ocraResponse, String encryptedPin, String encryptedUuid, String deviceId,
                            String osName, String uuid, String platformCode, String appName, String url, Logger2 logger) {
        return post(debug, url, logger, "ACTION", "COMPLETE_RECOVERY", "RESPONSE", ocraResponse, "PIN", encryptedPin,
                "UUID", encryptedUuid, "DEVICE_ID", deviceId, "OS", osName, "DEVICE_UUID", uuid,
                "PLATFORM", platformCode, "APP_NAME", appName);
    }

    String report(boolean debug, String serialNo, String hashedUuid, String url, Logger2 logger) {
        return post(debug, url, logger, "ACTION", "REPORT", "SERIAL_NO", serialNo, "HUUID", hashedUuid);
    }

    /**
     * A management request of the activated device: the action with the device's hashed id, the
     * serial number of its keys when known, and the action's values.
     */
    String managementRequest(boolean debug, String action, String serialNo, String hashedUuid, String url,
                             Logger2 logger, String... values) {
        // Six fixed slots hold the ACTION, SERIAL_NO and HUUID pairs, then the extra values are
        // copied after them, so values must come as name, value pairs. Example: action "X" with
        // values {"A", "1"} gives ACTION=X, SERIAL_NO, HUUID, then A=1; a null serialNo drops only
        // its own pair, and an unpaired last value is ignored by formBody.
        String[] params = new String[6 + values.length];
        params[0] = "ACTION";
        params[1] = action;
        params[2] = "SERIAL_NO";
        params[3] = serialNo;
        params[4] = "HUUID";
        params[5] = hashedUuid;
        System.arraycopy(values, 0, params, 6, values.length);
        return post(debug, url, logger, params);
    }

    String getJsessionId() {
        // Null until a reply has set a JSESSIONID cookie on this instance.
        synchronized (cookies) {
            return cookies.get("JSESSIONID");
        }
    }

    String serverUrlFor(ServerEnvironment connection) {
        return buildServerUrl(connection);
    }

    static String buildServerUrl(ServerEnvironment connection) {
        // A null environment gives a null URL instead of throwing.
        return connection == null ? null : connection.getUrl();
    }

    /**
     * @return the value of the key in the JSON reply as text ("null" for a JSON null), or null when the
     * reply has no such key
     */
    static String extractValue(String response, String key, Logger2 logger) {
        try {
            JSONObject json = new JSONObject(response);
            // String.valueOf turns any JSON value into text, so numbers and booleans come back as,
            // for example, "42" or "true", and nested objects as their JSON text.
            return json.has(key) ? String.valueOf(json.get(key)) : null;
        } catch (JSONException | NullPointerException e) {
            logger.log("Key HttpClient", 3, "no JSON object reply, looking for " + key);
            return null;
        }
    }

    static boolean hasKey(String response, String key, Logger2 logger) {
        try {
            // Unlike extractValue this reports only presence, so a key whose value is a JSON null
            // still counts as present.
            return new JSONObject(response).has(key);
        } catch (JSONException | NullPointerException e) {
            logger.log("Key HttpClient", 3, "no JSON object reply, looking for " + key);
            return false;
        }
    }

    /**
     * @return whether the host answers at all
     */
    static boolean pingHost(String url, Logger2 logger) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // HEAD asks for the status and headers without a body.
            connection.setRequestMethod("HEAD");
            int code = connection.getResponseCode();
            connection.disconnect();
            logger.log("Key HttpClient", 2, url + ": " + code);
            // getResponseCode gives -1 when no valid HTTP status came back; any real status, even
            // 404 or 500, counts as an answer.
            return code > 0;
        } catch (IOException e) {
            // Unknown hosts, refused connections and timeouts all end here as false.
            logger.log("Key HttpClient", 3, url + ": " + e);
            return false;
        }
    }

    private String post(boolean debug, String url, Logger2 logger, String... params) {
        // Every caller in this class puts "ACTION" and its value first, so params[1] names the
        // request in the log and error lines; post needs at least two params.
        if (debug) logger.log("Key HttpClient", 1, "POST " + params[1] + " " + url);
        HttpURLConnection connection = null;
        try {
            byte[] body = formBody(params).getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The Cookie header is sent only once something has been kept, so the first request of
            // an instance goes out without one.
            String cookieHeader = cookieHeader();
            if (cookieHeader != null) {
                connection.setRequestProperty("Cookie", cookieHeader);
            }
            // Closing in finally ends the body even when write fails; that IOException still
            // reaches the catch below.
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            // getResponseCode sends the request and reads the status; the headers are read right
            // after, so Set-Cookie is kept for error replies too.
            int code = connection.getResponseCode();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) keepCookies(header.getValue());
            }
            // HttpURLConnection throws from getInputStream on a 4xx or 5xx status, so the error
            // stream is read there instead; it can be null when no body was sent.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String reply = in == null ? "" : read(in);
            // An error status with a body returns that body unchanged, so a server's JSON error
            // reaches the caller; only an empty one becomes HTTP_CONNECTION_FAILED.
            if (code >= 400 && reply.isEmpty()) {
                return errorReply("HTTP_CONNECTION_FAILED");
            }
            return reply;
        } catch (SocketTimeoutException e) {
            logger.logError("Key HttpClient", params[1] + " timed out", e);
            return errorReply("CONNECTION_TIMED_OUT");
        } catch (IOException e) {
            logger.logError("Key HttpClient", params[1] + " failed", e);
            return errorReply("HTTP_CONNECTION_FAILED");
        } finally {
            // Runs on every path, success or error, once the connection was opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String formBody(String... params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        // Walks the params as name, value pairs; the i + 1 bound drops a trailing name that has no
        // value. Example: {"ACTION", "INIT", "MODE", null} gives the body ACTION=INIT.
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] == null) {
                continue;
            }
            if (sb.length() > 0) sb.append('&');
            // URLEncoder writes a space as + and reserved signs as %XX, which matches the form
            // content type set in post.
            sb.append(URLEncoder.encode(params[i], "UTF-8")).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        return sb.toString();
    }

    private String cookieHeader() {
        synchronized (cookies) {
            // Null lets post skip the Cookie header entirely.
            if (cookies.isEmpty()) return null;
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : cookies.entrySet()) {
                if (sb.length() > 0) sb.append("; ");
                // Cookies are joined as name=value; name=value in HashMap iteration order, which
                // has no fixed sequence.
                sb.append(e.getKey()).append('=').append(e.getValue());
            }
            return sb.toString();
        }
    }

    private void keepCookies(List<String> setCookies) {
        if (setCookies == null) return;
        synchronized (cookies) {
            for (String setCookie : setCookies) {
                // Only the part before the first ; is kept, dropping attributes such as Path or
                // Expires. Example: "JSESSIONID=ab=c; Path=/" stores JSESSIONID with the value
                // "ab=c", since the split is at the first =.
                String pair = setCookie.split(";", 2)[0];
                int eq = pair.indexOf('=');
                // eq > 0 skips entries without = and those with an empty name; a repeated name
                // replaces the earlier value.
                if (eq > 0) {
                    cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Reads until read returns -1 at the end of the stream; the bytes are decoded as UTF-8
            // only once complete, so a multi-byte character split across two buffers stays intact.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
    }

    private static String errorReply(String error) {
        try {
            // JSONObject does the escaping; the hand-built fallback has the same one-field shape,
            // and the fixed error names passed in contain no quotes, so it needs none.
            return new JSONObject().put("ERROR", error).toString();
        } catch (JSONException e) {
            return "{\"ERROR\":\"" + error + "\"}";
        }
    }
}
