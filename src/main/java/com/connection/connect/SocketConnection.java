/*
 * Implements the transport over a Socket that subclasses create and set, and leaves connect to
 * them. The stream and address getters read that socket. closeSocket closes it and clears the
 * reference.
 */
package com.connection.connect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class SocketConnection implements Transport {
    private Socket socket; // our socket is exposed as is - it is quite a thin abstraction as is
    private final ConnectionParams params;

    protected void setSocket(Socket socket) {
        this.socket = socket;
    }

    protected Socket getSocket() {
        return socket;
    }

    public ConnectionParams getParams() {
        return params;
    }

    public SocketConnection(ConnectionParams params) {
        super();
        this.params = params;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return (this.socket != null) ? this.socket.getInputStream() : null;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Unlike the other getters, this has no null check, so a socket must be set first.
        return this.socket.getOutputStream();
    }

    @Override
    public String getHostAddress2() {
        return (this.socket != null) ? this.socket.getInetAddress().getHostAddress() : null;
    }

    @Override
    public String getHostName2() {
        return (this.socket != null) ? ((this.params.getHost().equals("10.0.2.2")) ? "10.0.2.2" : this.socket.getInetAddress().getHostName()) : null;
    }

    @Override
    public void closeSocket() throws IOException {
        if (this.socket != null) {
            this.socket.close();
            // Clearing the field turns a second close into a no-op and makes the null-checking
            // getters return null.
            this.socket = null;
        }
    }
}
