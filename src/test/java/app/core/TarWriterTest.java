package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** The logs sent with a problem report are packed as a tar archive that standard tools read. */
public class TarWriterTest {

    private static String field(byte[] tar, int from, int length) {
        return new String(tar, from, length, StandardCharsets.US_ASCII).replace("\0", "").trim();
    }

    @Test
    public void entriesHaveValidHeadersAndPaddedData() throws Exception {
        byte[] log = new byte[600];
        Arrays.fill(log, (byte) 'x');
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TarWriter tar = new TarWriter(out);
        tar.writeEntry(log, "app.log");
        tar.writeEntry("second".getBytes(), "b.log");
        tar.finish();

        byte[] bytes = out.toByteArray();
        assertEquals(512 + 1024 + 512 + 512 + 1024, bytes.length);
        assertEquals("app.log", field(bytes, 0, 100));
        assertEquals(600, Long.parseLong(field(bytes, 124, 12), 8));
        assertEquals('0', bytes[156]);
        int sum = 0;
        for (int i = 0; i < 512; i++) {
            sum += (i >= 148 && i < 156) ? ' ' : bytes[i] & 0xFF;
        }
        assertEquals(sum, Integer.parseInt(field(bytes, 148, 8), 8));
        assertArrayEquals(log, Arrays.copyOfRange(bytes, 512, 1112));
        assertEquals(0, bytes[1112]);
        assertEquals("b.log", field(bytes, 1536, 100));
        assertEquals("second", field(bytes, 2048, 512));
    }
}
