/*
 * Holds received bytes in an array that grows on append and shrinks from the front on consume;
 * length marks the filled part. Parsers scan the filled part for SOH separators to locate headers.
 * append notifies waiting threads, so a reader holding the lock can block in awaitData until data
 * arrives.
 */
package com.connection.connect;

/**
 * Growable byte buffer of received data.
 */
public class MessageBuffer {

    private byte[] data; // pre-allocated buffer

    private int length; // filled size of data

    private boolean decrypted;

    private boolean complete;

    public MessageBuffer() {
        this.data = new byte[256];
        this.length = 0;
        this.copyOnWrite = false;
    }

    /**
     * Uses the given array as it is, without copying it; length must not exceed the array size.
     */
    public MessageBuffer(byte[] data, int length, boolean copyOnWrite) {
        this.data = data;
        this.length = length;
        this.copyOnWrite = copyOnWrite;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public boolean isCopyOnWrite() {
        return copyOnWrite;
    }

    public boolean isDecrypted() {
        return decrypted;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setDecrypted(boolean decrypted) {
        this.decrypted = decrypted;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    private final boolean copyOnWrite;

    public MessageBuffer(byte[] data, int length) {
        this(data, length, false);
    }

    public synchronized void append(byte[] additionalData, int additionalLength) {
        int neededLength = this.length + additionalLength;
        // The array grows only when the combined length exceeds its current size.
        if (neededLength > this.data.length) {
            ensureCapacity(neededLength);
        }
        System.arraycopy(additionalData, 0, this.data, length, additionalLength);
        this.length = neededLength;
        notifyAll();
    }

    public synchronized void appendOne(byte[] additionalByte) {
        int neededLength = this.length + 1;
        if (neededLength > this.data.length) {
            ensureCapacity(neededLength);
        }
        System.arraycopy(additionalByte, 0, this.data, length, 1);
        // Unlike append, this does not notify, so a thread in awaitData is not woken by it.
        this.length = neededLength;
    }

    private void ensureCapacity(int neededLength) {
        // increase the size by 20%
        byte[] newData = new byte[(int) (neededLength * 1.2)];
        System.arraycopy(this.data, 0, newData, 0, this.data.length);
        this.data = newData;
    }

    public boolean awaitData() {
        try {
            // wait() requires the caller to hold this buffer's lock, as append does when it
            // notifies; without it, IllegalMonitorStateException is thrown.
            wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }

    public void clear() {
        // The bytes stay in the array; only the filled length is reset.
        this.length = 0;
    }

    public int findSecondSeparator() {
        return findSeparator(2);
    }

    /**
     * Returns the index just past the num-th SOH byte, or 0 if fewer are filled. For 8=A SOH 9=5
     * SOH, num 2 gives 8.
     */
    public int findSeparator(int num) {
        int sepNum = 0;
        for (int i = 0; i < this.length; i++) {
            if (this.data[i] == (byte) '\001') {
                sepNum += 1; //found a separator 
                if (sepNum == num) {
                    return i + 1;
                }
            }
        }

        return 0; //full header was not found
    }

    public void consume(int msgLen) {
        if (msgLen == 0) return;
        // Shifts the remaining bytes to the front; msgLen must lie between 0 and length.
        System.arraycopy(this.data, msgLen, this.data, 0, this.length - msgLen);
        this.length -= msgLen;

    }
}
