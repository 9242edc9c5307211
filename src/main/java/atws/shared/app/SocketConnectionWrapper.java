/*
 * Provides the socket-based ConnectionProvider, which register() makes the base factory build from
 * connection params. connect() opens the socket through AppConnectionHelper with a timeout taken
 * from session state, widens the receive buffer, turns on TCP_NODELAY and passes the socket to the
 * base class. getInputStream() checks SSL failures caused by hostname verification and may turn
 * them into a FinishConnectionException. The peer host, address and certificate accessors read the
 * socket stored by connect(), so they need a completed connect().
 */
package atws.shared.app;

import app.core.AppLog;

import com.connection.connect.Connection;
import com.connection.connect.ConnectionParams;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import session.ConnectionProvider;
import session.SessionStateBase;

public class SocketConnectionWrapper extends ConnectionProvider {
    private boolean enabled = true;

    private SocketConnectionWrapper(ConnectionParams params) {
        super(params);
    }

    public static void register() {
        setFactory(new Factory() {
            @Override
            public ConnectionProvider create(ConnectionParams params) {
                return new SocketConnectionWrapper(params);
            }
        });
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // When SslCertificateStore.notifyProblem returns true for the host and certificate, the
        // failure is rethrown as a FinishConnectionException wrapping the original; in every other
        // case the original IOException propagates unchanged.
        try {
            return super.getInputStream();
        } catch (IOException e) {
            // add SSL connection details to caught exception
            if (e instanceof SSLException && e.getCause() != null) {
                Throwable cause = e.getCause();
                AppLog.logError("got SSLException, cause=" + cause.getClass() + "  " + cause.getMessage(), cause);
                if (cause instanceof HostnameVerifier.HostnameVerificationException) {
                    HostnameVerifier.HostnameVerificationException verificationException = (HostnameVerifier.HostnameVerificationException)cause;
                    if (SslCertificateStore.notifyProblem(getParams().getHost(), verificationException.getCertificate(), cause.getMessage())) {
                        throw new Connection.FinishConnectionException(e);
                    }
                }
            }
            throw e;
        }
    }

    @Override
    public void connect() throws IOException {
        Socket socket = null;
        try {
            ConnectionParams params = getParams();
            if (AppLog.isEnabled()) {
                AppLog.info("AConnectionWrapper: opening socket for " + params);
            }
            socket = AppConnectionHelper.createSocket(params);
            // The port comes from SessionStateBase.adjustPort and may differ from the one in
            // params.
            int port = SessionStateBase.adjustPort(params);
            // The uptime value, cast to int, serves as the connect timeout in milliseconds;
            // Socket.connect treats 0 as no timeout.
            socket.connect(new InetSocketAddress(params.getHost(), port), (int)SessionStateBase.getInstance().getUptime());
            if (AppLog.isEnabled()) {
                AppLog.info("AConnectionWrapper: socket opened: " + socket);
            }
            boolean nagleOn = socket.getTcpNoDelay();
            // Raises the receive buffer to at least 65535 bytes and leaves larger buffers alone.
            if (socket.getReceiveBufferSize() < 65535) {
                socket.setReceiveBufferSize(65535);
            }
            // A false getTcpNoDelay means Nagle's algorithm is on; only then is TCP_NODELAY set,
            // so small messages go out without coalescing.
            if (!nagleOn) {
                socket.setTcpNoDelay(true);
            }
            setSocket(socket);
        } catch (IOException e) {
            if (socket != null) {
                socket.close();
            }
            throw e;
        }
    }

    /** Host name of the connected peer. */
    public String getHostName() {
        return getSocket().getInetAddress().getHostName();
    }

    /** IP address of the connected peer, as text. */
    public String getHostAddress() {
        return getSocket().getInetAddress().getHostAddress();
    }

    /**
     * Returns the first peer certificate when it is X.509, and null for a plain socket, an empty
     * chain or an unverified peer; getSession runs the handshake first if it hasn't happened.
     */
    public X509Certificate getPeerCertificate() {
        X509Certificate result = null;
        Socket rawSocket = getSocket();
        if (rawSocket instanceof SSLSocket) {
            SSLSocket socket = (SSLSocket)rawSocket;
            SSLSession session = socket.getSession();
            try {
                Certificate[] certs = session.getPeerCertificates();
                if (certs != null && certs.length > 0) {
                    Certificate peer = certs[0];
                    if (peer instanceof X509Certificate) {
                        result = (X509Certificate)peer;
                    }
                } else {
                    AppLog.logAlert("ERROR: no peer's Certificates");
                }

            } catch (SSLPeerUnverifiedException e) {
                AppLog.logError("ERROR: the peer's identity has not been verified: " + e, e);
            }
        }
        return result;
    }
}
