/*
 * Builds an outgoing logon request of type "U" carrying the client id under tag 6556 and the fixed
 * value 246 under tag 6040. It is the only message type shown whose isReady returns true, and it
 * asks for signing, yet signBody returns the body unchanged.
 */
package com.connection.message;

import com.connection.connect.OutgoingMessage;
import com.connection.fix.FixUtils;

public class LogonRequest extends FixUtils implements OutgoingMessage
{
    private final String clientId;

    public LogonRequest(String clientid) {
        clientId = clientid;
    }
    
    @Override
    public String getPayload() {
        return buildMessage("U");
    }

    @Override
    public void appendFields(StringBuffer payload)
    {
        appendField(payload, 6556, clientId);
        // The number is written as its decimal text, "246".
        appendField(payload, 6040, String.valueOf(246));
    }

    @Override
    public String signBody(String msg) {
        return msg;
    }

    @Override
    protected void onEncodingError() {
    }

    @Override
    public void setNeedsSigning(boolean b) {
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean needsSigning() {
        return true;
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
