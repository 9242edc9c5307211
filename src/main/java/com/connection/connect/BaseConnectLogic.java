/*
 * Decides which server host and port a client tries next, and keeps that choice in step with the
 * login, redirect, reconnect and logout callbacks. probeGateways builds per-mode gateway lists,
 * getHostList interleaves one of them into a connection list, and createParams turns the entry at
 * m_currentIndex into ConnectionParams. All of these work through shared fields that the callbacks
 * reset or advance. With hot backup on, DnsResolverThread drops backup names that fail to resolve
 * or that match a probe address. maybeStartPing may then launch HostPingThread, which pings the
 * PROD hosts for up to three rounds and reports the ones that never answer. A static slot holds
 * the active controller, which is a no-op one by default.
 */
package com.connection.connect;

import com.connection.thread.DumpableThread;
import com.connection.util.AppLog;
import com.connection.util.BaseUtils;
import com.connection.util.StatusMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Subclasses supply settings, persistence, name checks and network probes through the abstract
 * hooks, and register themselves with setInstance. Lock objects guard only the thread handles, the
 * coverage flag and the login signal. The routing fields are plain fields, and the resolver thread
 * also writes the connection list.
 */
public abstract class BaseConnectLogic implements ConnectionController {

    /**
     * The retry policy is an anonymous subclass whose timeout logging follows isVerbose. hotBackup
     * seeds m_HotBackup, which resumeHeartbeat may later switch on, and coverage seeds the flag
     * that the resolver waits on.
     */
    protected BaseConnectLogic(boolean hotBackup, boolean coverage) {
        m_retryTimer = new TimeoutPolicy() {
            @Override
            protected boolean shouldLogTimeout() {
                return isVerbose();
            }
        };
        m_HotBackup = hotBackup;
        this.m_coverage = coverage;
    }

    /**
     * Reports the attempt counter. It starts at 1, grows on scheduleReconnect and on
     * getCurrentParams, and returns to 1 on login, on logout and on a reconnection that resets
     * everything.
     */
    @Override
    public int getState() {
        return m_attemptCount;
    }

    protected boolean isHotBackup() {
        return m_HotBackup;
    }

    /**
     * Returns the registered controller; until a subclass calls setInstance this is the no-op
     * defaultLogic.
     */
    public static ConnectionController getInstance() {
        return s_instance;
    }
    
    protected static void setInstance(BaseConnectLogic instance) {
        s_instance = instance;
    }

    /**
     * For each probed host config, the redirect override from getRedirectHost wins over the
     * default host. hostForType then adjusts the result for that mode, and expandHostList adds an
     * _hb backup name when hot backup is on. A later config with the same mode replaces an earlier
     * one in the map. Example: a default abc.example:4000 with hot backup on, left unchanged by
     * hostForType, gives [abc.example:4000, abc_hb1.example:4000].
     */
    protected Map<ServerMode, List<String>> probeGateways() {
        Map<ServerMode, List<String>> gateways = new HashMap<ServerMode, List<String>>();
        for (ProbedHostConfig probedHost : getProbedHosts()) {
            ServerMode key = probedHost.m_key;
            String redirectHostPort = getRedirectHost(probedHost.m_redirectionConfigKey);
            if (redirectHostPort == null) {
                redirectHostPort = probedHost.m_defaultHost;
            }
            List<String> usable = expandHostList(hostForType(redirectHostPort, key), isHotBackup());
            gateways.put(key, usable);
        }
        return gateways;
    }

    /**
     * Wraps the resolved name and raw address bytes in a HostAddress with port 0. An unknown host
     * is logged and yields null, which the resolver counts as unresolved.
     */
    protected HostAddress resolveHost(String hostName) {
        try {
            InetAddress address = InetAddress.getByName(hostName);
            if (address != null) {
                return new HostAddress(address.getHostName(), address.getAddress(), 0);
            }
        } catch (UnknownHostException ex) {
            AppLog.logMessage("Host not found(ex):" + hostName, true);
        }

        return null;
    }

    /**
     * Only the 4000/4001 pair is swapped to match the SSL flag. SSL with 4000 becomes 4001, plain
     * with 4001 becomes 4000, and any other port, such as 17020, is returned unchanged.
     */
    public static int adjustPort(ConnectionParams params) {
        int port = params.getPort();
        if (params.isSsl()) {
            if (port == 4000) {
                AppLog.logError("port mismatch: changed to SSL port");
                port = 4001;
            }
        } else if (!params.isSsl() && port == 4001) {
            AppLog.logError("port mismatch: changed to non-SSL port");
            port = 4000;
        }
        return port;
    }

    /**
     * Counts the attempt and wraps an index that has run past the list end back to 0, so the next
     * lookup starts from the list's first entry. createParams itself wraps to 1 instead, and
     * applyLastHost may still move the index.
     */
    @Override
    public void scheduleReconnect() {
        m_attemptCount++;
        if (m_connectionList != null) {
            if (m_currentIndex >= m_connectionList.size()) {
                m_currentIndex = 0;
            }
        }
    }

    /**
     * The flag is written under m_coverageLock so that a resolver thread waiting there sees it.
     * notifyAll is sent only when coverage comes back, and it wakes every waiter.
     * PingIterationThread reads the flag without the lock and stops pinging while it is false.
     */
    @Override
    public void setAutoReconnect(boolean auto) {
        synchronized (m_coverageLock) {
            m_coverage = auto;
            AppLog.logMessage("ConnectionLogic:coverage=" + m_coverage, true);
            if (m_coverage) {
                m_coverageLock.notifyAll();
            }
        }
    }

    /**
     * Returns a wait time computed by the policy: 0 for redirected params, otherwise the wait for
     * the distance from the current index to a primary entry. Position 0 counts in that search
     * only while the policy has at most one attempt. Example: for [A,A,B,A,C] at index 2 with one
     * attempt, the distance is 2.
     */
    @Override
    public long getLastActivity() {
        int attempt;
        if (m_connectionParams != null && m_connectionParams.isRedirected()) {
            return 0;
        } else {
            attempt = hostDistance(m_connectionList, m_currentIndex, m_retryTimer.getAttempts() > 1);
        }
        return m_retryTimer.computeWaitMillis(attempt);
    }

    /**
     * Tells the retry policy that a socket was opened; the attempt counter kept here is untouched.
     */
    @Override
    public void resetState() {
        m_retryTimer.recordSocketOpen();
    }

    /**
     * Not a plain getter. Each call counts an attempt, may advance the host index through
     * getNextConnectionParams, and may trigger connectHost.
     */
    @Override
    public ConnectionParams getCurrentParams() {
        return getNextConnectionParams(true);
    }

    /**
     * With skipChecks, the host spec is parsed and params are built without caching them or
     * storing the index, although m_host, m_hostPort and the list are still updated. Otherwise a
     * change of mode discards the list, the params and the counters before the spec is parsed.
     * Repeated calls for the same mode return the cached params and ignore the host argument.
     */
    @Override
    public ConnectionParams selectServer(ServerMode type, String host, boolean skipChecks) {
        if (skipChecks) {
            parseHostSpec(host);
            return createParams(true, type);
        }

        // m_userType starts out null, so the first call also lands here. Everything derived from
        // the previous mode is cleared so that createParams rebuilds the list from index 0.
        if (type != m_userType) {
            m_connectionParams = null;
            logParams("user type reset", null);
            m_connectionList = null;
            m_currentIndex = 0;
            m_attemptCount = 1;
            m_userType = type;
            m_retryTimer.resetAttempts();
            parseHostSpec(host);
        }
        if (m_connectionParams == null) {
            m_connectionParams = createParams(false, type);
        }

        return m_connectionParams;
    }

    /**
     * Builds redirected params for the given host:port after hostForType adjusts it for the
     * current mode; a missing port defaults to 4000. The connection list and index stay as they
     * are, so pauseHeartbeat can go back to them.
     */
    @Override
    public void setUser(String redirectHostPort) {
        AppLog.logDebug("ConnectionLogic.onRedirection() redirectHostPort=" + redirectHostPort);
        String corrected = hostForType(redirectHostPort, m_userType);
        AppLog.logDebug(" corrected=" + corrected);
        StatusMessage hostPort = parseHost(corrected);
        m_connectionParams = newParams(m_host, hostPort.getText(), hostPort.getCode(), true, getBaseDelay(),
                isFastConnect(), isSecure());
        logParams("onRedirect", m_connectionParams);

        AppLog.logDebug("  created new redirect connection params: " + m_connectionParams);
    }

    /**
     * Drops the redirect params and moves on. getCurrentParams counts an attempt, advances or
     * holds the index under the sticky rule, and stores fresh non-redirected params.
     */
    @Override
    public void pauseHeartbeat() {
        logParams("onRedirectionFailed", null);
        m_connectionParams = null;
        getCurrentParams();
    }

    /**
     * Runs on login. It wakes one thread waiting on m_loginLock, resets the attempt count, stamps
     * the login time that startHeartbeat checks, and persists the host through onConnected.
     */
    @Override
    public void resumeHeartbeat() {
        synchronized (m_loginLock) {
            m_loginLock.notify();
        }

        m_attemptCount = 1;
        m_lastLoginTime = System.currentTimeMillis();
        ConnectionParams params = m_connectionParams;
        logParams("onLogin", params);
        if (params == null) {
            return;
        }

        m_loggedInHost = new StatusMessage(params.getPort(), params.getHost());
        onConnected(params);

        // The early return applies when the params are not redirected and either hot backup is
        // already on or the server does not support it. Only a redirected login, or hot backup off
        // on a server that supports it, goes on to rebuild the lists.
        if (!params.isRedirected() && (m_HotBackup || (m_HotBackup == isHotBackupSupported()))) {
            maybeStartPing();
            return;
        }

        // enable hot backup if the server supports it
        m_HotBackup = m_HotBackup || isHotBackupSupported();
        logHotBackup();

        // cancelRetry re-probes the gateways before the list is rebuilt. With hot backup on it
        // also restarts the resolver, whose results later replace this list again.
        cancelRetry();

        // The list is rebuilt for the current mode with the logged-in host moved to the front, and
        // the index restarts at 0.
        m_connectionList = getHostList(m_userType);
        m_currentIndex = 0;

        if (AppLog.isDebug()) AppLog.logInfo("Connected to redirected host");
        maybeStartPing();
    }

    /**
     * Logout returns every routing field to its initial value, so the next selectServer starts
     * from scratch. It also stops any ping thread under m_threadLock; a running resolver is not
     * interrupted here.
     */
    @Override
    public void stopHeartbeat() {
        m_attemptCount = 1;
        m_currentIndex = 0;
        m_connectionParams = null;
        m_connectionList = null;
        m_host = getDefaultHost();
        m_hostPort = null;
        m_userType = null;
        m_lastLoginTime = 0;
        m_loggedInHost = null;
        m_retryTimer.resetAttempts();
        logParams("onLogoutDisconnect", null);
        synchronized (m_threadLock) {
            if (m_pingThread != null) {
                m_pingThread.interrupt();
                m_pingThread = null;
            }
        }
    }

    /**
     * Acts only once per login, because it clears m_lastLoginTime at the end. It looks one host
     * ahead, wrapping to index 1, and asks the policy for a maximum wait for that attempt and
     * distance. A zero wait resets the counters, list and params and rebuilds from index 0.
     * Otherwise the logged-in host is forgotten and the index advances without counting an
     * attempt.
     */
    @Override
    public void startHeartbeat() {
        if (m_lastLoginTime != 0) {
            List<String> connectionList = m_connectionList;
            int attemptNumber = m_retryTimer.getAttempts() + 1;
            int hostIndex = m_currentIndex + 1;
            if (connectionList != null && hostIndex >= connectionList.size()) {
                hostIndex = 1;
            }

            int distance = hostDistance(connectionList, hostIndex, attemptNumber > 1);

            long maxWait = m_retryTimer.computeMaxWaitMillis(attemptNumber, distance);
            if (maxWait == 0) {
                m_retryTimer.resetAttempts();
                m_attemptCount = 1;
                m_connectionList = null;
                m_connectionParams = null;
                logParams("onReconnectionAttempt", null);
                m_currentIndex = 0;
                m_connectionParams = getCurrentParams2();
            } else {
                m_loggedInHost = null;
                getNextConnectionParams(false);
            }
            m_lastLoginTime = 0;
        }
    }

    /**
     * The value is whatever TimeoutPolicy.fixedTimeoutMillis maps the policy's attempt count to;
     * it is not a counter kept here.
     */
    @Override
    public int getRetryCount() {
        return TimeoutPolicy.fixedTimeoutMillis(m_retryTimer.getAttempts());
    }

    /**
     * Reconnects to the current name when the subclass reports it as connectable. Otherwise it
     * advances to the next host without counting an attempt. Nothing happens while no params are
     * cached.
     */
    @Override
    public void resetRetries() {
        ConnectionParams params = m_connectionParams;
        if (params != null) {
            String name = params.getName();
            if (isConnectable(name)) {
                connectHost(name);
            } else {
                getNextConnectionParams(false);
            }
        }
    }

    /**
     * Re-probes the gateways on every call, but replaces the resolver thread only when hot backup
     * is on. Clearing m_resoloveFinished under the lock keeps maybeStartPing from starting a ping
     * until the new resolver finishes. The resolver receives the same map object as m_gateways and
     * writes its filtered lists back into it.
     */
    @Override
    public void cancelRetry() {
        m_gateways = probeGateways();
        if (m_HotBackup) {
            synchronized (m_threadLock) {
                if (m_resolverThread != null) {
                    m_resolverThread.interrupt();
                }
                m_resoloveFinished = false;
                m_resolverThread = new DnsResolverThread(m_gateways);
                m_resolverThread.start();
            }
        }
    }

    /**
     * Interrupts both background threads if they are running. Each field is read once into a
     * local, so the null check and the interrupt act on the same thread object.
     */
    @Override
    public void markConnected() {
        DumpableThread resolverThread = m_resolverThread;
        DumpableThread pingThread = m_pingThread;
        if (resolverThread != null && resolverThread.isAlive()) {
            resolverThread.interrupt();
        }
        if (pingThread != null && pingThread.isAlive()) {
            pingThread.interrupt();
        }
    }

    /**
     * Returns the retry policy's current timeout value.
     */
    @Override
    public long getUptime() {
        return m_retryTimer.getCurrentTimeout();
    }

    /**
     * Moves to the next connection attempt. Params for the current index are built first so the
     * host can be compared before and after the move. When those params match the list's first
     * entry, a full round is taken as done and the policy's attempt count grows.
     */
    private ConnectionParams getNextConnectionParams(boolean increaseAttempts) {
        ConnectionParams connectionParams = getCurrentParams2();
        if (increaseAttempts) {
            m_attemptCount++;
        }
        if (matchesFirstHost(connectionParams)) {
            m_retryTimer.increaseAttempts();
        }

        boolean atFirstConnection = (m_currentIndex == 0);
        boolean sticky = m_stickyAttempts > 0;

        AppLog.logDebug("getNextConnectionParams() m_currentIndex=" + m_currentIndex + ", m_stickyAttempts="
                + m_stickyAttempts);

        // Sticky rule: disconnectAll sets the count to 5, and each call decrements it. The index
        // stays put while the count is above 0, so four calls stay on the same host and the fifth
        // advances. With no sticky count, the decrement gives -1, the index advances, and the
        // count is clamped back to 0.
        m_stickyAttempts--;
        if (m_stickyAttempts <= 0) {
            m_currentIndex++;
            m_stickyAttempts = 0;

            AppLog.logDebug(" increase to next host index " + m_currentIndex);
        } else {
            AppLog.logDebug(" continue attempts to the same sticky host. More stickyAttempts " + m_stickyAttempts);
        }

        // createParams may move the index again, either wrapping past the end to 1 or jumping to
        // the last-used host, so the index is compared after that call.
        int oldCurrentIndex = m_currentIndex;
        m_connectionParams = getCurrentParams2();

        boolean hasIndexChanged = m_currentIndex != oldCurrentIndex;
        boolean hostChanged = (connectionParams != null && (!connectionParams.getHost().equals(
                m_connectionParams.getHost())));

        AppLog.logDebug(" connectionParams: " + m_connectionParams + ", hostChanged=" + hostChanged);

        // The list begins with the first gateway twice, so stepping from index 0 to 1 can land on
        // the same host. When that happens during a sticky run, the repeat is skipped by moving on
        // once more.
        if (atFirstConnection && sticky && m_currentIndex != 0 && !hostChanged) { // skip the same host as the very first
            AppLog.logDebug(" do not repeat 5 attempts to the same very first host");
            m_currentIndex++;
            AppLog.logDebug(" increase to next host index " + m_currentIndex);
            m_connectionParams = getCurrentParams2();
            AppLog.logDebug("  m_connectionParams: " + m_connectionParams);
        }

        // connectHost is told only when the host or the index actually changed, so sticky repeats
        // on one index do not trigger it. A null previous params counts as no host change.
        if (hostChanged || hasIndexChanged) {
            connectHost(m_connectionParams.getName());
        }

        return m_connectionParams;
    }

    /**
     * Compares only the host names, not the ports, of the given params and of the list's first
     * entry, which is parsed with default port 4000. A null params, a null list or an empty list
     * gives false.
     */
    private boolean matchesFirstHost(ConnectionParams m_connectionParams) {
        List<String> connectionList = m_connectionList;
        String currentHost = m_connectionParams == null ? null : m_connectionParams.getHost();
        StatusMessage firstHost = null;
        if (connectionList != null && !connectionList.isEmpty()) {
            String hostPort = connectionList.get(0);
            firstHost = parseHost(hostPort);
        }
        return (currentHost != null && firstHost != null && (BaseUtils.areEqual(currentHost, firstHost.getText())));
    }

    /**
     * Arms five sticky attempts unless some remain, so getNextConnectionParams retries the current
     * host before moving on. A call in the middle of a run does not restart the count.
     */
    @Override
    public void disconnectAll() {
        AppLog.logDebug("onNSAuthorizationStart() m_stickyAttempts=" + m_stickyAttempts);
        if (m_stickyAttempts == 0) {
            AppLog.logDebug(" set m_stickyAttempts to 5");
            m_stickyAttempts = 5;
        }
    }

    /**
     * Logs the hot backup state, the probed gateway map when one exists, and the current
     * connection list; it changes no state.
     */
    @Override
    public void startConnect() {
        logHotBackup();

        StringBuffer message = new StringBuffer("Connection logic\n");
        List<String> connectionList = m_connectionList;
        Map<ServerMode, List<String>> gateways = m_gateways;
        if (gateways != null) {
            message.append("Probed gateways: \n");
            message.append(formatGateways(gateways));
        }
        message.append(formatUsable(connectionList));

        AppLog.logMessage(message.toString(), true);
    }

    private void parseHostSpec(String url) {
        if (BaseUtils.isNotBlank(url)) {
            int apSep = url.indexOf('@');
            if (apSep > 0) {
                m_host = url.substring(0, apSep);
                m_hostPort = url.substring(apSep + 1);

                // we may override default hostport with predefined known IP adress. (e.g. 'int' host)
                InternalHost internalHost = InternalHost.find(m_hostPort.trim().toLowerCase());
                if (internalHost != InternalHost.NOT_FOUND) {
                    m_hostPort = internalHost.ip + (BaseUtils.isNotBlank(internalHost.hostOverride) ? ":" + internalHost.hostOverride : "");
                }
            } else {
                int portSep = url.indexOf(':');
                if (portSep > 0) {
                    m_host = getDefaultHost();
                    m_hostPort = url;
                } else {
                    m_host = url;
                    m_hostPort = null;
                }
            }
        } else {
            m_host = getDefaultHost();
            m_hostPort = null;
        }
    }

    /**
     * The one-argument form always logs the resulting list; probe mode suppresses both of
     * getHostList's logs.
     */
    private List<String> getHostList(ServerMode userType) {
        return getHostList(userType, false);
    }

    /**
     * An explicit host port gives a two-entry list of that host port, so wrapping to index 1 keeps
     * retrying it. Otherwise the subclass resolves the mode and its gateways are read from
     * m_gateways, which must already be set. An empty gateway list is refilled in place from a
     * fresh probe.
     */
    private List<String> getHostList(ServerMode userType, boolean probe) {
        List<String> connectionList = new ArrayList<String>();
        if (m_hostPort != null) {
            connectionList.add(m_hostPort);
            connectionList.add(m_hostPort);
        } else {
            userType = resolveType(userType);

            List<String> gatewayList = m_gateways.get(userType);
            if (gatewayList == null) {
                gatewayList = new ArrayList<String>();
            }

            if (gatewayList.isEmpty()) {
                gatewayList.addAll(probeGateways().get(userType));
            }

            int sz = gatewayList.size();
            List<String> newGatewayList = new ArrayList<String>();

            // When a login host is known, each gateway equal to it is moved to the front, so the
            // rebuilt list starts from the last server used.
            StatusMessage loggedInHost = m_loggedInHost;
            if (loggedInHost != null) {
                for (int i = 0; i < sz; i++) {
                    String hostPort = gatewayList.get(i);
                    StatusMessage gateway = parseHost(hostPort);

                    // base connection of the group alternates to
                    // last-logged-in if present

                    if (loggedInHost.equals(gateway)) {
                        newGatewayList.add(0, hostPort);
                    } else {
                        newGatewayList.add(hostPort);
                    }
                }
            } else {
                newGatewayList.addAll(gatewayList);
            }

            if (isVerbose() && !probe) {
                AppLog.logMessage("Adjusted PGL=" + newGatewayList.toString(), true);
            }

            // The first gateway fills indices 0 and 1 and the second gateway follows. Each later
            // gateway is preceded by the first or the second gateway in turn. Example: [A,B,C,D]
            // gives [A,A,B,A,C,B,D]. Because wrapping goes to index 1, index 0 is used once, and
            // every round revisits the first two gateways between the others.
            for (int i = 0; i < sz; i++) {
                if (i < 2) {
                    if (i == 0) {
                        connectionList.add(newGatewayList.get(i));
                    }
                    connectionList.add(newGatewayList.get(i));
                } else {
                    connectionList.add(newGatewayList.get(i % 2));
                    connectionList.add(newGatewayList.get(i));
                }
            }
        }

        if (!probe) {
            AppLog.logMessage(formatUsable(connectionList), true);
        }
        return connectionList;
    }

    /**
     * Name used in ConnectionParams when the host spec gives none; subclasses may override it.
     */
    protected String getDefaultHost() {
        return "iserver";
    }

    /**
     * Starts a ping thread only when pinging is due, the user is logged in, hot backup is on, the
     * resolver has finished and no ping thread exists. The check of the thread field and the start
     * happen together under m_threadLock.
     */
    private void maybeStartPing() {
        boolean pingNeeded = isPingNeeded();
        AppLog.logMessage("pingNeeded=" + pingNeeded + ", m_hotBackupAllowed=" + m_HotBackup + ", m_resloveFinished="
                + m_resoloveFinished + ", m_pingThread=" + m_pingThread + ", isLoggedIn=" + isLoggedIn(), true);

        synchronized (m_threadLock) {
            if (pingNeeded && isLoggedIn() && m_HotBackup && m_resoloveFinished && m_pingThread == null) {
                m_pingThread = new HostPingThread(getPingName(), getPingHosts());
                m_pingThread.start();
            }
        }
    }

    /**
     * Copies the PROD gateway list into a new list, so later edits to the map's lists do not reach
     * the thread. The first entry is the base host, which HostPingThread does not ping.
     */
    private List<String> getPingHosts() {
        List<String> horstToPing = new ArrayList<String>();
        horstToPing.addAll(m_gateways.get(ServerMode.PROD));
        return horstToPing;
    }

    /**
     * More than 86,400,000 ms, which is one day, must have passed since getLastPingTime, and the
     * subclass must allow pinging.
     */
    private boolean isPingNeeded() {
        if ((System.currentTimeMillis() - getLastPingTime()) > 86400000L && isPingAllowed()) {
            return true;
        }
        return false;
    }

    protected abstract boolean isVerbose();

    protected abstract boolean isHotBackupSupported();

    protected String getPingName() {
        return "HB Ping";
    }

    /**
     * Builds params for the current mode with checks, storing the list and the index; it does not
     * count attempts.
     */
    private ConnectionParams getCurrentParams2() {
        return createParams(false, m_userType);
    }

    /**
     * Subclass probe used by PingIterationThread; true marks the host Up.
     */
    protected abstract boolean pingHost(StatusMessage hostPort);

    protected abstract long getBaseDelay();

    /**
     * Returns the override for a redirect config key, or null to fall back to the config's default
     * host.
     */
    protected abstract String getRedirectHost(String key);

    protected abstract boolean isConnectable(String name);

    protected abstract void connectHost(String hostName);

    protected abstract boolean isPingAllowed();

    protected abstract long getLastPingTime();

    /**
     * Receives a host:port and decides whether the resolver swaps the port to 4001 before
     * resolving.
     */
    protected abstract boolean isSslRequired(String hostString);

    protected abstract boolean isSecure();

    protected abstract boolean isConnected();

    protected abstract boolean isLoggedIn();

    protected abstract void resetConnection();

    /**
     * Receives the comma-separated host:port list of hosts that never answered, together with the
     * base host of that ping run.
     */
    protected abstract void removeUnresolved(String hosts, String base);

    protected abstract boolean isFastConnect();

    protected abstract ProbedHostConfig[] getProbedHosts();

    protected abstract ServerMode resolveType(ServerMode userType);

    protected abstract String hostForType(String hostName, ServerMode userType);

    /**
     * The returned string is matched exactly against connection list entries by applyLastHost.
     */
    protected abstract String getLastHost();

    protected abstract void persistHost(String hostName);

    private void logHotBackup() {
        AppLog.logMessage("HOT BACKUP:" + (m_HotBackup ? "ON" : "OFF"), true);
    }

    /**
     * The next index wraps to 1, as in createParams, so the log shows the host a further advance
     * would pick. The current index must lie inside the list.
     */
    private void logCurrentAndNextHost() {
        int currentIndex = m_currentIndex;

        List<String> connectionList = m_connectionList;
        if (connectionList != null) {
            int nextIndex = currentIndex + 1;
            if (nextIndex >= connectionList.size()) {
                nextIndex = 1;
            }
            AppLog.logMessage("CURRENT HOST:" + connectionList.get(currentIndex) + " NEXT :"
                    + connectionList.get(nextIndex), true);
        } else {
            AppLog.logError("BaseConnectLogic.logCurrentAndNextHost: connection list has been destroyed.");
        }
    }

    /**
     * Guards m_pingThread, m_resolverThread and m_resoloveFinished whenever threads are started,
     * replaced or released.
     */
    private final Object m_threadLock = new Object();
    /**
     * Default probe setup: one entry per mode, each holding the config key looked up through
     * getRedirectHost and a fallback host from ConnectionParams.
     */
    protected final static ProbedHostConfig[] probedHosts = {
            new ProbedHostConfig(ServerMode.PROD, "REDIRECT_HOST_FOR_PAID", ConnectionParams.TWS_PRIMARY.getHost()),
            new ProbedHostConfig(ServerMode.DEMO, "REDIRECT_HOST_FOR_DEMO", ConnectionParams.TWS_TERTIARY.getHost()),
            new ProbedHostConfig(ServerMode.FREE_QUOTES, "REDIRECT_HOST_FOR_FREE",
                    ConnectionParams.TWS_SECONDARY.getHost()) };

    /**
     * Per-mode gateway lists from the latest probe; the resolver replaces lists in this same map
     * as it filters them.
     */
    private Map<ServerMode, List<String>> m_gateways;
    /**
     * Position in m_connectionList of the host being tried; createParams wraps it to 1 when it
     * runs past the end.
     */
    private int m_currentIndex;
    /**
     * Built lazily by createParams; null forces a rebuild on the next lookup.
     */
    private List<String> m_connectionList;

    private final Object m_coverageLock = new Object();
    /**
     * While false, the resolver waits on m_coverageLock and ping calls return early.
     */
    private boolean m_coverage = false;

    /**
     * Mode the current list was built for; it is null after logout, so the next selectServer
     * rebuilds everything.
     */
    private ServerMode m_userType;
    /**
     * Explicit host port from the host spec; when set, it replaces the gateway lists entirely.
     */
    private String m_hostPort;
    /**
     * Name passed to every ConnectionParams built here.
     */
    private String m_host = getDefaultHost();
    /**
     * Non-zero only from a login until the next startHeartbeat or logout.
     */
    private long m_lastLoginTime;
    private ConnectionParams m_connectionParams;
    /**
     * Port and host of the last login, used to put that gateway first in rebuilt lists.
     */
    private StatusMessage m_loggedInHost;

    private DumpableThread m_resolverThread;
    private DumpableThread m_pingThread;
    /**
     * Starts true, so a ping can start before any resolver has run. cancelRetry clears it, and the
     * current resolver sets it again when it completes.
     */
    private boolean m_resoloveFinished = true;

    private boolean m_HotBackup;
    private int m_attemptCount = 1;

    /**
     * Set once the persisted last host has been applied to the index; onConnected clears it so the
     * next checked lookup applies it again.
     */
    private boolean m_lastHostApplied;

    private final Object m_loginLock = new Object();

    private final TimeoutPolicy m_retryTimer;
    /**
     * Remaining repeats on the current host; disconnectAll arms it to 5 and
     * getNextConnectionParams counts it down.
     */
    private int m_stickyAttempts = 0;

    private void logParams(String msg, ConnectionParams params) {
        AppLog.logMessage(msg + " params:" + params, true);
    }

    /**
     * Builds params for the entry at the current index. The list is reused or built, and stored
     * either way. The index may jump to the persisted last host, and it wraps to 1 past the end.
     * Only a checked call stores the index, so skipChecks leaves the retry position alone.
     */
    private ConnectionParams createParams(boolean skipChecks, ServerMode userType) {
        List<String> connectionList = (m_connectionList != null) ? m_connectionList : getHostList(userType, skipChecks);
        m_connectionList = connectionList;
        int index = m_currentIndex;
        index = applyLastHost(index, connectionList, skipChecks);

        if (index >= connectionList.size()) {
            index = 1;
        }
        if (!skipChecks) {
            m_currentIndex = index;
        }

        String cached = connectionList.get(index);
        // hostForType adjusts the entry unless the spec gave a host port with its own port;
        // parsing with default -1 detects a host port that has none. The entry is then parsed with
        // default port 4000.
        if (!BaseUtils.isNotBlank(m_hostPort) || parseHostPort(m_hostPort, -1).getCode() == -1) {
            cached = hostForType(cached, userType);
        }

        StatusMessage hostAndPort = parseHost(cached);
        if (!skipChecks) {
            logCurrentAndNextHost();
        }
        ConnectionParams connectionParams = newParams(m_host, hostAndPort.getText(), hostAndPort.getCode(), false,
                getBaseDelay(), isFastConnect(), isSecure());
        logParams("Create", connectionParams);
        return connectionParams;
    }

    /**
     * Factory hook so that subclasses can return their own ConnectionParams type.
     */
    protected ConnectionParams newParams(String name, String host, int port, boolean redirected, long baseDelay,
            boolean fast, boolean secure) {
        return new ConnectionParams(name, host, port, redirected, baseDelay, fast, secure);
    }

    /**
     * One bracketed line per mode for the log, with each entry followed by a semicolon.
     */
    private static String formatGateways(Map<ServerMode, List<String>> gateways) {
        StringBuffer result = new StringBuffer();
        for (ServerMode userType : gateways.keySet()) {
            List<String> gatewayList = gateways.get(userType);
            result.append("[" + userType + ":");
            for (int i = 0; i < gatewayList.size(); i++) {
                result.append(gatewayList.get(i));
                result.append(";");
            }
            result.append("]\n");
        }
        return result.toString();
    }

    /**
     * Returns an empty string for a null or empty list, so callers can append the result
     * unconditionally.
     */
    private static String formatUsable(List<String> connectionList) {
        StringBuffer result = new StringBuffer();
        if (connectionList != null && connectionList.size() > 0) {
            result.append("Usable connections:");
            result.append('\n');
            for (int i = 0; i < connectionList.size(); i++) {
                result.append(connectionList.get(i));
                result.append('\n');
            }
        }
        return result.toString();
    }

    // adds the "_hb" backup host names for a host group
    public static List<String> expandHostList(String group, boolean hotBackup) {
        // The group itself always comes first. A backup name is added only with hot backup on, and
        // only for a name that is neither a dotted IPv4 address nor already an _hb name. The alias
        // ends at the first dot, else at the first colon, else at the end of the name. With a
        // backup count of 0, the loop adds exactly one name. Examples: abc.example:4000 gives
        // abc_hb1.example:4000, and abc:4000 gives abc_hb1:4000.
        ArrayList<String> hosts = new ArrayList<String>();
        hosts.add(group);

        if (hotBackup && !isIpAddress(group) && !isBackupHost(group)) {
            int pos = group.indexOf(".");
            if (pos == -1) {
                pos = group.indexOf(":");
            }
            if (pos == -1) {
                pos = group.length();
            }
            if (pos != -1) {
                String alias = group.substring(0, pos);
                String suffix = group.substring(pos);
                int backUpHostsCount = 0;
                for (int cnn = 0; cnn < (1 + backUpHostsCount); cnn++) {
                    hosts.add(alias + "_hb" + String.valueOf(cnn + 1) + suffix);
                }
            }
        }
        return hosts;
    }
    
    // units are 1 for the standard one attempt per host
    public static int hostDistance(List<String> gateway, int index, boolean hotBackup) {
        // find the shortest distance accounting for the following conditions
        // 1: within the current DNS group
        // 2: All backups and primaries are equal within the DNS group
        // 3: search DNS group N attempts X.CLUSTERCOUNT. If not found goto
        // Primary for a distance where M= number of clusters between PRIMARY and
        // DNS group.
        if ((gateway == null) || (gateway.size() <= index) || (index <= 0)) {
            // A missing list, an index past the end, and index 0 itself each count as one step.
            return 1;
        }
        // The first entry is the primary. Steps are first counted backward from the index to the
        // nearest primary, skipping position 0 when hotBackup is set; if none is found, counting
        // continues from the list end back toward the index. Steps are then counted forward from
        // the index up to and including the next primary, wrapping to position 1 if needed.
        // Example: for [A,A,B,A,C], index 2, hotBackup false, the backward pass finds A at 1 with
        // 0 steps, and the forward pass counts B and A, giving 2.
        int pos = 0;
        boolean samePrimaryHostFound = false;
        boolean primaryHostFound = false;
        int distance = 0;
        String primaryHost = gateway.get(0);

        // look before the current index
        for (pos = (index - 1); pos >= (hotBackup ? 1 : 0); pos--) {
            if (primaryHost.equals(gateway.get(pos))) {
                samePrimaryHostFound = true;
                break;
            }
            distance++;
        }

        // look after the end of the list
        if (!samePrimaryHostFound) {
            for (pos = (gateway.size() - 1); pos > index; pos--) {
                if (primaryHost.equals(gateway.get(pos))) {
                    break;
                }
                distance++;
            }
        }

        // look after the current index
        for (pos = index; pos < gateway.size(); pos++) {
            distance++;
            if (primaryHost.equals(gateway.get(pos))) {
                primaryHostFound = true;
                break;
            }
        }

        // start from the beginning of the list
        if (!primaryHostFound) {
            for (pos = 1; pos < index; pos++) {
                distance++;
                if (primaryHost.equals(gateway.get(pos))) {
                    break;
                }
            }
        }

        return (distance > 0) ? distance : 1;
    }

    /**
     * The port is stripped by parseHost first. The host must then split into exactly four
     * dot-separated integers, each from 0 to 255; anything else, including host names, gives
     * false. A non-numeric port makes parseHost throw NumberFormatException.
     */
    private static boolean isIpAddress(String group) {
        List<String> addr = Arrays.asList(parseHost(group).getText().split("\\."));
        boolean ipAddress = false;
        if (addr.size() == 4) {
            ipAddress = true;
            for (int i = 0; i < 4; i++) {
                String part = addr.get(i);
                try {
                    int octet = Integer.parseInt(part);
                    if ((octet < 0) || (octet > 255)) {
                        ipAddress = false;
                        break;
                    }
                } catch (NumberFormatException en) {
                    ipAddress = false;
                    break;
                }
            }
        }
        return ipAddress;
    }

    /**
     * Any name containing _hb counts as a backup, so expandHostList never expands it a second
     * time.
     */
    private static boolean isBackupHost(String group) {
        return group.indexOf("_hb") != -1;
    }

    /**
     * Parses host:port, using 4000 as the port when none is given.
     */
    public static StatusMessage parseHost(String hostPort) {
        return parseHostPort(hostPort, 4000);

    }

    /**
     * Splits at the first colon only when that colon is after position 0. The port text is cut at
     * a semicolon found after its first character, trimmed, and parsed with Integer.valueOf, which
     * throws NumberFormatException on non-numeric text. Example: h:4001;x gives host h and port
     * 4001, h alone gives the default port, and :4001 is taken whole as the host.
     */
    public static StatusMessage parseHostPort(String hostPort, int defaultPort) {
        String host = hostPort;
        int port = defaultPort;

        int portSep = hostPort.indexOf(':');
        if (portSep > 0) {
            host = hostPort.substring(0, portSep);
            String portString = hostPort.substring(portSep + 1);
            int portEnd = portString.indexOf(';');
            if (portEnd > 0) {
                portString = portString.substring(0, portEnd).trim();
                port = Integer.valueOf(portString);
            } else {
                portString = portString.trim();
                port = Integer.valueOf(portString);
            }
        }
        return new StatusMessage(port, host);
    }

    /**
     * Returns a new StatusMessage only when the port must change. SSL forces 4001 whatever the
     * port was, while without SSL only 4001 becomes 4000. Example: (h, 17020) stays as it is
     * without SSL but becomes (h, 4001) with it.
     */
    protected static StatusMessage adjustSsl(StatusMessage hostPort, boolean sslRequired) {
        int port = hostPort.getCode();
        if (sslRequired) {
            if (port != 4001) {
                return new StatusMessage(4001, hostPort.getText());
            }
        } else if (!sslRequired) {
            if (port == 4001) {
                return new StatusMessage(4000, hostPort.getText());
            }
        }
        return hostPort;
    }

    /**
     * Formats host, colon and port, the form that parseHost reads back and that isSslRequired
     * receives.
     */
    protected static String formatHostPort(StatusMessage hostPort) {
        return hostPort.getText() + ":" + String.valueOf(hostPort.getCode());
    }

    /**
     * A valid address is non-null, has at least four bytes, and is not all zeros. When a probe
     * address of four or more bytes is given, it must also differ from that address in at least
     * one of the first three bytes. Example: if the probe resolved to bytes a.b.c.d, a host
     * resolving to a.b.c.e is rejected. The do-while(false) block lets each early check break
     * straight to the return with false.
     */
    protected static boolean isAddressValid(HostAddress hostsAddress, HostAddress hijackedAddress) {
        boolean addressValid = false;
        do {
            if (hostsAddress == null) {
                break;
            }

            int hostAddressSize = hostsAddress.getAddress().length;
            if (hostAddressSize < 4) {
                break;
            }

            boolean notHijacked = ((hijackedAddress == null) || (hijackedAddress.getAddress().length <= 3));
            boolean notAllZero = true;
            byte[] hostAddress = hostsAddress.getAddress();
            byte[] hijackAddress = ((hijackedAddress == null) ? null : hijackedAddress.getAddress());
            for (int i = 0; i < hostAddress.length; i++) {
                if (notAllZero && hostAddress[i] != 0) {
                    notAllZero = false;
                }
                // hijackAddress is non-null with at least four bytes whenever notHijacked is still
                // false, so indexing its first three bytes stays in range.
                if (!notHijacked && i < 3 && hostAddress[i] != hijackAddress[i]) {
                    notHijacked = true;
                }
                if (!notAllZero && notHijacked) {
                    break;
                }
            }
            if (notAllZero) {
                AppLog.logMessage("All zeros host detected:" + hostsAddress, true);
            }
            if (!notHijacked) {
                AppLog.logMessage("Hijacked host detected:" + hostsAddress + " hijacked host:" + hijackedAddress, true);
            }
            addressValid = (!notAllZero && notHijacked);

            if (addressValid) {
                AppLog.logMessage("Address is valid:" + hostsAddress, true);
            }
        } while (false);

        return addressValid;
    }

    /**
     * Moves the index to the persisted last host's position in the list, matching entries by exact
     * string. A checked call sets the once-only flag even when the host is not in the list, so
     * this happens at most once until onConnected clears it. Implicit calls look the host up every
     * time and never set the flag. A blank last host changes nothing.
     */
    protected int applyLastHost(int currentIndex, List<String> connectionList, boolean implicit) {
        int newIndex = currentIndex;
        if (!m_lastHostApplied) {
            String lastLoginHost = getLastHost();
            if (BaseUtils.isNotBlank(lastLoginHost)) {
                int index = connectionList.indexOf(lastLoginHost);
                if (index != -1) {
                    newIndex = index;
                    if (!implicit) {
                        AppLog.logInfo(
                                " lastLoginHost=" + lastLoginHost + ", connection index updated to last connected host: "
                                        + newIndex);
                    }
                }
                if (!implicit) {
                    m_lastHostApplied = true;
                }
            }
        }
        return newIndex;
    }

    /**
     * Persists the host name from the login params and re-arms applyLastHost, so the next checked
     * lookup starts from this host if the list contains it.
     */
    protected void onConnected(ConnectionParams params) {
        String hostName = params.getHost();
        AppLog.logMessage("saving lastConnectedHost: " + hostName, true);
        persistHost(hostName);
        m_lastHostApplied = false;
    }

    /**
     * Opens a plain TCP connection with a 5000 ms timeout and reports whether it succeeded. The
     * socket is closed in every case, and IO errors, including those on close, only make the
     * result false.
     */
    protected static boolean probeConnect(String host, StatusMessage hostAndPort, boolean sslRequired) {
        ConnectionParams params = new ConnectionParams(host, hostAndPort.getText(), hostAndPort.getCode(), sslRequired,
                false);
        Socket socket = null;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(params.getHost(), params.getPort()), 5000);
            return true;
        } catch (IOException e) {
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * Runs one ping round over a table mapping hosts to statuses. Statuses are written back into
     * that same table, which runAttempt later merges into the main status table.
     */
    private class PingIterationThread extends DumpableThread {
        private final Hashtable m_hostStatus;

        /**
         * Count of pings started but not finished, changed under the table's monitor; zero means
         * the round has completed.
         */
        private int m_pendingCount;
        private final int m_iteration;

        private PingIterationThread(int iteration, Hashtable hostStatus) {
            super("HB Ping iteration " + iteration);
            m_iteration = iteration;
            m_hostStatus = hostStatus;
        }

        private boolean isDone() {
            synchronized (m_hostStatus) {
                return (m_pendingCount == 0);
            }
        }

        /**
         * Hosts already marked Up are skipped. With more than one entry, each host is pinged on
         * its own thread so the pings overlap. With a single entry, the ping runs inline, and only
         * while this thread is still alive and running.
         */
        @Override
        public void execute() {
            AppLog.logMessage("Host ping iteration " + m_iteration + " started", true);
            for (Enumeration keys = m_hostStatus.keys(); keys.hasMoreElements();) {
                final StatusMessage hostAndPort = (StatusMessage) keys.nextElement();
                String status = (String) m_hostStatus.get(hostAndPort);
                if (status.equals("Up")) {
                    continue;
                }

                if (m_hostStatus.size() > 1) {
                    AppLog.logMessage("starting thread to ping " + hostAndPort + "...", true);
                    new DumpableThread("HB Ping iteration " + m_iteration + " " + hostAndPort.getText()) {
                        @Override
                        public void execute() {
                            pingOne(hostAndPort);
                        }

                        @Override
                        protected void onError(Throwable error) {
                            AppLog.logThrowable("Host ping iteration " + m_iteration + " - Pinging "
                                    + hostAndPort.getText() + ":" + hostAndPort.getCode() + " error: " + error, error);
                        }
                    }.start();
                } else {
                    if (isAlive() && isRunning()) {
                        pingOne(hostAndPort);
                    } else {
                        AppLog.logMessage("Host ping iteration " + m_iteration + " interrupted", true);
                        break;
                    }
                }
            }
        }

        /**
         * The ping is counted as pending first, so isDone stays false while it runs. When coverage
         * is off, the method returns before the decrement, so isDone stays false and runAttempt
         * does not merge this round. Hashtable.put is itself synchronized, so only the counter
         * needs the explicit lock.
         */
        private void pingOne(StatusMessage hostPort) {
            synchronized (m_hostStatus) {
                m_pendingCount++;
            }

            if (!m_coverage) {
                AppLog.logMessage("Host ping iteration " + m_iteration + " stopped - No connection", true);
                return;
            }
            boolean up = BaseConnectLogic.this.pingHost(hostPort);

            AppLog.logMessage("Host ping iteration " + m_iteration + " - Pinging " + hostPort.getText() + ":"
                    + hostPort.getCode() + "=" + up, true);
            m_hostStatus.put(hostPort, (up ? "Up" : "Down"));

            synchronized (m_hostStatus) {
                m_pendingCount--;
            }
        }

    }

    /**
     * Pings every PROD gateway except the first. When some stay unresolved and the session still
     * matches, it hands them to removeUnresolved and resets the connection.
     */
    private class HostPingThread extends DumpableThread {
        private final List<String> m_hostsToPing;

        private HostPingThread(String threadName, List<String> hostsToPing) {
            super(threadName);
            m_hostsToPing = hostsToPing;
        }

        /**
         * Waits about ten seconds first; an interruption during that wait releases the ping slot
         * and ends the run.
         */
        @Override
        public void execute() {
            AppLog.logMessage("Host ping started. hostsToPing=" + m_hostsToPing, true);
            Random random = new Random();
            if (sleepJitter(10000, "before ping", random)) {
                releasePingSlot();
                return;
            }

            // Keys are the host and port after SSL adjustment by isFastConnect, and every status
            // starts as Unknown. The first host is the base host; it is kept aside and never
            // pinged.
            Hashtable hostsStatus = new Hashtable();

            int hostPingCount = m_hostsToPing.size();
            boolean sslRequired = isFastConnect();
            boolean baseHostListed = false;

            String baseHost = null;
            for (int i = 0; i < hostPingCount; i++) {
                String host = m_hostsToPing.get(i);

                if (i == 0) {
                    baseHost = host;
                } else {
                    StatusMessage hostAndPort = parseHost(host);
                    hostAndPort = adjustSsl(hostAndPort, sslRequired);

                    // the base host is not pinged
                    hostsStatus.put(hostAndPort, "Unknown");
                }
            }

            // At most three rounds run; runAttempt returns true to stop early when nothing is
            // pending or its wait was interrupted.
            int iterations = (3);
            for (int iteration = 0; iteration < iterations; iteration++) {
                if (runAttempt(iteration, hostsStatus, random))
                    break;
            }

            AppLog.logMessage("hostsStatus after iterations=" + hostsStatus, true);
            // After another wait of about ten seconds, unresolved hosts are reported only under
            // four conditions. The session must be connected and logged in, the base host must
            // still be among the current PROD gateways, and the SSL adjustment must leave the base
            // port unchanged. Otherwise the reason is only logged.
            if (isAlive() && isRunning()) {
                if (sleepJitter(10000, "after ping", random)) {
                    releasePingSlot();
                    return;
                }

                String unresolvedHostsList = formatUnresolved(hostsStatus);
                AppLog.logMessage("Unresolved hosts:" + unresolvedHostsList, true);

                List<String> hostsToPing = getPingHosts();
                boolean connected = isConnected();
                boolean loggedIn = isLoggedIn();
                baseHostListed = (hostsToPing != null && hostsToPing.contains(baseHost));

                StatusMessage baseHostAndPort = parseHost(baseHost);
                StatusMessage curBaseHostAndPort = adjustSsl(baseHostAndPort, sslRequired);
                if (connected && loggedIn && baseHostListed && (baseHostAndPort.getCode() == curBaseHostAndPort.getCode())) {
                    removeUnresolved(unresolvedHostsList, baseHost);
                    resetConnection();
                } else {
                    AppLog.logMessage("Unresolved hosts status was ommitted due to " + "connected=" + connected
                            + " loggedIn=" + loggedIn + " baseHostStillInList=" + baseHostListed + " Base Host port ="
                            + baseHostAndPort.getCode() + " Cur. Base Host port(Use SSL)=" + curBaseHostAndPort.getCode(),
                            true);
                }
            }

            // The slot is cleared only if it still holds this thread, so a ping thread started
            // after a logout keeps its slot.
            synchronized (m_threadLock) {
                if (m_pingThread == this) {
                    m_pingThread = null;
                }
            }
            AppLog.logMessage("Host ping finished", true);
        }

        /**
         * Pings only the hosts not yet Up, on a fresh PingIterationThread, then sleeps about 25
         * seconds. If the round thread is still alive, it is interrupted and its results are
         * dropped. If it has finished with nothing pending, its statuses are copied into
         * hostsStatus. Returns true to stop when nothing is pending or the sleep was interrupted.
         */
        private boolean runAttempt(int iteration, Hashtable hostsStatus, Random random) {
            Hashtable hostsStatusUnknown = pendingHosts(hostsStatus);

            AppLog.logMessage("Host ping attempt=" + iteration + ", hosts: " + hostsStatusUnknown, true);

            if (hostsStatusUnknown.isEmpty()) {
                return true;
            }

            PingIterationThread iteratorThread = new PingIterationThread(iteration, hostsStatusUnknown);
            iteratorThread.start();

            if (sleepJitter(25000, "attempt " + iteration, random)) {
                iteratorThread.interrupt();
                return true;
            }

            if (iteratorThread.isAlive()) {
                iteratorThread.interrupt();
            } else {
                if (iteratorThread.isDone()) {
                    for (Enumeration keys = hostsStatusUnknown.keys(); keys.hasMoreElements();) {
                        Object host = keys.nextElement();
                        hostsStatus.put(host, hostsStatusUnknown.get(host));
                    }
                }
            }
            return false;

        }

        /**
         * Clears the shared slot only when it still points to this thread.
         */
        private void releasePingSlot() {
            synchronized (m_threadLock) {
                if (m_pingThread == this) {
                    m_pingThread = null;
                }
            }
        }

        /**
         * Adds a jitter from -1000 to 999 ms, so a duration of 10000 sleeps between 9000 and 10999
         * ms. Returns true when interrupted; catching the exception leaves the thread's interrupt
         * flag cleared.
         */
        private boolean sleepJitter(long duration, String tag, Random random) {
            try {
                long jitter = -1000 + random.nextInt(2000);
                duration += jitter;
                AppLog.logMessage("wait " + tag + " for " + duration + " ms", true);
                sleep(duration);
                return false;
            } catch (InterruptedException ex) {
            }
            AppLog.logMessage("Host ping interrupted at " + tag + " wait", true);
            return true;

        }

        /**
         * Extracts the pending hosts from the {@code hostsStatus} object.
         * 
         * @param hostsStatus
         *            the status object
         * @return the hosts for which the status is different from {@code Up}
         */
        protected Hashtable pendingHosts(Hashtable hostsStatus) {
            Hashtable hostsStatusUnknown = new Hashtable();
            for (Enumeration keys = hostsStatus.keys(); keys.hasMoreElements();) {
                Object host = keys.nextElement();
                String status = (String) hostsStatus.get(host);
                if (!status.equals("Up")) {
                    hostsStatusUnknown.put(host, status);
                }
            }
            return hostsStatusUnknown;
        }

        /**
         * Joins host:port for every non-Up entry with commas and no trailing comma; the order
         * follows the Hashtable's enumeration.
         */
        private String formatUnresolved(Hashtable hostsStatus) {
            StringBuffer unresolved = new StringBuffer();
            boolean delimeterNeeded = false;
            for (Enumeration keys = hostsStatus.keys(); keys.hasMoreElements();) {
                StatusMessage hostPort = (StatusMessage) keys.nextElement();
                String status = (String) hostsStatus.get(hostPort);
                if (!status.equals("Up")) {
                    if (delimeterNeeded) {
                        unresolved.append(",");
                    }
                    unresolved.append(formatHostPort(hostPort));
                    delimeterNeeded = true;
                }
            }
            return unresolved.toString();
        }

    }

    /**
     * Filters each mode's gateway list down to the names that resolve to a valid address, and
     * writes the results back into the shared map.
     */
    private class DnsResolverThread extends DumpableThread {
        /**
         * The same map object that cancelRetry stored in the outer m_gateways field, which this
         * field shadows.
         */
        private final Map<ServerMode, List<String>> m_gateways;

        private DnsResolverThread(Map<ServerMode, List<String>> gateways) {
            super("DNS Resolver");
            m_gateways = gateways;
        }

        @Override
        public void execute() {
            AppLog.logMessage("Host resolver started", true);

            List<String> resolved = new ArrayList<String>();
            List<String> unresolved = new ArrayList<String>();

            // The fixed name is resolved first, and any address it returns is passed to
            // isAddressValid as the address to reject. The lookup is skipped when there are no
            // gateways.
            HostAddress hijackedAddress = ((m_gateways.size() > 0) ? resolveHost("gw1_hb99.gateway.example") : null);
            if (hijackedAddress != null) {
                AppLog.logMessage("Hijacked address:" + hijackedAddress, true);
            }

            boolean interrupted = false;
            for (ServerMode userType : m_gateways.keySet()) {
                List<String> gateways = m_gateways.get(userType);
                List<String> usable = new ArrayList<String>();
                // The first gateway of each mode is kept without a check. The rest are resolved
                // once and cached across modes in resolved and unresolved, so a name shared by
                // several modes is looked up only once.
                if (!gateways.isEmpty()) {
                    usable.add(gateways.get(0));
                }
                for (int i = 1; i < gateways.size(); i++) {
                    if (isAlive() && isRunning()) {
                        String hostPort = gateways.get(i);
                        if (resolved.contains(hostPort)) {
                            usable.add(hostPort);
                        } else if (!unresolved.contains(hostPort)) {
                            StatusMessage hostAndPort = parseHost(hostPort);
                            boolean sslRequired = isSslRequired(formatHostPort(hostAndPort));
                            StatusMessage curHostAndPort = adjustSsl(hostAndPort, sslRequired);

                            // While coverage is off, the thread waits until setAutoReconnect
                            // restores it. An interrupt during that wait ends the scan: the break
                            // leaves only the inner loop, and the interrupted flag carries it out
                            // of the outer one.
                            synchronized (m_coverageLock) {
                                if (!m_coverage) {
                                    try {
                                        AppLog.logMessage("No connection, waiting till restored", true);
                                        m_coverageLock.wait();
                                    } catch (InterruptedException ex) {
                                        interrupted = true;
                                        AppLog.logMessage("Host resolver interrupted", true);
                                        break;
                                    }
                                }
                            }

                            HostAddress hostsAddress = resolveHost(curHostAndPort.getText());
                            if ((hostsAddress != null) && isAddressValid(hostsAddress, hijackedAddress)) {
                                resolved.add(hostPort);
                                usable.add(hostPort);
                            } else {
                                unresolved.add(hostPort);
                            }
                        }
                    } else {
                        interrupted = true;
                        AppLog.logMessage("Host resolver interrupted", true);
                        break;
                    }
                }

                // An interrupted mode keeps its previous list. A finished mode replaces its list,
                // and if it is the current mode, the connection list is rebuilt while the index is
                // left as it is.
                if (interrupted) {
                    break;
                } else {
                    m_gateways.put(userType, usable);
                    if (m_userType == userType) {
                        m_connectionList = getHostList(m_userType);
                    }
                }
            }

            // A stopped resolver does not mark completion, so maybeStartPing keeps holding off
            // until a later resolver finishes.
            if (!isAlive() || !isRunning()) {
                return;
            }

            // Only the current resolver sets the finished flag; one already replaced by
            // cancelRetry does not.
            synchronized (m_threadLock) {
                if (m_resolverThread == this) {
                    m_resoloveFinished = true;

                    AppLog.logMessage("Host resolver finished:\n" + formatGateways(m_gateways), true);
                }
            }

            maybeStartPing();

        }

    }

    /**
     * Immutable triple read by probeGateways: mode key, redirect config key and fallback host.
     */
    public static class ProbedHostConfig {
        private final ServerMode m_key;
        private final String m_redirectionConfigKey;
        private final String m_defaultHost;

        public ProbedHostConfig(ServerMode key, String redirectionConfigKey, String defaultHost) {
            m_key = key;
            m_redirectionConfigKey = redirectionConfigKey;
            m_defaultHost = defaultHost;
        }

        @Override
        public String toString() {
            return "ProbedHostConfig [m_key=" + m_key + ", m_redirectionConfigKey=" + m_redirectionConfigKey
                    + ", m_defaultHost=" + m_defaultHost + "]";
        }

    }

    /**
     * A host spec paired with its display label for selection lists.
     */
    public static class HostOption extends KeyValuePair<String, String> {
        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public HostOption(String key, String value) {
            super(key, value);
        }
    }

    /**
     * Rejects a null key or value at construction, so toString and hashCode need no null checks.
     * Equality compares key and value and accepts any KeyValuePair, so a HostOption equals any
     * other subclass instance holding the same pair. hashCode is the key's hash plus 17 times the
     * value's hash.
     */
    abstract static class KeyValuePair<T, U> {
        protected T key;

        U value;

        public KeyValuePair(T key, U value) {

            if (key == null)
                throw new IllegalArgumentException("Key is null");

            if (value == null)
                throw new IllegalArgumentException("Value 1 is null");

            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return key.toString() + " [" + value.toString() + "]";
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;

            if (!(obj instanceof KeyValuePair<?,?>))
                return false;

            KeyValuePair<?,?> other = (KeyValuePair<?,?>) obj;
            return BaseUtils.areObjectsEqual(this.key, other.key) && BaseUtils.areObjectsEqual(this.value, other.value);
        }

        @Override
        public int hashCode() {
            return key.hashCode() + value.hashCode() * 17;
        }
    }

    /**
     * Table of short internal host names mapped to fixed IPs, with NOT_FOUND marking no match.
     */
    private enum InternalHost {
        NOT_FOUND("", ""),
        INT_TLN("int.tln", "192.168.228.4"),
        INT_BUD("int.bud", "10.55.30.23"),
        INT_QA_BUD("int-qa.bud", "10.55.16.66");

        final String hostName;
        final String ip;
        /**
         * Port override from the latest matching find call, stored on the shared enum constant.
         */
        String hostOverride;

        InternalHost(final String hostName_, final String ip_) {
            hostName = hostName_;
            ip = ip_;
        }

        /**
         * Accepts name or name:port and matches the name case-insensitively against every constant
         * except NOT_FOUND. The port part, or null when there is none, is stored on the matched
         * constant before it is returned, and parseHostSpec reads it right afterwards. A blank
         * string gives NOT_FOUND. Example: int.bud:4000 returns INT_BUD with override 4000.
         */
        static InternalHost find(final String s) {
            if (BaseUtils.isNotBlank(s)) {
                for (InternalHost each : values()) {
                    if (each != NOT_FOUND) {
                        String hostName = s;
                        String portOverride = null;
                        if (s.contains(":")) {
                            String[] chunks = s.split("\\:");
                            hostName = chunks[0];
                            portOverride = chunks[1];
                        }
                        if (each.hostName.equalsIgnoreCase(hostName)) {
                            each.hostOverride = portOverride;
                            return each;
                        }
                    }
                }
            }
            return NOT_FOUND;
        }
    }

    /**
     * Unmodifiable lists of host specs for selection lists. Each key is in a form parseHostSpec
     * reads, and an empty key selects the default host.
     */
    public static final List<HostOption> productionHosts;
    public static final List<HostOption> externalHosts;
    public static final List<HostOption> internalHosts;

    static {
        List<HostOption> hosts = new ArrayList<HostOption>();
        hosts.add(new HostOption("", "Production (leave empty)"));
        hosts.add(new HostOption("iserver2", "Beta (iserver2)"));
        productionHosts = Collections.unmodifiableList(hosts);

        hosts = new ArrayList<HostOption>();
        hosts.add(new HostOption("iserver-nightly@qa-gateway.example:4000", "Nightly (ext)"));
        hosts.add(new HostOption("iserver-sp@qa-gateway.example:4000", "iserver-sp (ext)"));
        hosts.add(new HostOption("iserver-dg@nqa-gateway.example:4000", "iserver-dg (ext)"));
        hosts.add(new HostOption("iserver-av@qa-gateway.example:4000", "iserver-av (ext)"));
        hosts.add(new HostOption("iserver-nyc4@qa-gateway.example:4000", "iserver-nyc4 (ext)"));
        externalHosts = Collections.unmodifiableList(hosts);

        // The internal specs use InternalHost names, so parseHostSpec later swaps in the fixed IP
        // and keeps the given port as the override.
        hosts = new ArrayList<HostOption>();
        hosts.add(new HostOption("iserver@10.0.2.2:7778", "Local"));

        hosts.add(new HostOption("iserver@" + InternalHost.INT_TLN.hostName + ":17000", "Tallinn PROD"));
        hosts.add(new HostOption("iserver2@" + InternalHost.INT_TLN.hostName + ":17000", "Tallinn Beta"));
        hosts.add(new HostOption("iserver-qa@" + InternalHost.INT_TLN.hostName + ":17020", "Tallinn QA"));
        hosts.add(new HostOption("iserver-nightly@" + InternalHost.INT_TLN.hostName + ":17020", "Tallinn Nightly"));

        hosts.add(new HostOption("iserver@" + InternalHost.INT_BUD.hostName + ":4000", "Budapest PROD"));
        hosts.add(new HostOption("iserver2@" + InternalHost.INT_BUD.hostName + ":4000", "Budapest Beta"));
        hosts.add(new HostOption("iserver-qa@" + InternalHost.INT_QA_BUD.hostName + ":4000", "Budapest QA"));
        hosts.add(new HostOption("iserver-nightly@" + InternalHost.INT_QA_BUD.hostName + ":4000", "Budapest Nightly"));

        hosts.add(new HostOption("iserver@10.0.2.2:7780", "Local custom"));
        hosts.add(new HostOption("iserver-sp@" + InternalHost.INT_TLN.hostName + ":17020", "Tallinn SP"));
        internalHosts = Collections.unmodifiableList(hosts);
    }

    /**
     * Placeholder controller used until setInstance runs. Every callback does nothing; getState
     * gives 1, getRetryCount gives -1, the wait getters give 0, and both params getters give null,
     * so callers must handle a null ConnectionParams.
     */
    private static final ConnectionController defaultLogic = new ConnectionController() {

        @Override
        public void startConnect() {
            AppLog.logInfo("Default connection logic in use");
        }

        @Override
        public int getRetryCount() {
            return -1;
        }

        @Override
        public void resetRetries() {
        }

        @Override
        public void cancelRetry() {
        }

        @Override
        public void markConnected() {
        }

        @Override
        public long getUptime() {
            return 0;
        }

        @Override
        public void disconnectAll() {
        }

        @Override
        public ConnectionParams selectServer(ServerMode mode, String host, boolean skipChecks) {
            return null;
        }

        @Override
        public void saveSession(String nextData, String arg, long data) {
        }

        @Override
        public void setAutoReconnect(boolean coverage) {
        }

        @Override
        public void setUser(String host) {
        }

        @Override
        public int getState() {
            return 1;
        }

        @Override
        public void scheduleReconnect() {
        }

        @Override
        public long getLastActivity() {
            return 0;
        }

        @Override
        public void resetState() {
        }

        @Override
        public ConnectionParams getCurrentParams() {

            return null;
        }

        @Override
        public void pauseHeartbeat() {
        }

        @Override
        public void resumeHeartbeat() {
        }

        @Override
        public void stopHeartbeat() {
        }

        @Override
        public void startHeartbeat() {
        }

    };

    /**
     * Starts as defaultLogic; setInstance replaces it and getInstance reads it.
     */
    private static ConnectionController s_instance = defaultLogic;

}
