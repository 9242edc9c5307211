/*
 * Wraps a ready-made payload in a header of tag 8, tag 9 and tag 35 fields separated by
 * FixUtils.SOH. Tag 9 holds the character count from tag 35 to the end of the payload. The other
 * interface methods report fixed values: no signing, no compression, no secure channel and no
 * label. signBody returns the body unchanged.
 */
package com.connection.connect;

import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

import java.io.ByteArrayOutputStream;

public class FixFrame implements Sendable, OutgoingMessage, OutgoingMessage.BinaryPayload {
    /**
     * Sent as given after the header; getPayload decodes it with the platform default charset.
     */
    private final byte[] payload;

    public FixFrame(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public byte[] getBytes2() {
        ByteArrayOutputStream output = new ByteArrayOutputStream(8000);
        StringBuffer header = new StringBuffer();
        header.append(8);
        header.append('=');
        header.append("1");
        header.append(FixUtils.SOH);
        header.append(9);
        header.append('=');
        header.append("0000");
        header.append(FixUtils.SOH);
        // Marks where tag 9's count starts, just after the SOH that ends tag 9, so tags 8 and 9
        // are not counted.
        int bodyStart = header.length();
        header.append(35);
        header.append('=');
        header.append("X");
        header.append(FixUtils.SOH);
        // body length goes over the "0000" placeholder of tag 9
        header.replace(6, 10, BaseUtils.zeroPad((header.length() - bodyStart) + this.payload.length, 4));
        try {
            output.write(header.toString().getBytes());
            output.write(this.payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output.toByteArray();
    }

    @Override
    public String getPayload() {
        return new String(this.payload);
    }

    @Override
    public String signBody(String body) {
        return body;
    }

    @Override
    public void setNeedsSigning(boolean needsSigning) {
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
        // A fixed value rather than a counter.
        return Long.MAX_VALUE;
    }

    @Override
    public String getLabel() {
        return null;
    }
}
