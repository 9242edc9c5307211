package app.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes files into a tar (ustar) archive on the given stream.
 */
public class TarWriter {
    private static final int BLOCK = 512;

    private final OutputStream m_out;

    public TarWriter(OutputStream out) {
        m_out = out;
    }

    public void writeEntry(byte[] data, String name) throws IOException {
        writeEntry(new ByteArrayInputStream(data), data.length, name);
    }

    public void writeEntry(InputStream in, long size, String name) throws IOException {
        m_out.write(header(name, size));
        byte[] buf = new byte[8192];
        long left = size;
        while (left > 0) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, left));
            if (n < 0) {
                break;
            }
            m_out.write(buf, 0, n);
            left -= n;
        }
        // a short stream is padded with zeros up to the size in the header
        while (left > 0) {
            int n = (int) Math.min(buf.length, left);
            m_out.write(new byte[n]);
            left -= n;
        }
        int pad = (int) ((BLOCK - size % BLOCK) % BLOCK);
        m_out.write(new byte[pad]);
    }

    /** Writes the two empty blocks that end the archive. */
    public void finish() throws IOException {
        m_out.write(new byte[2 * BLOCK]);
        m_out.flush();
    }

    private static byte[] header(String name, long size) {
        byte[] h = new byte[BLOCK];
        put(h, 0, 100, name);
        put(h, 100, 8, octal(0644, 7));
        put(h, 108, 8, octal(0, 7));
        put(h, 116, 8, octal(0, 7));
        put(h, 124, 12, octal(size, 11));
        put(h, 136, 12, octal(System.currentTimeMillis() / 1000, 11));
        for (int i = 148; i < 156; i++) {
            h[i] = ' ';
        }
        h[156] = '0';
        put(h, 257, 6, "ustar");
        put(h, 263, 2, "00");
        long sum = 0;
        for (byte b : h) {
            sum += b & 0xff;
        }
        put(h, 148, 6, octal(sum, 6));
        h[154] = 0;
        return h;
    }

    private static String octal(long value, int digits) {
        StringBuilder s = new StringBuilder(Long.toOctalString(value));
        while (s.length() < digits) {
            s.insert(0, '0');
        }
        return s.toString();
    }

    private static void put(byte[] h, int offset, int length, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, h, offset, Math.min(bytes.length, length));
    }
}
