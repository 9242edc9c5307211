/*
 * Compresses and decompresses streams with GZIP; install makes it the shared Compressor instance.
 */
package com.ib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipCompressor extends Compressor {

    public static void install() {
        setInstance(new GzipCompressor());
    }

    @Override
    public void compress(InputStream reader, OutputStream writer, ProgressListener progressListener) {
        // Closing the GZIP stream writes its trailer and also closes writer.
        try (OutputStream out = wrapOutput(writer)) {
            copyWithProgress(reader, out, progressListener);
            out.flush();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public OutputStream wrapOutput(OutputStream writer) throws IOException {
        return newGzipOutput(writer);
    }

    private OutputStream newGzipOutput(OutputStream writer) throws IOException {
        return new GZIPOutputStream(writer);
    }

    @Override
    public InputStream wrapInput(InputStream reader) {
        try {
            // The constructor reads the GZIP header at once, so input that is not GZIP fails here
            // rather than on the first read.
            return new GZIPInputStream(reader);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * The cast to an erased type parameter lets checked exceptions such as IOException escape
     * unwrapped despite the missing throws clause; callers write throw only to satisfy the
     * compiler.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
