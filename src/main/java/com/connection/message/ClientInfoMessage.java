/*
 * Builds an outgoing message of type "A" that reports application and client details. getPayload
 * hands the type code to the inherited buildMessage, which is expected to call appendFields to
 * write the tagged fields into the payload buffer. The message asks for signing and a secure
 * channel, but signBody returns the body unchanged and setNeedsSigning ignores its argument.
 */
package com.connection.message;

import com.connection.auth2.MobileAuthParams;
import com.connection.connect.OutgoingMessage;
import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

public class ClientInfoMessage extends FixUtils implements OutgoingMessage
{

    private final String protocolCode = "A";
    private final String appName;
    private final String appVersion;
    private final String clientTag;
    private final String clientVersion;

    /**
     * The paperVersion argument is stored as clientVersion and written under tag 7701.
     */
    public ClientInfoMessage(String appName, String appVersion, String clientTag, String paperVersion) {
        this.appName = appName;
        this.appVersion = appVersion;
        this.clientTag = clientTag;
        clientVersion = paperVersion;
    }
    
    @Override
    public String getPayload() {
        return buildMessage(protocolCode);
    }

    @Override
    public void appendFields(StringBuffer payload)
    {
        // appVersion/17/appName, with "raltara" when no app name is given
        String msg = appVersion + "/" + 17 + "/"
                + (BaseUtils.isEmptySequence(appName) ? "raltara" : appName);

        // Tag 95 gives the length of tag 96's text, e.g. "1.0/17/raltara" gives 13.
        appendField(payload, 95, Integer.toString(msg.length()));
        // Tag 96 carries the text whose length was just written, so both must come from the same
        // msg value.
        appendField(payload, 96, msg);
        appendField(payload, 6035, clientTag);
        appendField(payload, 7701, clientVersion);
        // The last field is a range string that MobileAuthParams builds from the numbers 35 and
        // 38.
        appendField(payload, 8285, MobileAuthParams.formatRange(35, 38));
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
        return true;
    }

    @Override
    public boolean needsCompression() {
        return false;
    }

    @Override
    public boolean isSecureChannel() {
        return true;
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
