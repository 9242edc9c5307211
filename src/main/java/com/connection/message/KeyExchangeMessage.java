/*
 * Serializes a key-exchange message of type 532, version 8, from two values taken from a
 * CipherContext at construction. serialize extends the Message2 header with flags, a checksum
 * field and two base64-encoded byte arrays, each field ended by ';'. It is not signed but asks for
 * compression.
 */
package com.connection.message;

import com.connection.auth2.BigIntegers;
import com.connection.connect.OutgoingMessage;
import com.connection.connect.Sendable;
import com.connection.crypto.CipherContext;
import com.connection.util.BaseUtils;

import java.math.BigInteger;

public class KeyExchangeMessage extends Message2 implements OutgoingMessage, Sendable
{
    /**
     * Field initializers run after the super constructor, so getVersion already returns 8; since
     * 38 differs from 8, zeroIfEqual yields 38.
     */
    private final int checksum = zeroIfEqual(38,getVersion());
    private final BigInteger modulus;
    private final BigInteger publicKey;

    public KeyExchangeMessage(CipherContext factory)
    {
        super(532, 8);
        modulus = factory.getRandom();
        publicKey = factory.getPublicValue();
    }

    public String serialize()
    {
        StringBuilder builder = new StringBuilder(super.serialize());

        builder.append(getFlags()).append(';');

        builder.append(checksum).append(';');

        // The random value's bytes are fitted to 32 bytes before base64 encoding.
        builder.append(BaseUtils.base64Encode(BaseUtils.fitBytes(modulus.toByteArray(), 32))).append(';');

        // Leading zero bytes, such as the sign byte BigInteger.toByteArray can add, are stripped
        // before the value is fitted to 128 bytes.
        builder.append(BaseUtils.base64Encode(BaseUtils.fitBytes(BigIntegers.stripLeadingZeros(publicKey.toByteArray()), 128))).append(';');

        return builder.toString();
    }

    @Override
    public String toString()
    {
        return serialize();
    }

    @Override
    public String getPayload()
    {
        return serialize();
    }

    private int getFlags()
    {
        return 0;
    }

    @Override
    public String signBody(String msg) {
        return msg;
    }

    @Override
    public void setNeedsSigning(boolean b) {
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean needsSigning() {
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
