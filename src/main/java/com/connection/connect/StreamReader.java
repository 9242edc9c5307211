/*
 * Runs on its own thread, copying bytes from an input stream into the connection's traffic buffer
 * until the thread stops or the stream ends. The callback fires once, on the first bytes read. At
 * end of stream it waits for the buffer to drain and then calls logout on the connection, unless a
 * logout is already due. Read errors also end in logout while the thread is still running.
 */
package com.connection.connect;

import com.connection.thread.CallbackThread;
import com.connection.util.AppLog;
import com.connection.util.BaseUtils;

import java.io.IOException;
import java.io.InputStream;

public class StreamReader extends CallbackThread {
    private final Connection connection;
    private final InputStream input;
    /**
     * Volatile so the value set on this thread is seen elsewhere. It is set once after the
     * callback and never cleared here, so the callback runs at most once per reader.
     */
    private volatile boolean notified;
    private final byte[] buffer;
    private Connection.Callback callback;

    public StreamReader(String name, Connection connection, InputStream input, Connection.Callback callback) {
        super(name);
        // Same size as the cap on each read, so a read never overruns it.
        this.buffer = new byte[16384];
        this.connection = connection;
        this.input = input;
        this.callback = callback;
    }

    @Override
    public void doWork() {
        String errorText;
        int read;
        AppLog.logMessage("StreamReader.started", true);
        long uptime = System.currentTimeMillis();
        try {
            MessageBuffer in = this.connection.getTraffic();
            while (isAlive() && isRunning()) {
                int available = this.input.available();
                if (available > 0) {
                    // Takes only what is already buffered, at most one array's worth, so this read
                    // does not block.
                    read = Math.min(available, 16384);
                } else {
                    Thread.yield();
                    // With nothing buffered it asks for a single byte, which blocks until data
                    // arrives or the stream ends.
                    read = 1;
                }
                System.currentTimeMillis();
                int count = this.input.read(this.buffer, 0, read);
                System.currentTimeMillis();
                if (count > 0) {
                    if (!this.notified && isAlive() && isRunning()) {
                        if (AppLog.isDebug()) {
                            AppLog.logInfo("StreamReader: readed = " + Integer.toString(count) + "; available = " + Integer.toString(available) + "; notifying callback");
                        }
                        this.callback.execute();
                        this.notified = true;
                    }
                    if (read == 1) {
                        if (this.input.available() > 0) {
                            // After a single-byte read with more data waiting, hands the buffer to
                            // appendOne and skips the yield, so the next pass can take the rest in
                            // bulk.
                            in.appendOne(this.buffer);
                        } else {
                            in.append(this.buffer, count);
                            Thread.yield();
                        }
                    } else {
                        in.append(this.buffer, count);
                        Thread.yield();
                    }
                } else if (count < 0 && isAlive() && isRunning()) {
                    // If a logout is already due, the EOF is expected and the loop just ends.
                    if (this.connection.requiresLogout()) {
                        AppLog.logMessage("StreamReader got EOF after logout", true);
                        break;
                    }
                    // let the buffer finish dispatching what was already received before logging out
                    synchronized (in) {
                        int length = in.getLength();
                        boolean isDispatching = in.isComplete();
                        AppLog.logWarning("    isDispatching=" + isDispatching + "; data.length=" + length);
                        if (length > 0 || isDispatching) {
                            in.setDecrypted(true);
                            AppLog.logWarning("     waiting till all data dispatched...");
                            in.wait();
                            AppLog.logWarning("     waiting till all data dispatched done");
                        }
                    }
                    this.connection.logout("EOF");
                    break;
                }
            }
        } catch (IOException e) {
            // Errors raised after the thread stops running are neither logged nor turned into a
            // logout.
            if (isAlive() && isRunning()) {
                errorText = AppLog.describeThrowable(e);
                AppLog.logError("StreamReader.read error: " + errorText);
                // Uptime counts from the start of doWork; for example, 125000 ms is logged as "2m
                // 5s ".
                long uptime2 = System.currentTimeMillis() - uptime;
                AppLog.logMessage("StreamReader  uptime was: " + Long.toString(uptime2) + "ms = " + BaseUtils.formatDuration(uptime2), true);
                this.connection.logout(errorText);
            }
        } catch (Exception e) {
            if (isAlive() && isRunning()) {
                errorText = AppLog.describeThrowable(e);
                AppLog.logError("StreamReader.error: " + errorText);
                this.connection.logout(errorText);
            }
        }
        AppLog.logMessage("StreamReader.finished", true);
    }
}
