/*
 * Turns a string into a keyed byte array and back, and converts bytes to and from hex text.
 * Encoding puts four random bytes in front, then chains each output byte to the previous one
 * through subtraction and XOR with an 8-byte key. Decoding runs the chain in reverse and drops the
 * four prefix characters, so the same string and key give different bytes on each call yet decode
 * to the same string.
 */
package com.ib.util;

import java.util.Random;

public class ByteCodec {

    private static final Random random = new Random();

    /**
     * key must hold at least 8 bytes; only key[0..7] are read, and key[7] seeds the chain.
     * Example: key[7]=3, key[0]=5 and first byte 10 give (10-3)^5 = 2.
     */
    public static byte[] obfuscate(String s, byte[] key) {
        byte[] output;

        byte prevEn = key[7];
        {
            byte[] bytes = new byte[s.length()];
            {
                for (int i = 0; i < s.length(); i++) {
                    bytes[i] = (byte) s.charAt(i);
                }
            }
            byte[] inByte = prependRandomPrefix(bytes);
            output = new byte[inByte.length];

            // each output byte is chained to the previous output byte
            for (int i = 0; i < inByte.length; i++) {
                prevEn = (byte) ((inByte[i] - prevEn) ^ key[i % 8]);
                output[i] = prevEn;
            }
        }
        return output;
    }

    /**
     * Each step is (byte ^ key) + previous encoded byte; for the example above, (2^5)+3 = 10.
     */
    public static String deobfuscate(byte[] array, byte[] key) {
        int aLen = array.length;
        StringBuffer buf = new StringBuffer(aLen * 2);
        byte prevOut = key[7];

        for (int i = 0; i < aLen; i++) {
            byte prevEn = prevOut;
            prevOut = array[i];
            char newEn = (char) (byte) ((array[i] ^ key[i % 8]) + prevEn);
            buf.append(newEn);
        }
        // Removes the four characters that came from the random prefix.
        buf.delete(0, 4);
        return buf.toString();
    }

    private static byte[] prependRandomPrefix(byte[] bytes) {
        byte[] ivBytes = new byte[4];
        fillRandom(ivBytes);
        byte[] combined = new byte[ivBytes.length + bytes.length];
        System.arraycopy(ivBytes, 0, combined, 0, ivBytes.length);
        System.arraycopy(bytes, 0, combined, ivBytes.length, bytes.length);
        return combined;
    }

    /**
     * Each nextInt supplies up to four bytes, lowest byte first; 6 bytes take two calls, and the
     * second call fills two bytes.
     */
    public static void fillRandom(byte[] data) {
        int len = data.length;
        int i = 0;
        while (i < len) {
            int rnd = random.nextInt();
            for (int n = Math.min(len - i, 4); n-- > 0; rnd >>= 8) {
                data[i++] = (byte) rnd;
            }
        }
    }



    public static byte[] hexToBytes(String hexString) {
        byte[] array = null;

        if (hexString == null) return array;
        // Null, or fewer than two characters, gives null; an odd length drops the last character,
        // so "ABC" gives the single byte 0xAB.
        if (hexString.length() < 2) return array;

        byte[] array2 = new byte[hexString.length() / 2];
        for (int i = 0; i < array2.length; i++) {
            String substring = hexString.substring(i * 2, i * 2 + 2);
            array2[i] = (byte) Integer.parseInt(substring, 16);
        }

        return array2;
    }


    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }

        final int l = data.length;

        StringBuffer hexString = new StringBuffer(l);

        for (int i = 0; i < l; i++) {
            // Values below 16 are padded to two digits, so 10 becomes "0A" after upper-casing.
            if ((data[i] & 0xFF) < 16) hexString.append('0');

            hexString.append(Integer.toHexString(data[i] & 0xFF));
        }

        return hexString.toString().toUpperCase();
    }

}
