/*
 * Provides static arithmetic and crypto helpers for an SRP-style login and for local secret
 * storage. generateK turns the salt, key string and server data into x with hashWithSeparator,
 * gets u from computeU and hands both to computeSessionProof, which raises a derived base to a +
 * u·x modulo N and hashes the result. computeM1 then hashes N, g, the key string, salt, A, B and
 * that value into the client proof. Numbers move between methods as hex strings or BigIntegers and
 * are reduced to unsigned bytes before hashing. The other helpers hash strings or byte arrays,
 * AES-CBC encrypt and decrypt with a key and IV derived from strings, and stretch a pin with
 * scrypt.
 */
package AlvoVik;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class ProtocolUtil {

    /**
     * Used by the BigInteger and HMAC helpers, which report failures here before returning null;
     * the AES and pin methods log through the Logger2 passed to them instead.
     */
    protected static final Logger LOG = Logger.getLogger("ProtocolUtilWeb");

    /*
    * Trims leading 0s in a byte array
    */
    static byte[] stripLeadingZeros(byte[] number) {

        // BigInteger.toByteArray adds a 0x00 sign byte when the top bit is set, e.g. 200 becomes
        // {0x00, 0xC8}, and this strips it to {0xC8}. Arrays that are empty or start non-zero are
        // returned as the same instance, not a copy.
        if (number.length == 0 || number[0] != 0) {
            return number;
        }

        final int len = number.length;

        // Starts at 1 because index 0 is already known to be zero; for {0, 0, 5, 7} the loop stops
        // at i = 2 and {5, 7} is returned.
        int i = 1;
        while (i < len && number[i] == 0) {
            i++;
        }

        // For an all-zero input such as {0, 0}, i reaches len and a zero-length array is returned.
        byte[] newArray = new byte[len - i];
        System.arraycopy(number, i, newArray, 0, len - i);
        return newArray;
    }

    /**
     * Returns the HMAC-SHA256 of data under secretKey, or null if the platform lacks the
     * algorithm; a key the Mac rejects surfaces as InvalidKeyException.
     */
    static byte[] hmacSha256(final byte[] secretKey, final byte[] data)
            throws InvalidKeyException {

        final Mac mac;
        try {
            mac = Mac.getInstance("HmacSHA256");
        }
        catch (NoSuchAlgorithmException e) {
            LOG.severe("exception on hmacSHA256 " + e);
            return null;
        }

        mac.init(new SecretKeySpec(secretKey, "HmacSHA256"));

        return mac.doFinal(data);
    }

    /**
     * Returns the session value from computeSessionProof, or null if any step inside the try
     * blocks throws; hash names the MessageDigest used for u and the session value, while x is
     * always SHA-1.
     */
    static BigInteger generateK(String ibKey, String serverReplyData, String clientA,
                                String clientB, String salt, String N,
                                String g, String salt_y, String hash) {
        // byteX stays null if hashing fails, which makes the BigInteger built from it throw and
        // the method return null. The salt parse that follows sits outside both try blocks, so a
        // non-hex salt throws NumberFormatException to the caller.
        byte[] byteX = null;

        //1. x = SHA1(salt, SHA1(ibKey, ":", serverReplyData))
        BigInteger bigIntegerx = new BigInteger(salt, 16);

        // The salt's sign byte is stripped so x is hashed over its unsigned bytes.
        try {
            byteX = hashWithSeparator(stripLeadingZeros(bigIntegerx.toByteArray()), ibKey,
                    serverReplyData);
        }
        catch (Exception e) {
            LOG.severe("computeX generateK" + e);
        }
        //2. computing the session key from x
        try {

            // One digest instance serves computeU and computeSessionProof: computeU runs first as
            // an argument, and its digest() call resets the instance before computeSessionProof
            // reuses it.
            MessageDigest messageDigest = MessageDigest.getInstance(hash);
            // Read as unsigned so x is never negative, whatever its first bit.
            BigInteger l = new BigInteger(1, byteX);

            //3. Finding S (clientA, salt_y, N, g, u, l)

            BigInteger S = computeSessionProof(messageDigest, clientA, salt_y, N, g,
                    computeU(clientB, salt_y, messageDigest), l);

            return S;


        }
        catch (Exception e) {
            LOG.severe("generateK: exception " + e);
            return null;
        }


    }

    /**
     * Encodes both strings as US-ASCII; String.getBytes replaces non-ASCII characters with '?', so
     * different non-ASCII inputs can hash alike.
     */
    static byte[] hashWithSeparator(byte[] salt_x, String ibKey, String serverResponse)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {

        return hashWithSeparator(salt_x, ibKey.getBytes("US-ASCII"),
                serverResponse.getBytes("US-ASCII"));

    }

    /**
     * Computes SHA-1(salt_x || SHA-1(b || ':' || p)); the separator keeps inputs such as "ab"+"c"
     * and "a"+"bc" apart.
     */
    private static byte[] hashWithSeparator(byte[] salt_x, byte[] b, byte[] p)
            throws NoSuchAlgorithmException {

        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");

        sha1.update(b, 0, b.length);
        sha1.update((byte) ':');
        sha1.update(p, 0, p.length);

        // digest() resets the instance, so the second pass starts from an empty state without a
        // new getInstance.
        byte[] h1 = sha1.digest();

        sha1.update(salt_x, 0, salt_x.length);
        sha1.update(h1, 0, h1.length);

        return sha1.digest();

    }


    /**
     * u is the unsigned hash of A's bytes and then B's, both parsed from hex, so the order
     * matters; the digest must hold no pending data when passed in, and it is reset on return so
     * callers can reuse it.
     */
    static BigInteger computeU(String A, String B, MessageDigest sha1) {

        //computing U as the hash of both values

        BigInteger hexA = new BigInteger(A, 16);
        BigInteger hexB = new BigInteger(B, 16);
        sha1.update(stripLeadingZeros(hexA.toByteArray()));
        sha1.update(stripLeadingZeros(hexB.toByteArray()));
        byte[] digest;
        digest = sha1.digest();
        BigInteger u = new BigInteger(1, digest);

        return u;
    }

    /**
     * Returns H((s − 3·g^l mod N)^(a + u·l) mod N) as an unsigned number, the SRP-6 client session
     * formula with multiplier 3, where s plays B and l plays x. Example with N = 0x17, g = 5, s =
     * 0xA, l = 2, a = 1, u = 1: g^l mod N = 2, base = 10 − 6 = 4, exponent = 3, 4^3 mod 23 = 18,
     * so the byte {0x12} is hashed.
     */
    static BigInteger computeSessionProof(MessageDigest sha1, String a, String s,
                                                 String N, String g, BigInteger u, BigInteger l) {

        byte[] sessionKey;

        BigInteger three = new BigInteger("3");
        BigInteger big_a = new BigInteger(a, 16);// A's Value
        BigInteger big_s = new BigInteger(s, 16);// B's Value
        BigInteger big_g = new BigInteger(g, 16);//g
        BigInteger big_n = new BigInteger(N, 16);//N
        // The subtraction is not reduced and can go negative; BigInteger.modPow with a positive
        // modulus still returns a value in [0, N).
        BigInteger computedSecret = big_s.subtract((three.multiply(big_g.modPow(l, big_n))));

        byte[] big_k = ProtocolUtil.stripLeadingZeros(computedSecret.modPow((big_a.add(u.multiply(l))), big_n).toByteArray());

        sha1.update(big_k);

        sessionKey = sha1.digest();

        return new BigInteger(1, sessionKey);
    }

    /**
     * Builds the client proof H(H(N) xor H(g), H(ibKey), salt, A, B, K), feeding each number as
     * unsigned minimal bytes; any exception, including a bad hex string, yields null.
     */
    static BigInteger computeM1(String ibKey, String a, String b, String N, String g,
                                       BigInteger salt_x, BigInteger K, String hash) {

        try {
            BigInteger M1 = null;
            MessageDigest sha1 = MessageDigest.getInstance(hash);
            BigInteger big_a = new BigInteger(a, 16);
            BigInteger big_B = new BigInteger(b, 16);
            BigInteger big_g = new BigInteger(g, 16);
            BigInteger big_n = new BigInteger(N, 16);

            // digest(byte[]) updates and finishes in one call, leaving the instance reset for the
            // next hash.
            final byte[] hI = sha1.digest(ibKey.getBytes("US-ASCII"));
            final byte[] hN = sha1.digest(stripLeadingZeros(big_n.toByteArray()));

            //xor = hN ^ hG;
            final byte[] hG = sha1.digest(stripLeadingZeros(big_g.toByteArray()));
            // hN and hG come from the same digest, so both have the same length.
            final byte[] xor = CryptoUtils.xorBytes(hN, hG, hN.length);

            //M1 = H(xor, hI, salt, a, b, K);
            sha1.update(xor);
            sha1.update(hI);
            sha1.update(stripLeadingZeros(salt_x.toByteArray()));
            sha1.update(stripLeadingZeros(big_a.toByteArray()));
            sha1.update(stripLeadingZeros(big_B.toByteArray()));
            sha1.update(stripLeadingZeros(K.toByteArray()));

            M1 = new BigInteger(1, sha1.digest());
            return M1;
        }
        catch (Exception e) {
            LOG.severe("Exception from computeM1 : " + e);
            return null;
        }
    }

    /**
     * Converts a decimal string to lowercase hex without padding, e.g. "255" to "ff" and "-10" to
     * "-a"; the concatenation turns null into the text "null", which fails with
     * NumberFormatException.
     */
    static String decimalToHex(String decimal) {

        BigInteger bigDecimal = new BigInteger("" + decimal, 10);

        return bigDecimal.toString(16);
    }

    /**
     * Hashes the strings' bytes in order and returns lowercase hex; the name is matched
     * case-insensitively, and the HMAC-style names select the same plain digest with no key
     * involved.
     */
    static String hashStrings(final String hash, String[] data) throws NoSuchAlgorithmException {

        final MessageDigest messageDigest;
        switch (hash.toUpperCase()) {
            case "SHA1":
            case "SHA-1":
            case "HMACSHA1":
                messageDigest = MessageDigest.getInstance("SHA-1");
                break;
            case "SHA256":
            case "SHA-256":
            case "HMACSHA256":
                messageDigest = MessageDigest.getInstance("SHA-256");
                break;
            case "SHA384":
            case "SHA-384":
            case "HMACSHA384":
                messageDigest = MessageDigest.getInstance("SHA-384");
                break;
            case "SHA512":
            case "SHA-512":
            case "HMACSHA512":
                messageDigest = MessageDigest.getInstance("SHA-512");
                break;
            case "MD5":
            case "HMACMD5":
                messageDigest = MessageDigest.getInstance("MD5");
                break;
            default:
                // Error is not an Exception, so catch (Exception) blocks do not stop it.
                throw new Error("Invalid hash");
        }

        for (String datum : data) {
            // getBytes() uses the platform default charset, so non-ASCII input can hash
            // differently across platforms.
            messageDigest.update(datum.getBytes());
        }

        byte[] digest = messageDigest.digest();

        BigInteger bigInt = new BigInteger(1, digest);

        // BigInteger drops leading zero nibbles, so a digest starting with 0x0A gives a string
        // starting "a", and the length can fall short of twice the digest size.
        return bigInt.toString(16);
    }

    /**
     * Uses the same digest selection as hashStrings but over byte arrays; each array passes
     * through CryptoUtils.stripLeadingZeros before it is fed in, and the output has the same
     * unpadded lowercase hex form.
     */
    static String hashBytes(final String hash, final byte[][] data) throws NoSuchAlgorithmException {

        final MessageDigest messageDigest;
        switch (hash.toUpperCase()) {
            case "SHA1":
            case "SHA-1":
            case "HMACSHA1":
                messageDigest = MessageDigest.getInstance("SHA-1");
                break;
            case "SHA256":
            case "SHA-256":
            case "HMACSHA256":
                messageDigest = MessageDigest.getInstance("SHA-256");
                break;
            case "SHA384":
            case "SHA-384":
            case "HMACSHA384":
                messageDigest = MessageDigest.getInstance("SHA-384");
                break;
            case "SHA512":
            case "SHA-512":
            case "HMACSHA512":
                messageDigest = MessageDigest.getInstance("SHA-512");
                break;
            case "MD5":
            case "HMACMD5":
                messageDigest = MessageDigest.getInstance("MD5");
                break;
            default:
                throw new Error("Invalid hash");
        }

        for (byte[] datum : data) {
            messageDigest.update(CryptoUtils.stripLeadingZeros(datum));
        }

        byte[] digest = messageDigest.digest();

        BigInteger bigInt = new BigInteger(1, digest);

        return bigInt.toString(16);
    }


    /**
     * Encrypts the data string with AES/CBC/PKCS5Padding. The AES key is the first 16 bytes of the
     * SHA-256 hash of the key, the IV the first 16 bytes of the SHA-256 hash of the salt.
     *
     * @param key  the key for the encoding
     * @param data the data to be encoded
     * @param salt the salt for the encoding
     * @return the encoded encrypted data, or null if key, salt, key spec or cipher is missing
     */
    static String aesEncrypt(final String key, final String data, final String salt,
                                    Logger2 storage) {
        if (key == null) {
            storage.log("ProtocolUtil", 1, "key must not be null");
            return null;
        }

        if (salt == null) {
            storage.log("ProtocolUtil", 1, "salt must not be null");
            return null;
        }

        SecretKeySpec secretKeySpec = null;
        try {
            // Only the first 16 bytes of the key's digest are used, giving an AES-128 key; a
            // failure here leaves the spec null and the method returns null.
            secretKeySpec = new SecretKeySpec(CryptoUtils.digest("SHA-256", key.getBytes("UTF-8")), 0, 16, "AES");
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            storage.logError("ProtocolUtil", "exception", e);
        }

        if (secretKeySpec == null) {
            return null;
        }

        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            storage.logError("ProtocolUtil", "exception", e);
        }

        if (cipher == null) {
            return null;
        }

        try {
            // The IV is likewise taken from the first 16 bytes of the salt's digest, so aesDecrypt
            // can rebuild it from the salt alone.
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec,
                    new IvParameterSpec(CryptoUtils.digest("SHA-256", salt.getBytes("UTF-8")), 0, 16));
        }
        catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
                | UnsupportedEncodingException e) {
            storage.logError("ProtocolUtil", "exception", e);
        }

        // If doFinal throws, the exception is logged and this zero-length array is what gets
        // encoded.
        byte[] encrypted = new byte[0];
        try {
            encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        }
        catch (IllegalBlockSizeException | BadPaddingException e) {
            storage.logError("ProtocolUtil", "exception", e);
        }

        // Encoded with storage.encodeBase64, which matches the storage.decodeBase64 call in
        // aesDecrypt.
        return storage.encodeBase64(encrypted);
    }

    /**
     * This method decrypts a string value using AES. The string is encrypted with the salt,
     * key and with specific padding/modes, so the values used to decrypt needs to match those used
     * in encryption
     *
     * @param salt             salt used in encryption
     * @param key              key used in encryption
     * @param encryptedCredStr string to decrypt, encoded with AES
     * @return decrypted string
     * @throws UnsupportedEncodingException UnsupportedEncodingException
     */
    static String aesDecrypt(final String key, final String salt,
                                    String encryptedCredStr, Logger2 storage)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {


        SecretKeySpec skeySpec;

        // Derives the key exactly as aesEncrypt does, so only the same key string decrypts; unlike
        // aesEncrypt, every failure here is thrown rather than logged.
        skeySpec = new SecretKeySpec(CryptoUtils.digest("SHA-256", key.getBytes("UTF-8")), 0, 16, "AES");


        final Cipher cipher;
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");


        IvParameterSpec iv = new IvParameterSpec(CryptoUtils.digest("SHA-256", salt.getBytes("UTF-8")), 0, 16);

        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

        // A wrong key or salt usually shows up as BadPaddingException from doFinal, because the
        // PKCS5 padding check fails.
        byte[] encrypted_bytes = storage.decodeBase64(encryptedCredStr);

        byte[] decrypted_bytes = cipher.doFinal(encrypted_bytes);

        return new String(decrypted_bytes, "UTF-8");
    }

    /**
     * The method stretches the pin. The pin stretching technique uses the scrypt algorithm with
     * parameters to generate a key
     *
     * @param debugLog enables the debug log
     * @param pin      the plain text pin to be stretched
     * @param salt     the salt
     * @return key derived from password using scrypt
     * @throws UnsupportedEncodingException UnsupportedEncodingException
     * @throws GeneralSecurityException     GeneralSecurityException
     */
    static BigInteger stretchPin(boolean debugLog, String pin, String salt, Logger2 logger)
            throws UnsupportedEncodingException, GeneralSecurityException {
        if (debugLog) {
            logger.log("ProtocolUtil", 1, "getPinStretched() called");
        }

        BigInteger pinStretched = null;
        byte[] pinStretchedBytes;

        // The pin uses the platform default charset while the salt is encoded as UTF-8, so a
        // non-ASCII pin can stretch differently across platforms.
        final byte[] pinBytes = pin.getBytes();
        final byte[] saltBytes = salt.getBytes("UTF-8");

        // The elapsed time is logged at level 1 whether or not debugLog is set.
        final long startTime = System.currentTimeMillis();

        pinStretchedBytes = SCryptKdf.scrypt(pinBytes, saltBytes, 1024, 8, 1, 64);
        logger.log("ProtocolUtil", 1, "time taken to stretch pin = "
                + (System.currentTimeMillis() - startTime) + "ms");

        // The signed BigInteger constructor is used, so output whose first byte is 0x80 or higher
        // gives a negative number.
        pinStretched = new BigInteger(pinStretchedBytes);
        return pinStretched;
    }

    /**
     * Trims leading 0s in a string
     *
     * @param data an arbitrary string
     * @return the data string with 0s trimmed from the left-hand side
     */
    static String trimLeadingZeros(String data) {

        // For example, "00a1" returns "a1" and "000" returns the empty string, while a string not
        // starting with '0' is returned unchanged.
        if (data.length() == 0 || data.charAt(0) != '0') {
            return data;
        }

        final int len = data.length();

        int i = 0;
        while (i < len && data.charAt(i) == '0') {
            i++;
        }

        return data.substring(i);
    }
}
