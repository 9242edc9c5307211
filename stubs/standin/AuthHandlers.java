// Stand-in for the broker's server (which can't be had): the login of a user. The logon
// reply asks for the authentication (6046, "38;0;pwd;features;tst"); the client's binary auth frames
// ("8=1|9=n|35=X|" + the message) then carry the password exchange (type 777: the group, the client's value,
// the salt and the server's value, the client's proof, the result PASSED: SRP-6, the server's value
// (3v + g^b) mod N; its key is the session token that the user's single sign-on answers with,
// State.User.sessionToken), then the logon reply, or for a user with a second factor the second factor (0x302 selects
// the challenge, 0x307 the challenge, the user's response and its result). The response is the OCRA response of the
// user's key (State.User.keySecret) to the challenge; when it is right, the logon reply follows. When the user's key was activated on
// a device (KeyService), the challenge goes with the verifier of that device (message version 5) and the response
// is the device key's.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class AuthHandlers {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The password exchange and challenge under way for one session. */
    static class Exchange {
        final Fix logon;
        BigInteger v;
        BigInteger b;
        BigInteger bigA;
        BigInteger bigB;
        String salt;
        String challenge;
        /** The hashed id of the device with the user's activated key, or null. */
        String device;

        Exchange(Fix logon) {
            this.logon = logon;
        }
    }

    /** Asks the client for the authentication of the user of the logon request. */
    static void start(Session session, Fix logon) throws IOException {
        session.putValue("auth", new Exchange(logon));
        session.send(new Fix("A").add(6046, "38;0;1;5;0"));
    }

    /** One auth message of the client (its bytes after "35=X|"). */
    static void onFrame(Session session, byte[] message) throws Exception {
        Exchange ex = (Exchange) session.getValue("auth");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
        in.readInt();
        int type = in.readInt();
        in.readInt();
        int id = in.readInt();
        List<String> fields = new ArrayList<>();
        while (in.available() >= 4) {
            fields.add(readString(in));
        }
        if (ex == null) {
            System.err.println("stand-in: auth message " + type + "/" + id + " without a logon");
        } else if (type == 777) {
            password(session, ex, id, fields);
        } else if (type == 0x307) {
            challenge(session, ex, id, fields);
        }
    }

    /** 777: 1 hello, 3 the client's value A (field 5), 5 the client's proof (field 7); field 0 is an empty name. */
    private static void password(Session session, Exchange ex, int id, List<String> fields) throws Exception {
        State.User user = session.getState().user(ex.logon.get(6664));
        BigInteger n = KeyService.N;
        BigInteger g = KeyService.G;
        if (id == 1) {
            session.sendAuth(xyz(2, n.toString(16), g.toString(16)));
        } else if (id == 3) {
            ex.bigA = new BigInteger(fields.get(5), 16);
            ex.salt = new BigInteger(64, RANDOM).toString(16);
            BigInteger x = new BigInteger(1, KeyService.sha1(bytes(new BigInteger(ex.salt, 16)),
                    KeyService.sha1((user.name.toLowerCase() + ":" + user.password).getBytes(StandardCharsets.US_ASCII))));
            ex.v = g.modPow(x, n);
            ex.b = new BigInteger(256, RANDOM);
            ex.bigB = ex.v.multiply(BigInteger.valueOf(3)).add(g.modPow(ex.b, n)).mod(n);
            session.sendAuth(xyz(4, "", "", "", ex.salt, "", ex.bigB.toString(16)));
        } else if (id == 5) {
            BigInteger u = new BigInteger(1, KeyService.sha1(bytes(ex.bigA), bytes(ex.bigB)));
            BigInteger s = ex.bigA.multiply(ex.v.modPow(u, n)).modPow(ex.b, n);
            byte[] key = bytes(new BigInteger(1, KeyService.sha1(bytes(s))));
            byte[] hn = KeyService.sha1(bytes(n));
            byte[] hg = KeyService.sha1(bytes(g));
            for (int i = 0; i < hn.length; i++) {
                hn[i] ^= hg[i];
            }
            BigInteger proof = new BigInteger(1, KeyService.sha1(hn, KeyService.sha1(user.name.toLowerCase().getBytes(StandardCharsets.US_ASCII)),
                    bytes(new BigInteger(ex.salt, 16)), bytes(ex.bigA), bytes(ex.bigB), key));
            if (!proof.equals(new BigInteger(fields.get(7), 16))) {
                session.sendAuth(xyz(6, "", "", "", "", "", "", "", "", "FAILED"));
                return;
            }
            user.sessionToken = new BigInteger(1, key);
            session.sendAuth(xyz(6, "", "", "", "", "", "", "", "", "PASSED"));
            if (user.keySecret == null) {
                session.putValue("auth.passed", Boolean.TRUE);
                LoginHandlers.logon(session, ex.logon);
                return;
            }
            // the password passed: the second factor, a challenge (mode 1, state 5)
            ByteArrayOutputStream out = header(1, 0x302, 2);
            writeString(out, "");
            out.write(ints(1, 5, 0, 0, 0));
            session.sendAuth(out.toByteArray());
        }
    }

    /** 0x307: 1 asks for the challenge, 3 the user's response (field 2). */
    private static void challenge(Session session, Exchange ex, int id, List<String> fields) throws Exception {
        State.User user = session.getState().user(ex.logon.get(6664));
        if (id == 1) {
            ex.challenge = String.format("%06d", RANDOM.nextInt(1000000));
            KeyService keys = session.getState().keyService;
            ex.device = keys != null ? keys.deviceOf(user.name) : null;
            if (ex.device == null) {
                session.sendAuth(swcr(2, ex.challenge, "", ""));
            } else {
                ByteArrayOutputStream out = header(5, 0x307, 2);
                writeString(out, "");
                writeString(out, ex.challenge);
                writeString(out, "");
                writeString(out, "");
                writeString(out, KeyService.verifier(ex.challenge, ex.device));
                session.sendAuth(out.toByteArray());
            }
        } else if (id == 3) {
            String question = new BigInteger(ex.challenge).toString(16).toUpperCase();
            String pinHash = new BigInteger(1, KeyService.sha1(user.keyPin.getBytes(StandardCharsets.US_ASCII))).toString(16).toUpperCase();
            if (ex.device != null ? !session.getState().keyService.verify(user.name, ex.challenge, fields.get(2))
                    : !KeyService.ocra(user.keySecret, user.keyCounter + 1, question, pinHash).equals(fields.get(2))) {
                session.sendAuth(swcr(4, "", "", "FAILED"));
                return;
            }
            user.keyCounter++;
            session.sendAuth(swcr(4, "", "", "PASSED"));
            session.putValue("auth.passed", Boolean.TRUE);
            LoginHandlers.logon(session, ex.logon);
        }
    }

    private static byte[] xyz(int id, String... fields) throws IOException {
        ByteArrayOutputStream out = header(1, 777, id);
        writeString(out, "");
        for (int i = 0; i < 9; i++) {
            writeString(out, i < fields.length ? fields[i] : "");
        }
        return out.toByteArray();
    }

    private static byte[] swcr(int id, String challenge, String userName, String result) throws IOException {
        ByteArrayOutputStream out = header(1, 0x307, id);
        writeString(out, "");
        writeString(out, challenge);
        writeString(out, userName);
        writeString(out, result);
        return out.toByteArray();
    }

    private static ByteArrayOutputStream header(int version, int type, int id) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ints(version, type, 1, id));
        return out;
    }

    private static byte[] ints(int... values) {
        byte[] out = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            out[i * 4] = (byte) (values[i] >>> 24);
            out[i * 4 + 1] = (byte) (values[i] >>> 16);
            out[i * 4 + 2] = (byte) (values[i] >>> 8);
            out[i * 4 + 3] = (byte) values[i];
        }
        return out;
    }

    /** A length, the ASCII bytes, zeros to a multiple of 4. */
    private static void writeString(ByteArrayOutputStream out, String value) throws IOException {
        byte[] data = value.getBytes(StandardCharsets.US_ASCII);
        out.write(ints(data.length));
        out.write(data);
        out.write(new byte[(4 - data.length % 4) % 4]);
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        in.skipBytes((4 - data.length % 4) % 4);
        return new String(data, StandardCharsets.US_ASCII);
    }

    /** The number's bytes without leading zeros. */
    private static byte[] bytes(BigInteger value) {
        return KeyService.strip(value.toByteArray());
    }
}
