/*
 * Reversible byte scrambling keyed by an 8-byte array, plus the hex conversion used by BaseUtils.
 * Encoding puts four random bytes in front, so the same string encodes differently on each call,
 * and decoding removes them again.
 */
package com.connection.util;

import java.util.Random;

public class XorCodec {
    private static final Random random = new Random();

    public static byte[] encodeKeyed(String str, byte[] fixedRandom) {
        // Chaining starts from key byte 7, and each output byte becomes the previous value for the
        // next one. fixedRandom needs at least 8 bytes.
        byte prev = fixedRandom[7];
        byte[] bStr = new byte[str.length()];
        for (int i = 0; i < str.length(); i++) {
            // Keeps only the low 8 bits of each char.
            bStr[i] = (byte) str.charAt(i);
        }
        byte[] bStr2 = withRandomPrefix(bStr);
        byte[] result = new byte[bStr2.length];
        for (int i2 = 0; i2 < result.length; i2++) {
            // Each byte has the previous output byte subtracted and is then XORed with key byte i
            // mod 8.
            byte prev2 = (byte) ((bStr2[i2] - prev) ^ fixedRandom[i2 % 8]);
            result[i2] = prev2;
            prev = prev2;
        }
        return result;
    }

    public static String decodeKeyed(byte[] encryptedBytes, byte[] fixedRandom) {
        int length = encryptedBytes.length;
        StringBuffer decoded = new StringBuffer(length * 2);
        byte prev = fixedRandom[7];
        int i = 0;
        while (i < length) {
            int j = i % 8;
            byte b = encryptedBytes[i];
            // Reverses the encoding step: XOR with the same key byte, then add back the previous
            // encrypted byte.
            decoded.append((char) ((byte) ((fixedRandom[j] ^ b) + prev)));
            i++;
            prev = b;
        }
        // drop the 4 random prefix bytes
        decoded.delete(0, 4);
        return decoded.toString();
    }

    private static byte[] withRandomPrefix(byte[] source) {
        byte[] prefix = new byte[4];
        fillRandom(prefix);
        byte[] result = new byte[(source.length + prefix.length)];
        System.arraycopy(prefix, 0, result, 0, prefix.length);
        System.arraycopy(source, 0, result, prefix.length, source.length);
        return result;
    }

    public static void fillRandom(byte[] array) {
        int i = 0;
        int length = array.length;
        while (i < length) {
            int rand = random.nextInt();
            // Each nextInt fills up to four bytes, low byte first. A 6-byte array therefore uses
            // two ints, the second supplying only 2 bytes.
            for (int j = Math.min(length - i, 4); j > 0; j--) {
                byte b = (byte) rand;
                array[i] = b;
                rand >>= 8;
                i++;
            }
        }
    }

    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        // Null or fewer than two characters yield null. An odd trailing digit is ignored, and
        // non-hex text throws NumberFormatException.
        if (hex.length() < 2) {
            return null;
        }
        byte[] bytes = new byte[(hex.length() / 2)];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, (i * 2) + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHex(byte[] in) {
        if (in == null) {
            return null;
        }
        int length = in.length;
        StringBuffer out = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            // Values below 16 get a leading zero so each byte gives two digits: {0x0A, 0xFF}
            // becomes "0AFF".
            if ((in[i] & 255) < 16) {
                out.append('0');
            }
            out.append(Integer.toHexString(in[i] & 255));
        }
        return out.toString().toUpperCase();
    }
}
