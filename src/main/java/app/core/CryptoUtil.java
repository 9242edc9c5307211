/*
 * Converts strings with XorCodec keyed by the default app name's bytes: encrypt returns hex,
 * decrypt passes the keyed bytes to Base64Codec.decode, and encryptRaw parses hex before keyed
 * decoding.
 */
package app.core;

import app.control.Control;
import com.connection.util.XorCodec;

public class CryptoUtil {
    public static String encrypt(String s) {
        return XorCodec.bytesToHex( XorCodec.encodeKeyed( s, Control.getDefaultAppName().getBytes() ) );
    }

    public static String decrypt(String s) {
        byte[] b = XorCodec.encodeKeyed( s, Control.getDefaultAppName().getBytes() );
        return new String(Base64Codec.decode(b));
    }
    
    public static String encryptRaw(String s) {
        byte[] b = Control.getDefaultAppName().getBytes();
        return XorCodec.decodeKeyed( XorCodec.hexToBytes( s ), b );
    }
}
