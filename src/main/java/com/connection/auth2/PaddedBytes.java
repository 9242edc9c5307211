/*
 * Wraps a byte array so it can be written as an encoded length followed by the bytes. The length
 * is fixed at construction, and the array is kept by reference, not copied.
 */
package com.connection.auth2;

public class PaddedBytes {

    private final int length;

    private final byte[] data;

    public byte[] getData() {
        return data;
    }

    PaddedBytes(byte[] data) {
        this.length = data.length;
        this.data = data;
    }

    byte[] padded() {
        // encoded length followed by the data
        byte[] paddingBytes = ByteUtils.intToBytes(length);
        // For example, 5 data bytes with a 4-byte length encoding give a 9-byte result.
        byte[] paddedBytes = new byte[paddingBytes.length + length];

        System.arraycopy(paddingBytes, 0, paddedBytes, 0, paddingBytes.length);
        System.arraycopy(data, 0, paddedBytes, paddingBytes.length, length);

        return paddedBytes;
    }


}
