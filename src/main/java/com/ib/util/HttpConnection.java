/*
 * Implements Connection2 over HttpURLConnection, which is created lazily by the first call that
 * needs it. Method, headers, direction flags and timeout are stored at construction and applied
 * only when that connection is made. Every getter and stream opener therefore shares one
 * underlying connection until disconnect drops it, and the next call builds a fresh one with the
 * same settings. install registers a factory, so Connection2.openForReading and openForWriting
 * produce instances of this class. Checked exceptions from the platform are rethrown unwrapped.
 */
package com.ib.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

public class HttpConnection extends Connection2 {

    private final String url;
    private final String method;
    private final Hashtable<String, String> headers;
    private final int timeoutMillis;
    private final boolean doInput, doOutput;
    private HttpURLConnection connection;
    private boolean firstCall = true;

    private HttpConnection(String url, String method, Hashtable<String, String> headers, boolean doOutput, boolean doInput, int timeoutMillis) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.doInput = doInput;
        this.doOutput = doOutput;
        this.timeoutMillis = timeoutMillis;
    }

    public static void install() {
        Connection2.setFactory(new ConnectionFactory() {
            @Override
            public Connection2 create(String url, String method, Hashtable<String, String> headers, boolean doOutput, boolean doInput, int timeoutMillis) {
                return new HttpConnection(url, method, headers, doOutput, doInput, timeoutMillis);
            }
        });
    }

    /**
     * Does nothing when no connection exists; clearing the field lets a later call reconnect.
     */
    @Override
    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    @Override
    public InputStream openInputStream() {
        try {
            return ensureConnection().getInputStream();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public OutputStream openOutputStream() {
        try {
            return ensureConnection().getOutputStream();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public int getResponseCode2() {
        try {
            // Reading the response code sends the request if it has not been sent yet.
            return ensureConnection().getResponseCode();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public long getLastModified2() {
        return ensureConnection().getLastModified();
    }

    @Override
    public String getResponseMessage2() {
        try {
            return ensureConnection().getResponseMessage();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public int getContentLength2() {
        return ensureConnection().getContentLength();
    }

    /**
     * Returns true only on its first call for this instance, and false after that.
     */
    @Override
    public boolean isFirstCall() {
        boolean val = firstCall;
        firstCall = false;
        return val;
    }

    /**
     * Request method and properties must be set before the connection connects, so they are
     * applied here, before the connection is handed out. A null method leaves the
     * HttpURLConnection default, GET.
     */
    private HttpURLConnection ensureConnection() {
        try {

            if (connection == null) {
                URL u = new URL(url);
                connection = (HttpURLConnection) u.openConnection();
                if (method != null) {
                    connection.setRequestMethod(method);
                }
                if (headers != null) {
                    Enumeration<String> enumKey = headers.keys();
                    while (enumKey.hasMoreElements()) {
                        String key = enumKey.nextElement();
                        String val = headers.get(key);
                        connection.setRequestProperty(key, val);
                    }
                }
                if (doInput)
                    connection.setDoInput(true);
                if (doOutput)
                    connection.setDoOutput(true);
                // For HttpURLConnection a timeout of 0 means wait indefinitely, which is the value
                // the three-argument open helpers pass.
                connection.setConnectTimeout(timeoutMillis);
                connection.setReadTimeout(timeoutMillis);
            }
            return connection;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * The erased generic cast lets any Throwable leave without being wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
