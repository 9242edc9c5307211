/*
 * Writes a tar archive to a stream. Each entry is a 512-byte header holding the name, the size and
 * modification time in octal, and a checksum, followed by the data in zero-padded 512-byte blocks.
 * finish appends the two zero blocks that end an archive and then closes the output, so every
 * entry must be written before it. Each entry's input stream is closed after copying, even when
 * copying fails. Both writeEntry methods pass 0 as the modification time.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Write tar
 *
 */
public class TarWriter {

    // data
    private OutputStream output;

    // constructor
    public TarWriter(OutputStream output) {
        this.output = output;
    }

    // methods
    public void writeEntry(byte[] byte_data, String name)
            throws IOException {
        // The size comes from the array itself, so the header always matches the data.
        writeStream(new ByteArrayInputStream(byte_data), byte_data.length, name, 0);
    }

    public void writeEntry(InputStream inputStream, long length, String name)
            throws IOException {
        // The length is only written into the header; copying reads the stream until it ends,
        // whatever that length says.
        writeStream(inputStream, length, name, 0);
    }

    private void writeStream(InputStream input, long length, String name, long modtime) throws IOException {
        byte[] header = buildHeader(name, length, modtime);
        try {
            output.write(header);
            output.flush();
            copyStream(input);
        } finally {
            // Closes the entry's stream even if writing the header or the data throws.
            input.close();
        }
    }

    public void finish() throws IOException {

        // Two all-zero 512-byte blocks mark the end of a tar archive.
        byte[] padding = new byte[512];

        // write 2 blocks of padding
        output.write(padding);
        output.write(padding);
        output.flush();

        // close output
        output.close();

    }

    private void copyStream(InputStream input) throws IOException {

        byte[] buffer = new byte[512];

        while (true) {
            int bytesread = input.read(buffer);
            if (bytesread == -1) {
                break;
            }
            // A single read may return fewer bytes than requested before the stream ends, so this
            // loop keeps reading until the block is full or the stream is done.
            while (bytesread < buffer.length) {
                int n = input.read(buffer, bytesread, buffer.length - bytesread);
                if (n == -1) {
                    break;
                }
                bytesread += n;
            }
            // Always writes a full block. Bytes past the data are zero because the buffer is
            // cleared after each block. Example: 700 bytes become 512 bytes of data, then 188
            // bytes of data followed by 324 zeros.
            output.write(buffer);
            output.flush();
            // clear the buffer to ensure padding
            fill(buffer, (byte) 0);
        }

    }

    /**
     * Fields sit at the standard tar offsets: name at 0, mode at 100, uid at 108, gid at 116, size
     * at 124, mtime at 136, checksum at 148 and type flag at 156.
     */
    private static byte[] buildHeader(String name, long size, long modtime) {

        // create buffer
        byte[] buffer = new byte[512];

        // create temp values
        byte[] b_name = new byte[100];
        byte[] b_uid = new byte[8]; // use blank
        byte[] b_gid = new byte[8]; // use blank
        byte[] b_size = new byte[12];
        byte[] b_modtime = new byte[12];
        byte[] b_chksum = new byte[8];

        // write name
        copyBytes(b_name, name.getBytes(), 0);
        // copyBytes stops at 100 bytes, so a longer name (in the platform charset) is truncated.
        copyBytes(buffer, b_name, 0);
        copyBytes(buffer, new byte[8], 100);
        copyBytes(buffer, b_uid, 108);
        copyBytes(buffer, b_gid, 116);

        // Right-aligns the octal size in a 12-byte field of spaces, leaving the last byte a space.
        // Example: 700 gives "1274", copied at offset 12-4-1=7.
        String s = toPaddedBase(size, 3);
        fill(b_size, (byte) ' ');
        copyBytes(b_size, s.getBytes(), 12 - s.length() - 1);
        copyBytes(buffer, b_size, 124);

        String m = toPaddedBase(modtime, 3);
        fill(b_modtime, (byte) ' ');
        copyBytes(b_modtime, m.getBytes(), 12 - m.length() - 1);
        copyBytes(buffer, b_modtime, 136);

        // Type flag '0' marks a regular file.
        buffer[156] = (byte) '0';

        // Tar computes the checksum with its own field set to spaces, so the field is filled with
        // spaces before summing.
        fill(b_chksum, (byte) ' ');
        copyBytes(buffer, b_chksum, 148);

        // Example: a byte sum of 5000 is "11610" in octal, written at offset 8-5-2=1, with the
        // last byte set to 0.
        writeChecksum(buffer, b_chksum);
        copyBytes(buffer, b_chksum, 148);

        return buffer;
    }

    private static void fill(byte[] buffer, byte value) {
        int len = buffer.length;
        for (int i = 0; i < len; i++) {
            buffer[i] = value;
        }
    }

    private static void copyBytes(byte[] buffer, byte[] value, int offset) {
        int blen = buffer.length;
        int vlen = value.length;
        int i = 0;
        for (; i < vlen; i++) {
            int j = offset + i;
            // Stops silently at the end of the target instead of overflowing.
            if(j>=blen){
                break;
            }
            buffer[j] = value[i];
        }
    }

    private static void writeChecksum(byte[] header, byte[] chksum) {
        int count = 0;
        for (int i = 0; i < header.length; i++) {
            count += header[i] & 0xff;
        }
        String temp = Integer.toOctalString(count);
        copyBytes(chksum, temp.getBytes(), 8 - temp.length() - 2);
        chksum[chksum.length - 1] = 0;
    }

    /**
     * Digit characters 0-9 and then a-z; with shift 3 only the first eight are reached.
     */
    private static final char[] digits;

    static {
        digits = new char[36];
        int i;
        for (i = 0; i < 10; i++) {
            digits[i] = (char) ('0' + i);
        }
        for (; i < digits.length; i++) {
            digits[i] = (char) ('a' + (i - 10));
        }
    }

    /**
     * Takes the low shift bits at a time, using an unsigned shift, and adds no leading zeros, so
     * callers do the alignment. The do-while makes 0 give "0". Example: 700 gives 4, then 7, 2, 1,
     * which reads as "1274".
     */
    private static String toPaddedBase(long i, int shift) {
        char[] buf = new char[64];
        int charPos = 64;
        int radix = 1 << shift;
        long mask = radix - 1;
        do {
            buf[--charPos] = digits[(int) (i & mask)];
            i >>>= shift;
        } while (i != 0);
        return new String(buf, charPos, (64 - charPos));
    }
}
