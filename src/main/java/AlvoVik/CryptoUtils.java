/*
 * Static byte helpers for the key's crypto: hashing through MessageDigest, hex parsing,
 * leading-zero stripping passed on to ProtocolUtil, and XOR of two arrays.
 */
package AlvoVik;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Byte helpers of the key's crypto.
 */
final class CryptoUtils {

    static byte[] digest(String algorithm, byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm).digest(data);
    }

    /**
     * @param hex hex digits; an odd count is read with a leading 0
     */
    static byte[] hexToBytes(String hex) {
        // Example: "abc" becomes "0abc" and parses to {0x0a, 0xbc}; a non-hex digit makes
        // Integer.parseInt throw NumberFormatException.
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static byte[] stripLeadingZeros(byte[] data) {
        return ProtocolUtil.stripLeadingZeros(data);
    }

    /**
     * Both arrays need at least length bytes, or the loop throws ArrayIndexOutOfBoundsException;
     * any bytes past length are ignored.
     */
    static byte[] xorBytes(byte[] a, byte[] b, int length) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }
}
