// Stand-in for the key service's authenticator manager (which can't be had): an HTTP server on loopback that
// answers the form POSTs of the second-factor key library (AlvoVik.HttpClient) with JSON, from its own state:
// the users (the broker stand-in's names and passwords) with their phones, the devices whose key was activated
// (serial number, hashed device id, OCRA key and counter), the SMS codes it "sent", and the users' banking:
// debit cards, direct debit requests and deposited checks. It plays the init request, the SRP exchange as the
// client computes it (SRP-6, k=3, over the group that the client starts with), the activation (phone, SMS code,
// OCRA parameters, the RSA-encrypted setup), the recovery and the management requests of an activated device,
// among them the customer verification (the key's response to a code that customer service read out to the device's
// user) and the seamless authentication: a login of the user elsewhere that it started (and pushed to the device)
// and that expires SEAMLESS_LIFETIME after the time it keeps for it.
// The app reaches it through its own setting, the PROD_BACKUP_URL preference of the key library (getUrl()). The broker
// stand-in's login (AuthHandlers) finds through it the device of a user's activated key (State.keyService).
// At the same address it plays the single sign-on of the app's account management (its form: user_name, acct_id,
// action, ...; sso), checked with the session token of the user's login (State.User.sessionToken), and serves the pages
// (/sso/Page) that its answers name.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeyService implements AutoCloseable {

    static final String N_HEX = "eeaf0ab9adb38dd69c33f80afa8fc5e86072618775ff3c0b9ea2314c9c256576d674df7496ea81d3383b4813d692c6e0e0d5d8e250b98be48e495c1d6089dad15dc7d7b46154d6b6ce8ef4ad69b15d4982559b297bcf1885c529f566660e57ec68edbc3c05726cc02fd4cbf4976eaa9afd5138fe8376435b9fc61d2fc0eb06e3";
    static final BigInteger N = new BigInteger(N_HEX, 16);
    static final BigInteger G = BigInteger.valueOf(2);
    static final String OCRA_SUITE = "OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1";

    /** A phone of a user, where the SMS codes go. */
    public static class Phone {
        public final String number;
        public final String type;
        public final String country;

        public Phone(String number, String type, String country) {
            this.number = number;
            this.type = type;
            this.country = country;
        }
    }

    /** A device with an activated key. */
    public static class Device {
        public final String serial;
        public final String user;
        public final String hashedUuid;
        public final String ocraKey;
        /** SHA-1 of the PIN in hex, as the setup sent it. */
        public String pinHash;
        public int counter;
        /** The seamless authentication whose challenge went to the device last. */
        Seamless seamless;

        Device(String serial, String user, String hashedUuid, String ocraKey, String pinHash, int counter) {
            this.serial = serial;
            this.user = user;
            this.hashedUuid = hashedUuid;
            this.ocraKey = ocraKey;
            this.pinHash = pinHash;
            this.counter = counter;
        }
    }

    /** A direct debit request (or deposited check) of an account. */
    public static class Request {
        public final long id;
        public final String account;
        public final double amount;
        public final String currency;
        public final String bank;
        public String status = "PENDING";
        public String checkNumber;

        public Request(long id, String account, double amount, String currency, String bank) {
            this.id = id;
            this.account = account;
            this.amount = amount;
            this.currency = currency;
            this.bank = bank;
        }
    }

    /** A seamless authentication: a login of the user elsewhere that waits for the answer of the user's key. */
    public static class Seamless {
        public final String user;
        public final String challenge;
        /** When the service started it. */
        public final long started;
        public boolean passed;

        Seamless(String user, String challenge, long started) {
            this.user = user;
            this.challenge = challenge;
            this.started = started;
        }
    }

    /** One HTTP session (JSESSIONID) of a client: the SRP exchange and the activation under way. */
    static class Exchange {
        String user;
        BigInteger v;
        BigInteger b;
        BigInteger bigB;
        String salt;
        BigInteger bigA;
        BigInteger key;
        boolean authenticated;
        String smsCode;
        boolean smsValidated;
        KeyPair rsa;
        String challenge;
        /** The recovery of lost data under way: the user's password is the code that finishes it. */
        boolean recovery;
    }

    public final State state;
    public final Map<String, List<Phone>> phones = new LinkedHashMap<>();
    public final Map<String, Device> devices = new LinkedHashMap<>();
    /** The SMS codes sent, by phone number: the last one wins. */
    public final Map<String, String> sms = new HashMap<>();
    public final Map<String, Map<String, Boolean>> debitCards = new LinkedHashMap<>();
    public final Map<String, Double> cash = new HashMap<>();
    public final List<Request> requests = new ArrayList<>();
    public final List<Request> checks = new ArrayList<>();
    /** The seamless authentications, by the auth URL that their push carries. */
    public final Map<String, Seamless> seamless = new LinkedHashMap<>();
    /** The single sign-on challenges that await the app's response, by user name. */
    private final Map<String, BigInteger> ssoChallenges = new HashMap<>();
    static final long SEAMLESS_LIFETIME = 120000;

    private final Map<String, Exchange> exchanges = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong ids = new AtomicLong(7000);
    private final HttpServer server;

    public KeyService(State state) throws Exception {
        this.state = state;
        state.keyService = this;
        for (State.User user : state.users.values()) {
            phones.put(user.name, new ArrayList<>(List.of(new Phone("5550" + Math.abs(user.name.hashCode() % 1000000), "MOBILE", "1"))));
            Map<String, Boolean> cards = new LinkedHashMap<>();
            cards.put("4111" + user.accounts.get(0).substring(1), true);
            debitCards.put(user.name, cards);
            for (String account : user.accounts) {
                cash.put(account, 25000.0);
                requests.add(new Request(ids.incrementAndGet(), account, 120.50, "EUR", "Bank of " + account));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sso/AuthenticatorMgr", this::handle);
        server.createContext("/sso/Page", this::page);
        server.start();
    }

    /** The URL of the authenticator manager, for the key library's PROD_BACKUP_URL setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sso/AuthenticatorMgr";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange http) {
        try {
            Map<String, String> form = form(http.getRequestBody());
            String cookie = http.getRequestHeaders().getFirst("Cookie");
            String sessionId = cookie != null && cookie.contains("JSESSIONID=") ? cookie.replaceAll(".*JSESSIONID=([^;]*).*", "$1") : null;
            Exchange exchange;
            synchronized (this) {
                exchange = sessionId != null ? exchanges.get(sessionId) : null;
                if (exchange == null) {
                    sessionId = Long.toHexString(random.nextLong());
                    exchange = new Exchange();
                    exchanges.put(sessionId, exchange);
                    http.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/");
                }
            }
            Object reply;
            synchronized (this) {
                reply = answer(exchange, form);
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            http.getResponseHeaders().add("Content-Type", reply instanceof String ? "text/xml" : "application/json");
            http.sendResponseHeaders(200, body.length);
            try (OutputStream out = http.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                http.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            http.close();
        }
    }

    private Object answer(Exchange ex, Map<String, String> form) throws Exception {
        if (form.containsKey("user_name")) {
            return sso(form);
        }
        String action = form.get("ACTION");
        if ("INIT".equals(action) && form.containsKey("A")) {
            return srpInit(ex, form.get("USER"), form.get("A"));
        }
        switch (action) {
            case "INIT":
                return new JSONObject().put("VALID_VERSION", true).put("MGMT_URL", getUrl()).put("AUTH_URL", getUrl())
                        .put("RECOVERY_AUTH_URL", getUrl()).put("CLIENT_IP", "127.0.0.1");
            case "COMPLETEAUTH":
                return srpComplete(ex, form.get("M1"));
            case "IS_USER_ENABLED":
                return ex.authenticated ? new JSONObject().put("USER_ALLOWED", "0") : error("SE_UNKNOWN_USER");
            case "GET_PHONE_DATA": {
                if (!ex.authenticated) {
                    return error("SE_UNKNOWN_USER");
                }
                JSONArray list = new JSONArray();
                for (Phone phone : phones.get(ex.user)) {
                    list.put(new JSONObject().put("PHONE_NUM", phone.number).put("PHONE_TYPE", phone.type).put("COUNTRY_CD", phone.country));
                }
                return list;
            }
            case "SET_PHONE_DATA": {
                if (!ex.authenticated) {
                    return error("SE_UNKNOWN_USER");
                }
                ex.smsCode = String.valueOf(100000 + random.nextInt(900000));
                sms.put(form.get("PHONE_NUM"), ex.smsCode);
                return new JSONObject().put("SET_PHONE_DATA", true).put("IS_VALID_PHONE", true)
                        .put("FORMATTED_NUMBER", "+" + form.get("COUNTRY_CD") + " " + form.get("PHONE_NUM"));
            }
            case "CHECK_PHONE":
                return devices.values().stream().anyMatch(d -> d.hashedUuid.equals(form.get("HUUID")))
                        ? new JSONObject().put("RESULT", true) : error("APP_NOT_ACTIVE");
            case "INIT_RECOVER_DATA_LOSS":
                ex.recovery = ex.authenticated;
                return ex.authenticated ? new JSONObject().put("RESULT", "true") : error("SE_UNKNOWN_USER");
            case "VALIDATE_ACTIVATION_CODE":
                ex.smsValidated = ex.smsCode != null && ex.smsCode.equals(form.get("CODE"))
                        || ex.recovery && state.user(ex.user).password.equals(form.get("CODE"));
                return new JSONObject().put("RESULT", String.valueOf(ex.smsValidated));
            case "GET_PARAMS": {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                ex.rsa = generator.generateKeyPair();
                RSAPublicKey key = (RSAPublicKey) ex.rsa.getPublic();
                ex.challenge = String.valueOf(100000 + random.nextInt(900000));
                return new JSONObject().put("ALGO", OCRA_SUITE).put("HASH_ALGO", "SHA1")
                        .put("EXPONENT", key.getPublicExponent().toString(16)).put("MODULUS", key.getModulus().toString(16))
                        .put("CHALLENGE", ex.challenge.substring(0, 3) + " " + ex.challenge.substring(3));
            }
            case "COMPLETE_SETUP":
            case "COMPLETE_RECOVERY":
                return completeSetup(ex, form);
            default:
                return management(action, form);
        }
    }

    // ------------------------------------------------------------------ single sign-on

    /**
     * The app's single sign-on for an account of the user: the first post gets a challenge, the second one's response
     * (SHA-1 of the challenge and the session token of the user's login) the URL of the page for the user, account and
     * action; anything else an error. Answers in the XML elements Challenge, URL and ERROR.
     */
    private String sso(Map<String, String> form) throws Exception {
        State.User user = state.user(form.get("user_name"));
        String account = form.get("acct_id");
        String action = form.get("action");
        if (user == null || !user.accounts.contains(account) || action == null || user.sessionToken == null) {
            return "<Response><ERROR>Unknown user or account</ERROR></Response>";
        }
        if (form.get("response") == null) {
            BigInteger challenge = new BigInteger(64, random).setBit(63);
            ssoChallenges.put(user.name, challenge);
            return "<Response><Challenge>" + challenge.toString(16) + "</Challenge></Response>";
        }
        BigInteger challenge = ssoChallenges.remove(user.name);
        if (challenge == null || !hex(challenge.toByteArray(), user.sessionToken.toByteArray()).equals(form.get("response"))) {
            return "<Response><ERROR>Authentication failed</ERROR></Response>";
        }
        String url = getUrl().replace("/AuthenticatorMgr", "/Page") + "?user=" + URLEncoder.encode(user.name, StandardCharsets.UTF_8)
                + "&acct=" + URLEncoder.encode(account, StandardCharsets.UTF_8) + "&action=" + URLEncoder.encode(action, StandardCharsets.UTF_8);
        return "<Response><URL>" + url.replace("&", "&amp;") + "</URL></Response>";
    }

    /** GET /sso/Page?user=&acct=&action=: the page of the action for an account of the user; 404 for another. */
    private void page(HttpExchange http) {
        try {
            String query = http.getRequestURI().getRawQuery();
            Map<String, String> params = WebServer.pairs(query != null ? query : "");
            State.User user = state.user(params.get("user"));
            if (!"GET".equals(http.getRequestMethod()) || user == null || !user.accounts.contains(params.get("acct")) || params.get("action") == null) {
                http.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = ("<html><body><h1>Account management</h1><p>" + user.name + ", account " + params.get("acct") + ": "
                    + params.get("action") + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
            http.getResponseHeaders().add("Content-Type", "text/html");
            http.sendResponseHeaders(200, body.length);
            try (OutputStream out = http.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            http.close();
        }
    }

    // ------------------------------------------------------------------ SRP

    private Object srpInit(Exchange ex, String user, String bigAHex) throws Exception {
        State.User known = state.user(user);
        ex.user = user;
        ex.authenticated = false;
        ex.salt = new BigInteger(64, random).setBit(63).toString(16);
        // an unknown user gets a verifier of a password nobody has, and fails at M1 like a wrong password
        String password = known != null ? known.password : Long.toHexString(random.nextLong());
        BigInteger x = new BigInteger(1, sha1(strip(new BigInteger(ex.salt, 16).toByteArray()),
                sha1((user + ":" + password).getBytes(StandardCharsets.US_ASCII))));
        ex.v = G.modPow(x, N);
        ex.b = new BigInteger(256, random);
        ex.bigB = ex.v.multiply(BigInteger.valueOf(3)).add(G.modPow(ex.b, N)).mod(N);
        ex.bigA = new BigInteger(bigAHex, 16);
        return new JSONObject().put("hash", "SHA-1").put("N", N_HEX).put("g", "2").put("proto", "6").put("lp", true)
                .put("B", ex.bigB.toString(16)).put("s", ex.salt);
    }

    private Object srpComplete(Exchange ex, String m1Hex) throws Exception {
        if (ex.bigA == null) {
            return error("SE_UNKNOWN_USER");
        }
        BigInteger u = new BigInteger(1, sha1(strip(ex.bigA.toByteArray()), strip(ex.bigB.toByteArray())));
        BigInteger s = ex.bigA.multiply(ex.v.modPow(u, N)).modPow(ex.b, N);
        BigInteger key = new BigInteger(1, sha1(strip(s.toByteArray())));
        byte[] hN = sha1(strip(N.toByteArray()));
        byte[] hG = sha1(strip(G.toByteArray()));
        byte[] xor = new byte[hN.length];
        for (int i = 0; i < xor.length; i++) {
            xor[i] = (byte) (hN[i] ^ hG[i]);
        }
        BigInteger m1 = new BigInteger(1, sha1(xor, sha1(ex.user.getBytes(StandardCharsets.US_ASCII)),
                strip(new BigInteger(ex.salt, 16).toByteArray()), strip(ex.bigA.toByteArray()), strip(ex.bigB.toByteArray()),
                strip(key.toByteArray())));
        if (m1Hex == null || !m1.equals(new BigInteger(m1Hex, 16))) {
            return new JSONObject().put("M2", JSONObject.NULL);
        }
        ex.key = key;
        ex.authenticated = true;
        BigInteger m2 = new BigInteger(1, sha1(strip(ex.bigA.toByteArray()), strip(m1.toByteArray()), strip(key.toByteArray())));
        return new JSONObject().put("M2", m2.toString(16));
    }

    // ------------------------------------------------------------------ activation

    private Object completeSetup(Exchange ex, Map<String, String> form) throws Exception {
        if (!ex.authenticated || ex.rsa == null || !ex.smsValidated) {
            return error("SE_SMS_NOT_VALIDATED");
        }
        String pin = rsaDecrypt(ex.rsa, form.containsKey("TOKEN") ? form.get("TOKEN") : form.get("PIN"));
        String uuid = rsaDecrypt(ex.rsa, form.get("UUID"));
        String hashedSecret = hex(strip(ex.key.toByteArray()), null);
        String ocraKey = hex(hashedSecret.getBytes(), uuid.getBytes());
        String question = new BigInteger(ex.challenge).toString(16).toUpperCase();
        String pinHash = new BigInteger(1, sha1(pin.getBytes())).toString(16).toUpperCase();
        String expected = ocra(ocraKey, 1, question, pinHash);
        if (!expected.equals(form.get("RESPONSE"))) {
            return new JSONObject().put("RESULT", "false");
        }
        String serial = String.valueOf(ids.incrementAndGet());
        String hashedUuid = hashHex(uuid);
        devices.values().removeIf(d -> d.user.equals(ex.user) && d.hashedUuid.equals(hashedUuid));
        devices.put(serial, new Device(serial, ex.user, hashedUuid, ocraKey, pinHash, 1));
        ex.smsValidated = false;
        return new JSONObject().put("RESULT", "true").put("ACTIVATION_RESULT", "true").put("SERIAL_NO", serial);
    }

    /** A key the user activated on the device with the standalone key app: its serial number. */
    public synchronized String addDevice(String user, String uuid, String ocraKey, String pin, int counter) throws Exception {
        String serial = String.valueOf(ids.incrementAndGet());
        devices.put(serial, new Device(serial, user, hashHex(uuid), ocraKey,
                new BigInteger(1, sha1(pin.getBytes())).toString(16).toUpperCase(), counter));
        return serial;
    }

    /** Starts a seamless authentication of the user at the time: the auth URL for the push to the device. */
    public synchronized String startSeamless(String user, long time) {
        String url = getUrl() + "?SEAMLESS_ID=" + ids.incrementAndGet();
        seamless.put(url, new Seamless(user, String.format("%06d", random.nextInt(1000000)), time));
        return url;
    }

    /**
     * Whether the response is the OCRA response of one of the user's keys to the numeric challenge, with a
     * counter a little ahead of the last one used (the device counts each response it makes).
     */
    public synchronized boolean verify(String user, String challenge, String response) throws Exception {
        String question = new BigInteger(challenge.replace(" ", "")).toString(16).toUpperCase();
        for (Device device : devices.values()) {
            for (int counter = device.counter + 1; user.equals(device.user) && counter <= device.counter + 10; counter++) {
                if (ocra(device.ocraKey, counter, question, device.pinHash).equals(response.replace(" ", ""))) {
                    device.counter = counter;
                    return true;
                }
            }
        }
        return false;
    }

    /** The hashed id of the device on which the user's key was activated last, or null. */
    synchronized String deviceOf(String user) {
        String hashedUuid = null;
        for (Device device : devices.values()) {
            hashedUuid = device.user.equals(user) ? device.hashedUuid : hashedUuid;
        }
        return hashedUuid;
    }

    /** The verifier of a challenge for the device (by its hashed id), as the device checks it: SHA-1 of both as hex. */
    static String verifier(String challenge, String hashedUuid) throws Exception {
        return hex(new BigInteger(challenge, 16).toByteArray(), new BigInteger(hashedUuid, 16).toByteArray());
    }

    // ------------------------------------------------------------------ management requests of a device

    /** The user's banking: with a debit card, direct debit requests or an account with cash, each its part of it. */
    private JSONObject banking(State.User user) throws Exception {
        boolean debits = false;
        boolean checks = false;
        for (String account : user.accounts) {
            checks |= cash.containsKey(account);
            for (Request request : requests) {
                debits |= request.account.equals(account);
            }
        }
        boolean card = !debitCards.getOrDefault(user.name, Map.of()).isEmpty();
        return new JSONObject().put("BANKING_AVAILABLE", card || debits || checks).put("CHECK_SCAN_AVAILABLE", checks).put("DIRECT_DEBIT_AVAILABLE", debits);
    }

    private Object management(String action, Map<String, String> form) throws Exception {
        Device device = null;
        for (Device d : devices.values()) {
            if (d.hashedUuid.equals(form.get("HUUID")) && (form.get("SERIAL_NO") == null || d.serial.equals(form.get("SERIAL_NO")))) {
                device = d;
            }
        }
        if (device == null) {
            return error("APP_NOT_ACTIVE");
        }
        State.User user = state.user(device.user);
        switch (action) {
            case "REPORT": {
                JSONArray cards = new JSONArray();
                for (Map.Entry<String, Boolean> card : debitCards.get(user.name).entrySet()) {
                    cards.put(new JSONObject().put("CARD_NUMBER", card.getKey()).put("ENABLED", card.getValue()));
                }
                JSONArray accounts = new JSONArray();
                for (String account : user.accounts) {
                    accounts.put(new JSONObject().put("NAME", account).put("ACCOUNT_ID", account).put("CURRENCY", "USD").put("ACTIVE", true));
                }
                return banking(user).put("DEBIT_CARDS", cards).put("CHECK_SCAN_ACCOUNTS", new JSONArray(user.accounts)).put("DIRECT_DEBIT_ACCOUNTS", accounts);
            }
            case "DIRECT_DEBIT_REQUESTS": {
                JSONArray accounts = new JSONArray();
                for (String account : user.accounts) {
                    JSONArray list = new JSONArray();
                    for (Request request : requests) {
                        if (request.account.equals(account)) {
                            list.put(json(request));
                        }
                    }
                    JSONArray deposited = new JSONArray();
                    for (Request check : checks) {
                        if (check.account.equals(account)) {
                            deposited.put(json(check));
                        }
                    }
                    accounts.put(new JSONObject().put("NAME", account).put("ACCOUNT_ID", account).put("CURRENCY", "USD")
                            .put("ACTIVE", true).put("CHECK_SCAN_ENABLED", true).put("MAX_REQUESTS", Integer.parseInt(form.get("COUNT")))
                            .put("REQUESTS", list).put("CHECKS", deposited));
                }
                return banking(user).put("DIRECT_DEPOSIT_ENABLED", true).put("DIRECT_DEBIT_ACCOUNTS", accounts);
            }
            case "DIRECT_DEBIT_REQUEST":
            case "DIRECT_DEBIT_AUTHORIZE":
            case "DIRECT_DEBIT_DENY": {
                Request request = find(requests, user, form.get("REQUEST_ID"));
                if (request == null) {
                    return error("DIRECT_DEBIT_INVALID_REQUEST_ID");
                }
                if (action.equals("DIRECT_DEBIT_REQUEST")) {
                    return new JSONObject().put("REQUEST", json(request));
                }
                if (!request.status.equals("PENDING")) {
                    return error("DIRECT_DEBIT_REQUEST_EXPIRED");
                }
                request.status = action.equals("DIRECT_DEBIT_AUTHORIZE") ? "AFFIRMED" : "REJECTED";
                return new JSONObject().put("IN_REVIEW", false);
            }
            case "DEBIT_CARDS": {
                JSONArray cards = new JSONArray();
                for (Map.Entry<String, Boolean> card : debitCards.get(user.name).entrySet()) {
                    cards.put(new JSONObject().put("CARD_NUMBER", card.getKey()).put("ENABLED", card.getValue()));
                }
                return new JSONObject().put("DEBIT_CARDS", cards).put("DC_MERCHANTS",
                        new JSONArray().put(new JSONObject().put("NAME", "Fuel station").put("STANDARD", true).put("TIMEOUT", 30)));
            }
            case "DEBIT_CARD_LOCK":
            case "DEBIT_CARD_UNLOCK": {
                Map<String, Boolean> cards = debitCards.get(user.name);
                boolean known = cards.containsKey(form.get("CARD_NUMBER"));
                if (known) {
                    cards.put(form.get("CARD_NUMBER"), action.equals("DEBIT_CARD_UNLOCK"));
                }
                return new JSONObject().put("RESULT", known);
            }
            case "DEBIT_CARD_BALANCE": {
                // the card's number stands for the account of the card
                String account = debitCards.get(user.name).containsKey(form.get("ACCOUNT_ID")) ? user.accounts.get(0) : form.get("ACCOUNT_ID");
                Double balance = user.accounts.contains(account) ? cash.get(account) : null;
                return balance == null ? error("DC_101_INVALID_IB_KEY")
                        : new JSONObject().put("BALANCE", balance.intValue()).put("CURRENCY", "USD").put("TIMESTAMP", System.currentTimeMillis());
            }
            case "DEBIT_CARD_PREAUTHORIZE": {
                // the card's number stands for the account of the card
                String account = debitCards.get(user.name).containsKey(form.get("ACCOUNT_ID")) ? user.accounts.get(0) : form.get("ACCOUNT_ID");
                Double balance = user.accounts.contains(account) ? cash.get(account) : null;
                double amount = Double.parseDouble(form.getOrDefault("DETAIL_2", "0"));
                if (balance == null || balance < amount) {
                    return error("DC_01_INSUFFCIENT_FUNDS");
                }
                cash.put(account, balance - amount);
                return new JSONObject().put("RESULT", true).put("EXPIRATION", String.valueOf(System.currentTimeMillis() + 30 * 60000L));
            }
            case "SEAMLESS_START": {
                Seamless auth = seamless.get(form.get("SEAMLESS_ID"));
                if (auth == null || !auth.user.equals(device.user) || auth.passed) {
                    return error("INVALID_SEAMLESS_AUTH_URL");
                }
                if (System.currentTimeMillis() - auth.started > SEAMLESS_LIFETIME) {
                    return error("SEAMLESS_AUTH_EXPIRED");
                }
                device.seamless = auth;
                return new JSONObject().put("CHALLENGE", auth.challenge).put("VERIFIER", verifier(auth.challenge, device.hashedUuid));
            }
            case "SEAMLESS_FINISH": {
                Seamless auth = device.seamless;
                if (auth == null || System.currentTimeMillis() - auth.started > SEAMLESS_LIFETIME) {
                    return error("SEAMLESS_AUTH_EXPIRED");
                }
                auth.passed = verify(device.user, auth.challenge, form.get("RESPONSE"));
                return new JSONObject().put("RESULT", auth.passed);
            }
            case "VERIFY_CUSTOMER": {
                // the key's OCRA response to the code that customer service read out to the user (the device's user,
                // by name or account), with the hash of user id and time as its password
                String question = new BigInteger(form.get("CODE")).toString(16).toUpperCase();
                String password = new BigInteger(1, sha1((form.get("USER") + form.get("TIMESTAMP")).getBytes())).toString(16);
                for (int counter = device.counter + 1; counter <= device.counter + 10
                        && (user.name.equals(form.get("USER")) || user.accounts.contains(form.get("USER"))); counter++) {
                    if (ocra(device.ocraKey, counter, question, password).equals(form.get("RESPONSE"))) {
                        device.counter = counter;
                        return new JSONObject().put("RESULT", true);
                    }
                }
                return new JSONObject().put("RESULT", false);
            }
            case "CHANGE_PIN": {
                device.pinHash = form.get("PIN_HASH");
                return new JSONObject().put("RESULT", true);
            }
            case "CHECK_SCAN_START": {
                // the account must be the user's, and both sides' pictures there (DATA the front, SIGNATURE the back)
                if (!user.accounts.contains(form.get("ACCOUNT_ID")) || form.getOrDefault("DATA", "").isEmpty()
                        || form.getOrDefault("SIGNATURE", "").isEmpty()) {
                    return error("CHECK_SCAN_ERROR");
                }
                Request check = new Request(ids.incrementAndGet(), form.get("ACCOUNT_ID"), Double.parseDouble(form.get("AMOUNT")), "USD", "");
                check.status = "PROCESSING";
                check.checkNumber = String.valueOf(check.id);
                checks.add(check);
                return new JSONObject().put("RESULT", true);
            }
            case "CHECK_SCAN_FINISH": {
                Request last = null;
                for (Request check : checks) {
                    if (user.accounts.contains(check.account)) {
                        last = check;
                    }
                }
                return last == null ? new JSONObject() : new JSONObject().put("CHECK", json(last));
            }
            case "CHECK_SCAN_IMAGES": {
                Request check = find(checks, user, form.get("CHECK_ID"));
                return check == null ? error("CHECK_SCAN_ERROR") : new JSONObject().put("CHECK", json(check)).put("DATA", "").put("SIGNATURE", "");
            }
            default:
                System.err.println("stand-in: key service has no handler for " + action);
                return error("SERVER_ERROR");
        }
    }

    // ------------------------------------------------------------------ helpers

    private static Request find(List<Request> list, State.User user, String id) {
        for (Request request : list) {
            if (String.valueOf(request.id).equals(id) && user.accounts.contains(request.account)) {
                return request;
            }
        }
        return null;
    }

    /** A request (or check) as the key library reads it. */
    private static JSONObject json(Request request) throws Exception {
        JSONObject json = new JSONObject().put("REQUEST_ID", request.id).put("STATUS", request.status).put("AMOUNT", request.amount)
                .put("CURRENCY", request.currency).put("REQUEST_DATE", System.currentTimeMillis() - 86400000L)
                .put("DUE_DATE", System.currentTimeMillis() + 7 * 86400000L).put("BANK_NAME", request.bank);
        if (request.checkNumber != null) {
            json.put("CHECK_NUMBER", request.checkNumber).put("ROUTING_NUMBER", "021000021").put("ACCOUNT_NUMBER", request.account);
        }
        return json;
    }

    static JSONObject error(String code) throws Exception {
        return new JSONObject().put("ERROR", code);
    }

    private static Map<String, String> form(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return WebServer.pairs(bytes.toString(StandardCharsets.UTF_8));
    }

    static byte[] sha1(byte[]... parts) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        for (byte[] part : parts) {
            digest.update(part);
        }
        return digest.digest();
    }

    static byte[] strip(byte[] number) {
        int i = 0;
        while (i < number.length - 1 && number[i] == 0) {
            i++;
        }
        return java.util.Arrays.copyOfRange(number, i, number.length);
    }

    /** SHA-1 of the parts (leading zero bytes dropped), as the client's hex without leading zeros. */
    private static String hex(byte[] first, byte[] second) throws Exception {
        return second == null ? new BigInteger(1, sha1(strip(first))).toString(16)
                : new BigInteger(1, sha1(strip(first), strip(second))).toString(16);
    }

    /** SHA-1 of the text in hex of two digits a byte: the device's hashed id. */
    static String hashHex(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : sha1(text.getBytes())) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String rsaDecrypt(KeyPair rsa, String hex) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        // the cipher text as an integer, in as many bytes as the modulus has
        byte[] value = strip(new BigInteger(hex, 16).toByteArray());
        byte[] data = new byte[(((RSAPublicKey) rsa.getPublic()).getModulus().bitLength() + 7) / 8];
        System.arraycopy(value, 0, data, data.length - value.length, value.length);
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }

    /** The OCRA response (RFC 6287) of the suite OCRA_SUITE: counter, numeric question in hex, PIN hash in hex. */
    static String ocra(String key, int counter, String questionHex, String pinHashHex) throws Exception {
        byte[] suite = OCRA_SUITE.getBytes();
        StringBuilder q = new StringBuilder(questionHex);
        while (q.length() < 256) {
            q.append('0');
        }
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        msg.write(suite);
        msg.write(0);
        msg.write(bytes(String.format("%016x", counter)));
        msg.write(bytes(q.toString()));
        msg.write(bytes(String.format("%40s", pinHashHex).replace(' ', '0')));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(bytes(key), "RAW"));
        byte[] hash = mac.doFinal(msg.toByteArray());
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        return String.format("%08d", binary % 100000000);
    }

    private static byte[] bytes(String hex) {
        byte[] all = new BigInteger("10" + hex, 16).toByteArray();
        return java.util.Arrays.copyOfRange(all, 1, all.length);
    }
}
