/*
 * Describes one server endpoint: a display name, host, port, a timeout, and flags for redirection,
 * SSL and secure connect. All fields are final, so instances do not change after construction.
 * Predefined entries and a host list give fixed choices. The string forms build a socket URL and a
 * labelled description, and a host-name pattern marks QA gateways.
 */
package com.connection.connect;

import com.connection.util.ErrorLog;
import com.connection.util.AppLog;

import java.util.regex.Pattern;

/** holds connection name, address and flags */
public class ConnectionParams {
    public final static ConnectionParams LOCALHOST = new ConnectionParams("Localhost", "localhost", 7778, false, false);
    public final static ConnectionParams TWS_PRIMARY = new ConnectionParams("host1.example", "gateway.example", 4000, false, false);

    public final static ConnectionParams TWS_SECONDARY = new ConnectionParams("host1.example", "gateway.example", 4000, false, false);
    public final static ConnectionParams TWS_TERTIARY = new ConnectionParams("host1.example", "gateway.example", 4000, false, false);

    /**
     * Four entries, with the local one first, in the order written.
     */
    public final static ConnectionParams[] ALL_SERVERS = new ConnectionParams[]{
            LOCALHOST, TWS_PRIMARY,
            TWS_SECONDARY,
            TWS_TERTIARY
    };


    /**
     * Thirteen plain host names, with no ports or flags attached.
     */
    public final static String[] FARM_HOSTS = new String[]{
            "host1.example",
            "host2.example",
            "host3.example",
            "host4.example",
            "host5.example",
            "host6.example",
            "host7.example",
            "host8.example",
            "host9.example",
            "host10.example",
            "host11.example",
            "host12.example",
            "host13.example"

    };


    private final String name;
    private final String host;
    private final int port;
    private final boolean redirected;
    private final long timeoutMillis;
    private final boolean ssl;
    private final boolean secureConnect;

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    /** The address of the server: its host. */
    public String getAddress() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isRedirected() {
        return redirected;
    }

    public boolean isSsl() {
        return ssl;
    }

    public boolean isSecureConnect() {
        return secureConnect;
    }

    public String getHostPort() {
        return host + ":" + port;
    }

    public ConnectionParams(String name, String host, int port, boolean ssl, boolean secureConnect) {
        // Defaults to not redirected, with a timeout of Long.MAX_VALUE.
        this(name, host, port, false, Long.MAX_VALUE, ssl, secureConnect);
    }

    public ConnectionParams(String name, String host, int port, boolean redirected, long timeoutMillis, boolean ssl, boolean secureConnect) {
        super();
        this.name = name;
        this.host = host;
        this.port = port;
        this.redirected = redirected;
        this.timeoutMillis = timeoutMillis;
        this.ssl = ssl;
        this.secureConnect = secureConnect;
        // Having both flags set is only logged; the object is still built with both on.
        if (this.ssl && this.secureConnect)
            AppLog.logError("ConnectionParams - ambiguous connect parameters SSL & Secure Connect are ON");
    }

    public boolean isQaHost() {
        try {
            // Matches a whole host made of one or more characters followed by -qa.gateway.example
            // or -qa.gateway.cn.example. For example, x-qa.gateway.example matches and
            // gateway.example does not. A null host makes matcher throw, and the catch turns that
            // into false.
            return Pattern.compile(".+-qa[.]gateway[.](?:example|cn[.]example)").matcher(getHost()).matches();
        } catch (Exception e) {
            ErrorLog.logError(String.format("ConnectionParams.isQaConmanHostNameExpected failed to match %s", getHost()), e);
            return false;
        }
    }

    public String getSocketUrl() {
        return "socket://" + host + ':' + port + (isSsl() ? "(SSL)" : "");
    }

    @Override
    public String toString() {
        StringBuilder urlPrefix = new StringBuilder(redirected ? "redirected" : "");
        if (secureConnect) {
            if (urlPrefix.length() > 0) urlPrefix.append(",");
            urlPrefix.append("Secure Connect");
        }
        if (ssl) {
            if (urlPrefix.length() > 0) urlPrefix.append(",");
            urlPrefix.append("SSL Connect");
        }
        if (isQaHost()) {
            if (urlPrefix.length() > 0) urlPrefix.append(",");
            urlPrefix.append("QA-conman");
        }
        return name + "(" + urlPrefix.toString() + ") [" + getSocketUrl() + "]";
    }
}
