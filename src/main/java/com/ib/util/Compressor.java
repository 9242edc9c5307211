/*
 * Holds one process-wide Compressor, set by an installer such as GzipCompressor.install and read
 * through getInstance. It also gives subclasses a copy loop that reports progress. Percentages
 * come from input.available(), read once at the start, so progress is tracked only when a listener
 * is given and that estimate is positive.
 */
package com.ib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public abstract class Compressor {

    private static Compressor instance;

    public static Compressor getInstance() {
        return instance;
    }

    public static void setInstance(Compressor instance) {
        Compressor.instance = instance;
    }


    /**
     * Copies until end of stream or until the thread is interrupted. A changed percentage is
     * reported at most once per 500 ms, and the first one at once because lastProgressTime starts
     * at 0; with 1000 bytes available, the first 256-byte read reports 25. The listener always
     * receives a final 100, even on interrupt, before InterruptedIOException is thrown.
     */
    protected void copyWithProgress(InputStream input, OutputStream out, ProgressListener progressListener) throws IOException {
        Thread currentThread = Thread.currentThread();
        int available = input.available();
        boolean trackProgress = progressListener != null && available > 0;
        byte[] buf = new byte[256];
        int count;
        long lastProgressTime = 0;
        int processed = 0, lastProgress = 0;
        while (!currentThread.isInterrupted()) {
            count = input.read(buf);
            if (count <= 0) {
                break;
            }
            out.write(buf, 0, count);
            processed += count;
            if (trackProgress) {
                int progress = (int) (((double) processed / available) * 100);
                if (progress != lastProgress) {
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime > 500) {
                        progressListener.onProgress(progress);
                        lastProgressTime = now;
                    }
                    lastProgress = progress;
                }
            }
        }

        if (progressListener != null) {
            progressListener.onProgress(100);
        }
        if (currentThread.isInterrupted()) {
            throw new InterruptedIOException("Compression interrupted");
        }
    }

    public abstract void compress(InputStream reader, OutputStream writer, ProgressListener progressListener);

    public abstract OutputStream wrapOutput(OutputStream writer) throws IOException;

    public abstract InputStream wrapInput(InputStream reader);
}
