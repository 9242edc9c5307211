package com.connection.auth2;

/**
 * Big-endian int conversion of the binary auth messages, and the frame of one such message: its
 * class id and payload length, each a 4-byte int, followed by the payload.
 */
public class ByteUtils {
    private final int classId;
    private final byte[] payload;

    public ByteUtils(int classId, byte[] payload) {
        this.classId = classId;
        this.payload = payload;
    }

    public byte[] toBytes() {
        byte[] header = new PayloadHeader(classId, payload.length).toBytes();
        byte[] frame = new byte[header.length + payload.length];
        System.arraycopy(header, 0, frame, 0, header.length);
        System.arraycopy(payload, 0, frame, header.length, payload.length);
        return frame;
    }

    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * Reads the int from the first 4 bytes of the array.
     */
    public static int bytesToInt(byte[] bytes) {
        return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | (bytes[3] & 0xff);
    }
}
