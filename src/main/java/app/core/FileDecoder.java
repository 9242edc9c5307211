/*
 * Static Base64 helpers that delegate to Base64Codec. The byte encode turns the encoded text into
 * US-ASCII bytes. The two String overloads return null for null input without calling the codec.
 */
package app.core;

import java.nio.charset.StandardCharsets;

/**
 * Base64 coding of file and field contents, through Base64Codec.
 */
public class FileDecoder {

    public static byte[] encode(byte[] data) {
        return Base64Codec.encodeBytes(data).getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] decode(byte[] data) {
        return Base64Codec.decode(data);
    }

    public static String decode(String data) {
        return data == null ? null : Base64Codec.decode(data);
    }

    public static String encodeBase64(byte[] data) {
        return Base64Codec.encodeBytes(data);
    }

    public static String encodeBase64(String data) {
        return data == null ? null : Base64Codec.encode(data);
    }
}
