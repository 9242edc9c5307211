/*
 * Base for byte sources built over a byte array. Subclasses supply openStream, and readInto drains
 * that stream into an output buffer in 128-byte chunks. Instances come from createSource, which
 * needs a StreamFactory installed first through setFactory; otherwise it throws
 * NullPointerException.
 */
package com.connection.util;

import app.core.CoreUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class DecompressingSource implements ByteSource {
    private static StreamFactory factory;
    private final ByteArrayInputStream input;

    public interface StreamFactory {
        ByteSource create(byte[] data);
    }

    protected abstract InputStream openStream();

    public ByteArrayInputStream getInput() {
        return this.input;
    }

    protected static void setFactory(StreamFactory f) {
        factory = f;
    }

    public static ByteSource createSource(byte[] data) {
        return factory.create(data);
    }

    protected DecompressingSource(byte[] data) {
        this.input = new ByteArrayInputStream(data);
    }

    @Override
    public void skip(int count) {
        try {
            // A failure here is logged and swallowed, so the caller is not told.
            this.input.skip((long) count);
        } catch (Exception ex) {
            CoreUtils.logAlert("Error: could not skip bytes - " + ex);
        }
    }

    @Override
    public int readInto(ByteArrayOutputStream output) throws IOException {
        try (InputStream in = openStream()) {
            byte[] buffer = new byte[128];
            int readed = in.read(buffer);
            // A result of -1 means the stream was empty; total then starts at -1 and is returned
            // if nothing follows.
            if (readed != -1) {
                output.write(buffer, 0, readed);
            }
            int total = readed;
            int readed2 = 0;
            // Keeps reading only while available() reports more, so data that is not yet available
            // ends the copy.
            while (in.available() != 0 && readed2 != -1) {
                readed2 = in.read(buffer);
                if (readed2 != -1) {
                    total += readed2;
                    output.write(buffer, 0, readed2);
                }
            }
            // The stream is closed by try-with-resources; an IOException is logged and rethrown.
            return total;
        } catch (IOException e) {
            CoreUtils.logAlert("Error decompressing: " + e);
            throw e;
        }
    }
}
