package com.ib.settings;

import android.text.TextUtils;

import com.ib.util.ByteCodec;

/**
 * Maintains a string in encrypted form in memory which can be accessed by calling <code>getDecryptedValue()</code>
 * To set a new value to be decrypted later simply call <code>setValue()</code>
 */
public class SecureString {

    private String value;

    public SecureString(String value) {
        setValue(value);
    }

    public SecureString() {
    }

    /**
     * Provides this string in decrypted text format
     * @return The string in decrypted text format, or null if value hasn't been set
     */
    public String getDecryptedValue() {
        if (value != null) {
            return ByteCodec.deobfuscate(ByteCodec.hexToBytes(value), AppContext.getEnvironment().getKeyBytes());
        } else {
            return null;
        }
    }

    /**
     * Provides this string in encrypted text format
     * @return The string in encrypted text format, or null if value hasn't been set
     */
    public String getEncryptedValue() {
        return value;
    }

    public boolean isNull() {
        return value == null;
    }

    /**
     * Sets the plain text value to be encrypted and stored in this object
     * @param newValue The unencrypted string to be stored here
     */
    public void setValue(String newValue) {
        // Empty or null input clears the value, so getDecryptedValue then returns null, not "".
        if (!TextUtils.isEmpty(newValue)) {
            value = ByteCodec.bytesToHex(ByteCodec.obfuscate(newValue, AppContext.getEnvironment().getKeyBytes()));
        } else {
            value = null;
        }
    }

    /**
     * Stores already-encoded text as is, with no re-encoding. Used to restore a value read back
     * from storage.
     */
    public SecureString withEncryptedValue(String encryptedValue) {
        this.value = encryptedValue;
        return this;
    }
}
