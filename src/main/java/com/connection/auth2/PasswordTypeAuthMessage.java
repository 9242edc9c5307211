/*
 * Same layout as the password message, but with bytes from the caller and the given id in the
 * header. The header bytes come first, then the payload with its length in front.
 */
package com.connection.auth2;

public class PasswordTypeAuthMessage extends PayloadHeader {

    private final PaddedBytes payload;

    public PasswordTypeAuthMessage(byte[] payload, int id) {
        super(3, id);
        this.payload = new PaddedBytes(payload);
    }

    @Override
    public byte[] toBytes() {
        byte[] superBytes = super.toBytes();
        byte[] paddedBytes = payload.padded();
        byte[] arr = new byte[superBytes.length + paddedBytes.length];

        System.arraycopy(superBytes, 0, arr, 0, superBytes.length);
        System.arraycopy(paddedBytes, 0, arr, superBytes.length, paddedBytes.length);

        return arr;
    }

}
