/*
 * Converts between text and Base64: text is encoded as UTF-8 with the standard encoder, and
 * decoded with the MIME decoder, then read back as UTF-8.
 */
package app.core;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 for the stored and encrypted texts; texts go as UTF-8.
 */
public class Base64Codec {

    public static String encode(String text) {
        return encodeBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String encodeBytes(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static String decode(String encoded) {
        return new String(decode(encoded.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.UTF_8);
    }

    public static String decodeText(String encoded) {
        return decode(encoded);
    }

    /**
     * The MIME decoder skips line breaks and other characters outside the Base64 alphabet.
     */
    public static byte[] decode(byte[] encoded) {
        return Base64.getMimeDecoder().decode(encoded);
    }
}
