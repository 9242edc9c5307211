/*
 * Byte-stream link to a server: connect, read and write through its streams, report the peer
 * address and name, and close.
 */
package com.connection.connect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Transport {

    InputStream getInputStream() throws IOException;

    void connect() throws IOException;

    OutputStream getOutputStream() throws IOException;

    String getHostAddress2();

    String getHostName2();

    void closeSocket() throws IOException;
}
