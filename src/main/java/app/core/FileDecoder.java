package app.core;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 coding of file and field contents.
 */
public class FileDecoder {

    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }

    public static String decode(String data) {
        return data == null ? null : new String(Base64.decode(data, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String encodeBase64(String data) {
        return data == null ? null : encodeBase64(data.getBytes(StandardCharsets.UTF_8));
    }
}
