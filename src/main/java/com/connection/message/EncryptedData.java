/*
 * Wraps a plain text for sending as a message with no type code, and can also carry an encrypted
 * form of it. The payload holds only the plain text and its length. The cipher text matters only
 * for signing, where needsSigning and signBody both depend on whether it is non-blank.
 */
package com.connection.message;

import com.connection.connect.OutgoingMessage;
import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

public class EncryptedData extends FixUtils implements OutgoingMessage
{
    private final String plainText;
    private final String cipherText;
    
    @Override
    public String getPayload()
    {
        return buildMessage(null);
    }

    @Override
    public boolean needsSigning()
    {
        return BaseUtils.isNotBlank(cipherText);
    }
    
    @Override
    public String signBody(String decodedText) {
        // When the cipher text is non-blank the body is replaced by it with an "[ENCRYPTED]:"
        // prefix; otherwise the decoded text passes through unchanged.
        return BaseUtils.isNotBlank(cipherText) ? "[ENCRYPTED]:" + cipherText : decodedText;
    }

    public EncryptedData(String text, String encryptedText)
    {
        plainText = text;
        cipherText = encryptedText;
    }

    @Override
    protected void appendFields(StringBuffer payload)
    {
        // plainText must not be null, since its length is read here; tag 90 gives the character
        // count of tag 91, e.g. "abc" writes 3.
        appendField(payload, 90, String.valueOf(plainText.length()));
        appendField(payload, 91, plainText);
    }

    @Override
    public void setNeedsSigning(boolean b) {
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    protected void onEncodingError() {        
    }

    @Override
    public boolean needsCompression() {
        return false;
    }

    @Override
    public boolean isSecureChannel() {
        return false;
    }

    @Override
    public long getSequenceNumber() {
        return Long.MAX_VALUE;
    }

    @Override
    public String getLabel() {
        return null;
    }

}
