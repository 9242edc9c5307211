/*
 * Builds an outgoing message whose type code the caller chooses, with the request id as its only
 * field under tag 112. It is not signed, compressed or sent on a secure channel, and toString
 * shows the type and id rather than the payload.
 */
package com.connection.message;

import com.connection.connect.OutgoingMessage;
import com.connection.fix.FixUtils;

public class TestRequest extends FixUtils implements OutgoingMessage
{
    private final String requestId;
    private final String type;

    /**
     * messageType is passed to buildMessage as the type code each time getPayload runs.
     */
    public TestRequest(String messageType, String reqId)
    {
        requestId = reqId;
        type = messageType;
    }
    
    @Override
    public void appendFields(StringBuffer payload) {
        appendField(payload, 112, requestId);
    }

    @Override
    public String getPayload() {
        return buildMessage(type);
    }
    
    @Override
    public String toString() {
        return String.format("TestRequest [type=%s, req ID=%s]", type, requestId);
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
        return false;
    }

    @Override
    public boolean needsSigning() {
        return false;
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
