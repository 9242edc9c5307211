/*
 * Supplies the field codec for PersistentList. On write, each field is turned into bytes by
 * AppLog.toBytes and Base64 encoded; on read, it is decoded back to text with
 * Base64Codec.decodeText. The two methods must stay inverse.
 */
package atws.shared.persistent;

import app.core.AppLog;
import app.core.Base64Codec;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public abstract class EncryptingPersistentStorage<T> extends PersistentList<T> {
    @Override
    protected String decodeField(String field) throws UnsupportedEncodingException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        return Base64Codec.decodeText(field);
    }

    @Override
    protected String encodeField(String field) throws UnsupportedEncodingException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        return Base64Codec.encodeBytes(AppLog.toBytes(field));
    }
}
