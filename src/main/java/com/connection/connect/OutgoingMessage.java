/*
 * Outgoing message contract: a text payload, signing and compression flags, a sequence number and
 * a label; BinaryPayload supplies raw bytes used instead of the text.
 */
package com.connection.connect;

/** Represents user message to send to server **/
public interface OutgoingMessage {
    String signBody(String payload);

    void setNeedsSigning(boolean flag);

    boolean isReady();

    String getPayload();

    boolean needsSigning();

    boolean needsCompression();

    boolean isSecureChannel();

    long getSequenceNumber();

    String getLabel();

    interface BinaryPayload {
        byte[] getBytes2();
    }
}
