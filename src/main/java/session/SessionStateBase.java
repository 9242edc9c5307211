/*
 * Connect logic that answers the base class's state questions from Control. It picks host URLs
 * with a port-4001 override for production SSL, and its removeUnresolved hook sends a LogonRequest
 * with the given user and password.
 */
package session;

import app.control.Control;
import app.core.AppLog;
import com.connection.util.StatusMessage;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.ServerMode;

public abstract class SessionStateBase extends BaseConnectLogic {
    /**
     * Returns the Control singleton, through which the instance state queries below go.
     */
    private Control maybeStartPing() {
        return Control.getInstance();
    }

    protected SessionStateBase(boolean resetHostIndex, boolean resetSolaceTries) {
        super(resetHostIndex, resetSolaceTries);
    }

    @Override
    protected BaseConnectLogic.ProbedHostConfig[] getProbedHosts() {
        return probedHosts;
    }

    @Override
    protected boolean isLoggedIn() {
        return maybeStartPing().isLoggedIn();
    }

    @Override
    protected boolean isConnected() {
        return maybeStartPing().isConnected();
    }

    /**
     * Fast connect follows Control's reconnect-allowed flag.
     */
    @Override
    protected boolean isFastConnect() {
        return maybeStartPing().isReconnectAllowed();
    }

    @Override
    protected boolean isVerbose() {
        return Control.isAuthenticating();
    }

    /**
     * Hot backup counts as supported while the object returned by Control's stopAuth is running.
     */
    @Override
    protected boolean isHotBackupSupported() {
        return maybeStartPing().stopAuth().isRunning();
    }

    @Override
    protected ServerMode resolveType(ServerMode tempType) {
        return ServerMode.normalizeMode(tempType);
    }

    /**
     * Starts from the host:port formatted from binKey. The URL becomes the address text plus
     * ":4001" only when three things hold: SSL is required for that URL, the mode is PROD, and the
     * SSL-adjusted address differs from the parsed one. The change is logged.
     */
    @Override
    protected String hostForType(String binKey, ServerMode newType) {
        StatusMessage address = parseHost(binKey);
        String url = formatHostPort(address);
        if (isSslRequired(url) && newType == ServerMode.PROD && !address.equals(adjustSsl(address, true))) {
            url = address.getText() + ":4001";
            AppLog.logWithFlag("Due SSL connection settings the Primary Host is changed from '" + binKey + "' to '" + url + "'", true);
        }
        return url;
    }

    @Override
    protected void removeUnresolved(String user, String pass) {
        LogonRequest request = LogonRequest.create(user, pass);
        maybeStartPing().sendMessage(request, null);
    }
}
