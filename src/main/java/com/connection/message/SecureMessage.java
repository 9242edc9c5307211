/*
 * Carries a text message of type 534, version 8, serialized as the Message2 header followed by the
 * text and ';'. An optional encrypted text changes only signing: when it is non-blank,
 * needsSigning is true and signBody substitutes it for the body. It asks for compression and not
 * for a secure channel.
 */
package com.connection.message;

import com.connection.connect.OutgoingMessage;
import com.connection.util.BaseUtils;

public class SecureMessage extends Message2 implements OutgoingMessage
{
    private final String text;
    private final String  encryptedText;
    
    @Override
    public boolean needsSigning() {
        // Signing is requested only when encryptedText holds text; the single-argument
        // constructor leaves it null.
        return BaseUtils.isNotBlank(encryptedText);
    }
    
    @Override
    public String signBody(String msg) {
        // Returns encryptedText when it holds text; otherwise msg passes through unchanged.
        return BaseUtils.isNotBlank(encryptedText) ? encryptedText : msg;
    }
    
    public SecureMessage(String msg) {
        this(msg,null);
    }
    
    public SecureMessage(String msg, String encryptedText)
    {
        // Type 534 is the one SecureResponseParser labels NS_SECURE_MESSAGE.
        super(534, 8);
        this.text = msg;
        this.encryptedText = encryptedText;
    }


    public String serialize()
    {
        StringBuilder sb = new StringBuilder(super.serialize());

        // A null text is appended as "null"; e.g. "hi" serializes as "#%#%00008;534;hi;".
        sb.append(text).append(';');

        return sb.toString();
    }

    @Override
    public String getPayload()
    {
        return serialize();
    }


    @Override
    public String toString()
    {
        return serialize();
    }

    @Override
    public void setNeedsSigning(boolean b) {
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean needsCompression() {
        return true;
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
