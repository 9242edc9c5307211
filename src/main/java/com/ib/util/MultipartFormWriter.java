/*
 * Sends one file as a multipart/form-data POST: upload puts the boundary in the Content-Type
 * header, writes the user and atsClient parts through writeField, then the file part's header, the
 * stream's bytes and the closing boundary, with all text going out as UTF-8 through write.
 * Progress goes to the listener while copying and once more as 100 after a 2xx reply, and the
 * connection is disconnected whether the upload succeeds or throws.
 */
package com.ib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * Uploads a file as a multipart/form-data POST: the user and the client kind as form fields,
 * then the file itself.
 */
public class MultipartFormWriter {
    private static final String CRLF = "\r\n";

    /**
     * @throws IOException when the upload fails or the server does not answer with a 2xx code
     */
    public static void upload(String url, String user, InputStream data, String fileName, boolean atsClient,
                              ProgressListener listener) throws IOException {
        // The same boundary string goes into the header and into every delimiter line.
        String boundary = "----" + Long.toHexString(System.currentTimeMillis()) + Long.toHexString(System.nanoTime());
        Hashtable<String, String> headers = new Hashtable<String, String>();
        headers.put("Content-Type", "multipart/form-data; boundary=" + boundary);
        Connection2 conn = Connection2.openForWriting(url, "POST", headers);
        try {
            OutputStream out = conn.openOutputStream();
            // A null user is sent as an empty value.
            writeField(out, boundary, "user", user == null ? "" : user);
            writeField(out, boundary, "atsClient", String.valueOf(atsClient));
            write(out, "--" + boundary + CRLF
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + CRLF
                    + "Content-Type: application/octet-stream" + CRLF + CRLF);
            int total = data.available();
            long sent = 0;
            byte[] buf = new byte[8192];
            int n;
            while ((n = data.read(buf)) > 0) {
                out.write(buf, 0, n);
                sent += n;
                if (listener != null && total > 0) {
                    // sent is a long, so sent * 100 does not overflow: 8192 of 20000 bytes gives
                    // 40; min keeps the value at 100 when more bytes arrive than available()
                    // reported, and a total of 0 skips these reports.
                    listener.onProgress((int) Math.min(100, sent * 100 / total));
                }
            }
            // The leading CRLF ends the file's bytes and the trailing -- marks the last part.
            write(out, CRLF + "--" + boundary + "--" + CRLF);
            out.flush();
            out.close();
            int code = conn.getResponseCode2();
            if (code < 200 || code >= 300) {
                throw new IOException("Upload to " + url + " failed: " + code + " " + conn.getResponseMessage2());
            }
            if (listener != null) {
                listener.onProgress(100);
            }
        } finally {
            conn.disconnect();
        }
    }

    private static void writeField(OutputStream out, String boundary, String name, String value) throws IOException {
        write(out, "--" + boundary + CRLF
                + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF
                + value + CRLF);
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
