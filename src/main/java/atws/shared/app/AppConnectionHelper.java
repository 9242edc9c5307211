/*
 * Supplies the app-specific pieces of SessionStateBase. It reads the persisted host, login time
 * and ping time from ApplicationSettings, asks the app facade for permission checks, and pings a
 * host simply by trying to open a socket. startConnection builds the shared instance, first
 * enabling hot backup in Control when the settings allow it. The static helpers create plain or
 * TLS sockets for a ConnectionParams and parse comma-separated key=value lists whose values may
 * themselves contain commas.
 */
package atws.shared.app;

import atws.shared.connection.Providers;
import atws.shared.persistent.ApplicationSettings;
import com.connection.connect.ConnectionParams;
import com.connection.util.StatusMessage;
import app.control.AllowedFeatures;
import app.control.Control;
import app.core.AppLog;
import session.SessionStateBase;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class AppConnectionHelper extends SessionStateBase {
    protected AppConnectionHelper(boolean isHotbackup) {
        // Starts out with the online state of the current network identity.
        super(isHotbackup, app.core.NetworkIdentity.getInstance().isConnected());
    }

    @Override
    protected String getLastHost() {
        return ApplicationSettings.instance.getLastLoginHost();
    }

    @Override
    protected void persistHost(String lastHost) {
        ApplicationSettings.instance.setLastLoginHost(lastHost);
    }

    @Override
    protected String getRedirectHost(String hostName) {
        return ApplicationSettings.instance.getValueUnlessNearestServer(hostName);
    }

    @Override
    protected long getBaseDelay() {
        return ApplicationSettings.instance.getLastLoginTime();
    }

    @Override
    protected boolean isPingAllowed() {
        // The daily ping measures the production gateways, so it runs for live sessions.
        return Providers.getAppFacade().isFirstRun();
    }

    /**
     * Builds ping parameters from the status message. The ping succeeds only if a TCP connection
     * opens within 5000 ms, and the socket is closed in every case, with errors on close ignored.
     */
    @Override
    protected boolean pingHost(StatusMessage statusMessage) {
        ConnectionParams params = new ConnectionParams("PingParams",
                statusMessage.getText(),
                statusMessage.getCode(), Control.getInstance().isReconnectAllowed(), false);

        Socket socket = null;
        try {
            socket = createSocket(params);
            socket.connect(new InetSocketAddress(params.getHost(), params.getPort()), 5000);
        } catch (IOException e) {
            return false;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    //Ignore
                }
            }
        }

        return true;
    }

    @Override
    protected long getLastPingTime() {
        return ApplicationSettings.instance.getLastPingTime();
    }

    @Override
    protected void resetConnection() {
        // Stores the current time as the last ping time returned by getLastPingTime.
        ApplicationSettings.instance.setLastPingTime(System.currentTimeMillis());
    }

    @Override
    protected void connectHost(String user) {
        Providers.getAppFacade().setServerName(user);
    }

    @Override
    protected boolean isConnectable(String host) {
        return Providers.getAppFacade().hasPermission(host);
    }

    @Override
    protected boolean isSslRequired(String spec) {
        return ApplicationSettings.instance.isSslEnabledFor(spec);
    }

    @Override
    public void saveSession(String type, String key, long protVer) {
        Providers.getAppFacade().showMessage(type, key, protVer);
    }

    // Starts the connection, enabling hot backup when it is allowed
    public static void startConnection() {
        // Hot backup is enabled on Control before setInstance installs a helper constructed with
        // the same flag.
        boolean isHotbackup = ApplicationSettings.instance.isAllowHotbackup();

        if (isHotbackup) {
            Control.getInstance().stopAuth().enableFeature(AllowedFeatures.HOT_BACKUP);
        }

        setInstance(new AppConnectionHelper(isHotbackup));
    }

    @Override
    protected boolean isSecure() {
        // Fast connect always reports an insecure connection; otherwise the secure-connect setting
        // decides.
        return isFastConnect() ? false : ApplicationSettings.instance.isUseNsSecureConnect();
    }

    /**
     * Returns an unconnected socket, which the caller connects. SSL sockets come from a factory
     * that verifies the host named in the parameters.
     */
    public static Socket createSocket(ConnectionParams curr) throws IOException {

        Socket outgoing;
        if (!curr.isSsl()) {
            if (AppLog.isEnabled()) AppLog.logWithFlag("using plain socket", true);
            outgoing = new Socket();
        } else {
            SocketFactory factory = parseHostSpec(curr.getHost());
            outgoing = factory.createSocket();
        }
        return outgoing;
    }

    /**
     * If the custom factory cannot be built, the error is logged and the default SSLSocketFactory
     * is used instead.
     */
    private static SocketFactory parseHostSpec(String hostSpec) {
        SocketFactory socketFactory;
        try {
            socketFactory = HostnameVerifier.createSslSocketFactory(hostSpec);
        } catch (IOException e) {
            AppLog.logError("unable to create custom sslSocketFactory (will use default SSLSocketFactory): " + e, e);
            socketFactory = SSLSocketFactory.getDefault();
        }
        return socketFactory;
    }

    /**
     * A segment without '=' is appended to the previous one, so "a=1,2,b=3" yields a -> "1,2" and
     * b -> "3". Because split keeps trailing empty strings, "a=1," gives a -> "1,". Leading
     * segments with no '=' are dropped, a repeated key keeps its last value, and empty input
     * yields an empty map.
     */
    public static Map<String, String> parseKeyValueList(String input) {
        HashMap<String, String> result = new HashMap<String, String>();

        String[] s = input.split(",", -1);
        for (int i = 0; i < s.length; i++) {
            String keyValueString = s[i]; // can have embedded ,
            while (i < s.length - 1 && s[i + 1].indexOf("=") < 0) {
                i++;
                keyValueString += "," + s[i];
            }

            int equalSignIndex = keyValueString.indexOf("=");
            if (equalSignIndex < 0) {
                continue;
            }
            String key = keyValueString.substring(0, equalSignIndex);

            String value = keyValueString.substring(equalSignIndex + 1);
            result.put(isIpAddress(key), isIpAddress(value));
        }
        return result;
    }

    /**
     * Replaces each double quote with a space and trims the ends, so a quoted "host" becomes host.
     */
    private static String isIpAddress(String s) {
        s = s.replace('\"',' ');
        return s.trim();
    }
}
