/*
 * Runs a password exchange built on modular exponentiation over message type 777, keeping its
 * numbers in AuthSession between steps. handle dispatches on the message id. A client hello (id 2)
 * supplies a modulus and a base, and the client answers with id 3 carrying base^secret mod
 * modulus. Server parameters (id 4) supply two more numbers, from which the client derives the
 * shared session key and answers with id 5 carrying a proof hash. An auth result (id 6) then ends
 * the exchange, retries it or fails it. These messages use their own big-endian, 4-byte-aligned
 * encoding through readInt2, readString2 and their write counterparts.
 */
package com.connection.auth2;

import com.connection.util.AppLog;
import com.connection.util.BaseUtils;
import com.connection.util.BigNum;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;

public class XyzAuthMessage extends AuthenticationMessage {
    /**
     * Static switch shared by every instance; while it is on, a PASSED result is handled as
     * NEEDSSL.
     */
    private static boolean forceSsl = false;
    /**
     * The nine string fields occupy fixed wire positions in declaration order. Some accessors
     * below read or write a field other than the one their name suggests.
     */
    private String userId;
    private String sessionKey;
    private String proof;
    private String salt;
    private String clientRandom;
    private String serverRandom;
    private String serverProof;
    private String clientKey;
    private String sessionToken;
    private int msgType = 0;

    public XyzAuthMessage() {
    }

    public XyzAuthMessage(int i) {
        this.msgType = i;
    }

    @Override
    public int getType() {
        return 777;
    }

    @Override
    public int getMsgId() {
        return this.msgType;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getSessionKey() {
        return this.sessionKey;
    }

    /**
     * Returns the fourth wire string, salt, which handleServerParams turns into the pin token.
     */
    public String getServerProof() {
        return this.salt;
    }

    /**
     * Returns the sixth wire string, serverRandom, which handleServerParams turns into the hash
     * token.
     */
    public String getSalt() {
        return this.serverRandom;
    }

    public String getSessionToken() {
        return this.sessionToken;
    }

    public boolean isServerParams() {
        return this.msgType == 5;
    }

    public void setProof(String str) {
        // Stores into clientRandom, the field getHeader prints for id 3.
        this.clientRandom = str;
    }

    public void setClientKey(String str) {
        // Stores into serverProof, the field getHeader prints for id 5.
        this.serverProof = str;
    }

    public static boolean toggleForceSsl() {
        // Flips the shared flag and returns its new value, e.g. false becomes true and true is
        // returned.
        boolean toggled = forceSsl ^ true;
        forceSsl = toggled;
        return toggled;
    }

    @Override
    public void reset() {
        this.msgType = 0;
        checkUserName(null);
        this.userId = null;
        this.sessionKey = null;
        this.proof = null;
        this.salt = null;
        this.clientRandom = null;
        this.serverRandom = null;
        this.serverProof = null;
        this.clientKey = null;
        this.sessionToken = null;
    }

    @Override
    public String toString() {
        return getHeader();
    }

    @Override
    public void fromByteArray(byte[] bArr) {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bArr);
        try {
            // Skips three header ints, which toByteArray writes as 1, 777 and 1.
            readInt2(byteArrayInputStream);
            readInt2(byteArrayInputStream);
            readInt2(byteArrayInputStream);
            this.msgType = readInt2(byteArrayInputStream);
            checkUserName(readString2(byteArrayInputStream));
            // The nine strings follow in the order toByteArray writes them; changing either side
            // alone shifts every later field.
            this.userId = readString2(byteArrayInputStream);
            this.sessionKey = readString2(byteArrayInputStream);
            this.proof = readString2(byteArrayInputStream);
            this.salt = readString2(byteArrayInputStream);
            this.clientRandom = readString2(byteArrayInputStream);
            this.serverRandom = readString2(byteArrayInputStream);
            this.serverProof = readString2(byteArrayInputStream);
            this.clientKey = readString2(byteArrayInputStream);
            this.sessionToken = readString2(byteArrayInputStream);
            getMsgId();
        } catch (Exception e) {
            AppLog.logThrowable("AuthenticationMessageXYZ.fromByteArray: " + AppLog.describeThrowable(e), e);
            // Any read failure clears every field, so a partly parsed message never keeps a mix of
            // new and old values.
            reset();
        }
    }

    @Override
    public byte[] toByteArray() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(8000);
        try {
            writeInt2(byteArrayOutputStream, 1);
            writeInt2(byteArrayOutputStream, 777);
            writeInt2(byteArrayOutputStream, 1);
            writeInt2(byteArrayOutputStream, getMsgId());
            // On send, the user name slot is written empty.
            writeString2(byteArrayOutputStream, "");
            // Null fields go out as zero-length strings, so after a round trip they read back as
            // empty strings, not null.
            writeString2(byteArrayOutputStream, this.userId);
            writeString2(byteArrayOutputStream, this.sessionKey);
            writeString2(byteArrayOutputStream, this.proof);
            writeString2(byteArrayOutputStream, this.salt);
            writeString2(byteArrayOutputStream, this.clientRandom);
            writeString2(byteArrayOutputStream, this.serverRandom);
            writeString2(byteArrayOutputStream, this.serverProof);
            writeString2(byteArrayOutputStream, this.clientKey);
            writeString2(byteArrayOutputStream, this.sessionToken);
        } catch (Throwable th) {
            AppLog.logError("AuthenticationMessageXYZ.toByteArray: " + AppLog.describeThrowable(th));
        }
        return byteArrayOutputStream.toByteArray();
    }

    public static int readInt2(InputStream inputStream) throws IOException {
        // Reads exactly four bytes through readBytes2, which throws EOFException if the stream
        // ends first, and combines them big-endian.
        byte[] intBytes = readBytes2(inputStream, 4);
        return bytesToInt2(intBytes);
    }

    public static void writeInt2(OutputStream outputStream, int i) throws IOException {
        outputStream.write(intToBytes2(i));
    }

    // Strings are length-prefixed and padded to a multiple of 4 bytes.
    public static String readString2(InputStream inputStream) throws IOException {
        byte[] lengthBytes = new byte[4];
        inputStream.read(lengthBytes, 0, 4);
        // The prefix is a big-endian length; a negative value is rejected before any bytes are
        // read for the string.
        int length = bytesToInt2(lengthBytes);
        if (length < 0) {
            throw new IOException("Invalid string length: " + length);
        }
        byte[] stringBytes = readBytes2(inputStream, length);
        String value = new String(stringBytes, "US-ASCII");
        // Skips the padding up to the next 4-byte boundary. E.g. length 5 leaves remainder 1, so 3
        // pad bytes are skipped, and the string took 4 + 5 + 3 = 12 bytes.
        int remainder = length % 4;
        if (remainder > 0) {
            inputStream.read(lengthBytes, 0, 4 - remainder);
        }
        return value;
    }

    private static byte[] readBytes2(InputStream inputStream, int length) throws IOException {
        // Buffers start at no more than 8192 bytes, so a large declared length is not allocated up
        // front.
        int chunk = Math.min(length, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int remaining = length;
        // The loop keeps reading until exactly length bytes have arrived, because a single read
        // may return fewer.
        while (remaining > 0) {
            int n = inputStream.read(buf, 0, Math.min(remaining, buf.length));
            if (n < 0) {
                throw new EOFException("Unexpected end of stream");
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public static void writeString2(OutputStream outputStream, String str) throws IOException {
        // Null is written as an empty string, so writeString2 and readString2 cannot carry null.
        if (str == null) {
            str = "";
        }
        byte[] bytes = str.getBytes("US-ASCII");
        outputStream.write(intToBytes2(bytes.length));
        outputStream.write(bytes);
        // Pads with zero bytes to the 4-byte boundary that readString2 skips, e.g. a 6-byte string
        // gets 2 pad bytes.
        int length = bytes.length % 4;
        if (length > 0) {
            outputStream.write(new byte[]{0, 0, 0, 0}, 0, 4 - length);
        }
    }

    public static byte[] intToBytes2(int i) {
        // Big-endian: 777, which is 0x309, becomes the bytes 00 00 03 09.
        return new byte[]{(byte) ((i >> 24) & 255), (byte) ((i >> 16) & 255), (byte) ((i >> 8) & 255), (byte) (i & 255)};
    }

    public static int bytesToInt2(byte[] bArr) {
        // Inverse of intToBytes2. Each byte is masked with 255 first, so a negative byte cannot
        // sign-extend over the higher bits; FF FF FF FF gives -1.
        return (bArr[3] & 255) | ((bArr[0] & 255) << 24) | ((bArr[1] & 255) << 16) | ((bArr[2] & 255) << 8);
    }

    @Override
    public String getHeader() {
        // Builds a pipe-separated text summary used by toString and the debug logs. It starts with
        // "0001|", the id and "|", then adds fields per id. E.g. id 3 with clientRandom "ab" gives
        // "0001|3||ab|", and ids outside 1 to 6 give only "0001|<id>|". Null fields print as
        // "null".
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("0001");
        stringBuffer.append("|");
        try {
            stringBuffer.append(Integer.toString(getMsgId()));
            stringBuffer.append("|");
            if (getMsgId() == 1) {
                stringBuffer.append("|");
            } else if (getMsgId() == 2) {
                stringBuffer.append("|");
                stringBuffer.append(this.userId);
                stringBuffer.append("|");
                stringBuffer.append(this.sessionKey);
                stringBuffer.append("|");
                stringBuffer.append(this.proof);
                stringBuffer.append("|");
            } else if (getMsgId() == 3) {
                stringBuffer.append("|");
                stringBuffer.append(this.clientRandom);
                stringBuffer.append("|");
            } else if (getMsgId() == 4) {
                stringBuffer.append("|");
                stringBuffer.append(this.salt);
                stringBuffer.append("|");
                stringBuffer.append(this.serverRandom);
                stringBuffer.append("|");
            } else if (getMsgId() == 5) {
                stringBuffer.append("|");
                stringBuffer.append(this.serverProof);
                stringBuffer.append("|");
            } else if (getMsgId() == 6) {
                stringBuffer.append("|");
                stringBuffer.append(this.clientKey);
                stringBuffer.append("|");
                stringBuffer.append(this.sessionToken);
                stringBuffer.append("|");
            }
        } catch (Exception e) {
            AppLog.logThrowable("AuthenticationMessageXYZ.toMsgString: " + AppLog.describeThrowable(e), e);
        }
        return stringBuffer.toString();
    }

    @Override
    public int getSubtype() {
        // Zero stays zero; any other id maps to (id + 3) × 10, e.g. id 2 gives 50 and id 5 gives
        // 80.
        return (getMsgId() == 0 ? 0 : getMsgId() + 3) * 10;
    }

    @Override
    public void handle(AuthSession authSession, AuthSession.AuthListener authListener) throws UnsupportedEncodingException, DigestException, NoSuchAlgorithmException {
        // Whatever reply a step returns is passed to onMessage. Unknown ids and the auth result
        // pass null.
        int msgId = getMsgId();
        AuthenticationMessage authenticationMessage = null;
        if (msgId == 2) {
            authenticationMessage = handleClientHello(authSession);
        } else if (msgId == 4) {
            authenticationMessage = handleServerParams(authSession);
        } else if (msgId == 6) {
            authenticationMessage = handleAuthResult(authSession, authListener, null);
        } else {
            AppLog.logError("Received unknown msg id " + msgId);
        }
        authListener.onMessage(authenticationMessage);
    }

    private AuthenticationMessage handleAuthResult(AuthSession authSession, AuthSession.AuthListener authListener, AuthenticationMessage authenticationMessage) {
        String sessionToken2 = getSessionToken();
        if (isDebug()) {
            AppLog.logMessage("Received AUTH_RESULT: " + sessionToken2, true);
        }
        // With forceSsl on, a PASSED result takes the NEEDSSL branch instead, which asks the
        // listener to retry.
        if (forceSsl && BaseUtils.areEqual("PASSED", sessionToken2)) {
            sessionToken2 = "NEEDSSL";
        }
        if (BaseUtils.areEqual("PASSED", sessionToken2)) {
            if (isDebug()) {
                AppLog.logMessage("Passed pwd authentication.", true);
            }
            int cardType = authSession.getCardType();
            // Marks the password required for card type 5 in any state, and for card types 6 and
            // up only while the session state is 0.
            if (cardType == 5 || (cardType >= 6 && authSession.getState() == 0)) {
                authSession.setPasswordRequired(true);
            }
            // State 0 ends the exchange here with soft auth marked required. Any other state makes
            // the session send its follow-up state message through the listener.
            if (authSession.getState() == 0) {
                authenticationMessage = null;
                authSession.setSoftAuthRequired(true);
            } else {
                authSession.sendStateMessage(authListener);
            }
        } else if (BaseUtils.areEqual("NEEDSSL", sessionToken2)) {
            if (isDebug()) {
                AppLog.logMessage("Pwd authentication not passed. result=" + sessionToken2, true);
            }
            authSession.setPasswordRequired(true);
            authListener.onRetry();
        } else {
            if (isDebug()) {
                AppLog.logMessage("Pwd authentication not passed. result=" + sessionToken2, true);
            }
            authSession.setPasswordRequired(true);
            authListener.onAuthFailure(AuthSession.AuthFailure.INCORRECT_SECURITY_CODE);
        }
        // Called from handle with a null message, so this returns null on every branch.
        return authenticationMessage;
    }

    private AuthenticationMessage handleServerParams(AuthSession authSession) throws UnsupportedEncodingException, DigestException, NoSuchAlgorithmException {
        if (isDebug()) {
            AppLog.logInfo("Received SERVER_PARAMS");
        }
        // Needs the initial, permanent, soft and fingerprint tokens that handleClientHello stored,
        // plus the session's account key and password. The sixth wire string becomes the hash
        // token and the fourth the pin token, both parsed as hex.
        String salt2 = getSalt();
        String serverProof2 = getServerProof();
        authSession.setHashToken(new BigNum(salt2, 16));
        authSession.setPinToken(new BigNum(serverProof2, 16));
        Hasher create = Hasher.create();
        // Exponent x = hash(pin token bytes, hash(account ":" password)). Leading zero bytes are
        // stripped so the hash input matches the plain number.
        BigNum bigNum = new BigNum(1, computeHash(BigIntegers.stripLeadingZeros(authSession.getPinToken().toBytes()), authSession.getAccountKey(), authSession.getPassword()));
        // u = hash(fingerprint bytes, then hash-token bytes), binding the value sent in the id-3
        // reply to the one just received.
        create.update(BigIntegers.stripLeadingZeros(authSession.getFingerprintToken().toBytes()));
        create.update(BigIntegers.stripLeadingZeros(authSession.getHashToken().toBytes()));
        BigNum bigNum2 = new BigNum(1, create.finish());
        // Fixed multiplier 3, applied to permanent^x before it is subtracted from the hash token.
        BigNum bigNum3 = new BigNum("3");
        // permanent^x mod initial, where x is the password-derived exponent computed above.
        BigNum modPow = authSession.getPermanentToken().modPow(bigNum, authSession.getInitialToken());
        // Raises the hash token less 3 · (permanent^x mod initial) to the power (soft +
        // u·x), mod initial, then hashes the result into the session key. The hasher is reset by
        // each finish, so the update order is part of the result.
        create.update(BigIntegers.stripLeadingZeros(authSession.getHashToken().subtract(bigNum3.multiply(modPow)).modPow(authSession.getSoftToken().add(bigNum2.multiply(bigNum)), authSession.getInitialToken()).toBytes()));
        // The session key is the hash of that shared value, stored on the session as a
        // SessionToken.
        BigNum bigNum4 = new BigNum(1, create.finish());
        authSession.setToken(new SessionToken(bigNum4));
        // Hash of the account key, fed into the proof after the XOR term.
        byte[] finish = create.finish(authSession.getAccountKey().getBytes("US-ASCII"));
        byte[] finish2 = create.finish(BigIntegers.stripLeadingZeros(authSession.getInitialToken().toBytes()));
        // The proof starts with hash(initial) XOR hash(permanent), byte by byte over the length of
        // hash(initial).
        create.update(xorBytes(finish2, create.finish(BigIntegers.stripLeadingZeros(authSession.getPermanentToken().toBytes())), finish2.length));
        // Next come hash(account), the pin token, the fingerprint, the hash token and the session
        // key, in this order, so the order is part of the proof.
        create.update(finish);
        create.update(BigIntegers.stripLeadingZeros(authSession.getPinToken().toBytes()));
        create.update(BigIntegers.stripLeadingZeros(authSession.getFingerprintToken().toBytes()));
        create.update(BigIntegers.stripLeadingZeros(authSession.getHashToken().toBytes()));
        create.update(BigIntegers.stripLeadingZeros(bigNum4.toBytes()));
        BigNum bigNum5 = new BigNum(1, create.finish());
        // The proof is sent back as id 5, encoded by toHexString(16) and placed in the serverProof
        // slot through setClientKey.
        XyzAuthMessage xyzAuthMessage = new XyzAuthMessage(5);
        xyzAuthMessage.setClientKey(bigNum5.toHexString(16));
        if (AuthConfig.isDebugEnabled()) {
            AppLog.logMessage(" AuthenticationMessageXYZ: " + xyzAuthMessage, true);
        }
        return xyzAuthMessage;
    }

    private AuthenticationMessage handleClientHello(AuthSession authSession) {
        String userId2 = getUserId();
        String sessionKey2 = getSessionKey();
        // The id-2 message carries the modulus in userId and the base in sessionKey, both as hex.
        authSession.setInitialToken(new BigNum(userId2, 16));
        authSession.setPermanentToken(new BigNum(sessionKey2, 16));
        // Fresh random secret exponent for this exchange. Only base^secret mod modulus is sent,
        // and the secret stays on the session for handleServerParams.
        authSession.setSoftToken(new BigNum(256, BigIntegers.RND));
        authSession.setFingerprintToken(authSession.getPermanentToken().modPow(authSession.getSoftToken(), authSession.getInitialToken()));
        XyzAuthMessage xyzAuthMessage = new XyzAuthMessage(3);
        // setProof stores the result in clientRandom, the field getHeader prints for id 3.
        xyzAuthMessage.setProof(authSession.getFingerprintToken().toHexString(16));
        if (AuthConfig.isDebugEnabled()) {
            AppLog.logMessage(" AuthenticationMessageXYZ: " + xyzAuthMessage, true);
        }
        return xyzAuthMessage;
    }

    private static byte[] computeHash(byte[] bArr, String str, String str2) throws UnsupportedEncodingException, DigestException, NoSuchAlgorithmException {
        // Account and password are encoded as US-ASCII; the pin-token bytes become the prefix of
        // the second digest.
        return hmacDigest(bArr, str.getBytes("US-ASCII"), str2.getBytes("US-ASCII"));
    }

    // Hashes "first:second", then hashes the prefix followed by that digest.
    private static byte[] hmacDigest(byte[] bArr, byte[] bArr2, byte[] bArr3) throws DigestException, NoSuchAlgorithmException {
        Hasher create = Hasher.create();
        create.update(bArr2);
        // Byte 58 is ':', so the first digest covers "first:second", e.g. "account:password".
        create.update((byte) 58);
        create.update(bArr3);
        byte[] finish = create.finish();
        // Second digest covers the prefix and then the first digest, e.g. pin-token bytes followed
        // by hash("account:password").
        create.update(bArr);
        create.update(finish);
        return create.finish();
    }

    private static byte[] xorBytes(byte[] bArr, byte[] bArr2, int i) {
        // XORs the first i bytes of both arrays, so each must hold at least i bytes; e.g. 0x0F ^
        // 0xFF gives 0xF0.
        byte[] result = new byte[i];
        for (int i2 = 0; i2 < i; i2++) {
            result[i2] = (byte) (bArr[i2] ^ bArr2[i2]);
        }
        return result;
    }
}
