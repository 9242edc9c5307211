/*
 * Builds the message that carries the password. It is the PayloadHeader bytes, created with values
 * 3 and 0, followed by the password bytes with their length in front.
 */
package com.connection.auth2;

public class PasswordAuthMessage extends PayloadHeader {

    private PaddedBytes payload;

    public PasswordAuthMessage(String password) {
        super(3, 0);
        // String.getBytes uses the platform default charset, so how non-ASCII password characters
        // encode depends on the platform.
        payload = new PaddedBytes(password.getBytes());
    }

    @Override
    public byte[] toBytes() {
        byte[] superBytes = super.toBytes();
        byte[] paddedBytes = payload.padded();
        byte[] arr = new byte[superBytes.length + paddedBytes.length];

        for (int i = 0; i < superBytes.length; i++)
            arr[i] = superBytes[i];

        for (int i = 0; i < paddedBytes.length; i++)
            arr[superBytes.length + i] = paddedBytes[i];

        return arr;
    }

}
