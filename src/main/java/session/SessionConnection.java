/*
 * Fits the generic Connection to this session. It builds the inbound Dispatcher and the outbound
 * ServerMessageHandler threads and gets transports from ConnectionProvider's factory. When logging
 * is off it stamps a host identity on outgoing Message2 objects. It reports connect and reconnect
 * progress to the controller as text built from TextTemplates. The logout and auth checks ask the
 * Control singleton, and the reconnect check asks NetworkIdentity.
 */
package session;

import app.control.Control;
import app.core.AppLog;
import app.core.NetworkIdentity;
import app.core.StringUtils;
import messages.Message2;
import messages.fields.MessageFields;
import text.TextTemplates;

import com.connection.connect.AuthTimeoutMonitor;
import com.connection.connect.BaseDispatcher;
import com.connection.connect.CommunicationFailure;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionController;
import com.connection.connect.ConnectionParams;
import com.connection.connect.MessageBuffer;
import com.connection.connect.OutgoingMessage;
import com.connection.connect.SenderThread;
import com.connection.connect.Transport;

public class SessionConnection extends Connection {
    /**
     * Text values resolved once at class load. primaryKey serves both as the user name and as the
     * tag on reconnectable failures.
     */
    private static final String primaryKey = TextTemplates.resolve(TextTemplates.PRIMARY_KEY);
    private static final String hostPrefix = TextTemplates.resolve(TextTemplates.HOST_PREFIX);
    private static final String spacer = TextTemplates.resolve(TextTemplates.SPACER);
    private static final String defaultHost = TextTemplates.resolve(TextTemplates.DEFAULT_HOST);
    private static final String hostSuffix = TextTemplates.resolve(TextTemplates.HOST_SUFFIX);
    private static final String tagKey = TextTemplates.resolve(TextTemplates.TAG_KEY);
    private static final String altKey = TextTemplates.resolve(TextTemplates.ALT_KEY);

    /**
     * Every dispatcher the base class creates here is a Dispatcher, and the cast in
     * stopDispatchThread relies on that.
     */
    @Override
    protected BaseDispatcher newDispatcher(final long serial, final long startTime, final MessageBuffer rest, final ConnectionParams params) {
        return createInbound(serial, startTime, rest, params);
    }

    @Override
    public BaseDispatcher getDispatcher() {
        return stopDispatchThread();
    }

    public Dispatcher stopDispatchThread() {
        return (Dispatcher) super.getDispatcher();
    }

    @Override
    protected String getUserName() {
        return primaryKey;
    }

    @Override
    protected String getMessageDetail() {
        return altKey;
    }

    /**
     * Returns the Control singleton, which the logout, auth and transport callbacks below use.
     */
    private static Control closeInputStream() {
        return Control.getInstance();
    }

    public SessionConnection(ConnectionParams param, SessionConnection previous) {
        super(param, previous);
    }

    /**
     * Logout is required exactly when Control reports a secure session.
     */
    @Override
    protected boolean requiresLogout() {
        return SessionConnection.closeInputStream().isSecureSession();
    }

    @Override
    protected SenderThread createDispatchThread() {
        // The outbound thread is named "OUT-" plus the serial number, e.g. serial 7 gives "OUT-7".
        String threadName = StringUtils.concat("OUT-", Long.toString(getSerialNumber()));
        return new ServerMessageHandler(threadName, this);
    }

    /**
     * Runs for each outgoing message. Messages that are not Message2 are not changed here.
     */
    @Override
    protected void onSendMessage(OutgoingMessage message) {
        // The host identity field is added to FIX messages only when logging is disabled. An empty
        // host is sent as "iserver".
        if (!Control.logEnabled && message instanceof Message2) {
            String host = getHost();
            if (AppLog.isEmpty(host)) host = "iserver";
            ((Message2) message).addField(MessageFields.identityField.encode(host));
        }
    }

    protected Dispatcher createInbound(long serial, long startTime, MessageBuffer buffer, ConnectionParams params) {
        // The inbound name joins serial and start time, e.g. serial 7 started at 1000 gives
        // "IN-7-1000".
        String ida = "IN-" + Long.toString(serial) + "-" + startTime;
        return new Dispatcher(ida, buffer, params);
    }

    /**
     * A reconnect is attempted only while NetworkIdentity reports a network connection.
     */
    @Override
    protected boolean isReconnectRequired() {
        NetworkIdentity networkInfo = NetworkIdentity.getInstance();
        return networkInfo.isConnected();
    }

    @Override
    protected ConnectionController createSession() {
        return SessionStateBase.getInstance();
    }

    @Override
    protected boolean isAuthFailed() {
        return closeInputStream().isLoggedIn();
    }

    /**
     * Once the transport exists, its host name goes to Control for token parsing and its host
     * address becomes the web client name.
     */
    @Override
    protected void onWrapperReady(Transport wrapper) {
        Control ctrl = SessionConnection.closeInputStream();
        ctrl.parseTokenNames(wrapper.getHostName2());
        ctrl.setWebClientName(wrapper.getHostAddress2());
    }

    /**
     * On timeout the monitor asks for a redirect through Control's dispatcher chain with a fixed
     * reason. The session it reports is whatever SessionStateBase.getInstance returns.
     */
    @Override
    protected AuthTimeoutMonitor createAuthMonitor() {
        return new AuthTimeoutMonitor() {
            @Override
            protected void onTimeout() {
                closeInputStream().getDispatcher().getDispatcher().onRedirect("Auth not finished in allowed time");
            }

            @Override
            protected ConnectionController getSession() {
                return SessionConnection.this.createSession();
            }
        };
    }

    @Override
    protected Transport createConnectionWrapper() {
        // Transports come from ConnectionProvider's registered factory, so a factory must be set
        // before connecting.
        return ConnectionProvider.create(getSettings());
    }

    @Override
    protected void onReconnectWait(int retryCount, ConnectionController session, long reconnectDelay) {
        // The text is the retry template filled with the retry count, trimmed, then a space and
        // the spacer text. The deadline is now plus the delay, e.g. now + 5000 ms.
        String text = StringUtils.concat(TextTemplates.format(tagKey, String.valueOf(retryCount)).trim(), " ", spacer);
        session.saveSession(text, null, System.currentTimeMillis() + reconnectDelay);
    }

    @Override
    protected void onConnecting(ConnectionController session) {
        // A state above 1 shows the configured host and passes null as the second value. A state
        // of 1 or lower shows the default host and passes the prefix as the second value. The
        // deadline is now plus the controller's uptime.
        final int state = session.getState();
        String host = state > 1 ? getSettings().getHost() : defaultHost;
        String prefix = TextTemplates.format(hostPrefix, host);
        session.saveSession(prefix + hostSuffix,
            state > 1 ? null : prefix,
            System.currentTimeMillis() + session.getUptime());
    }

    /**
     * Builds a failure that the base can retry, tagged with primaryKey and the given retry status
     * code.
     */
    public static CommunicationFailure createConnection(ConnectionParams params, String reason, int retryStatusCode) {
        return CommunicationFailure.createReconnectable(params, reason, retryStatusCode, primaryKey);
    }
}
