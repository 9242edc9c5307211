/*
 * Finds out whether a server host supports SSL, caches the answer per host and port, and runs a
 * callback when done. checkSsl builds production connection parameters, optionally for another
 * host. It skips the remote query when a recent result is cached; otherwise it asks MiscUrlChecker
 * and handles the answer in a callback. A response updates the SSL status store, the stored URL
 * values and the user's non-SSL acceptance. The static onDone hook and skipCheck flag are shared
 * by all checks.
 */
package atws.shared.app;

import atws.shared.connection.Providers;
import atws.shared.persistent.AppPersistentStorage;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.ConmanSslStatusStore;
import atws.shared.persistent.PersistentStorage;
import com.connection.connect.ConnectionParams;
import com.connection.connect.ServerMode;
import app.control.Control;
import app.core.AppLog;
import lombok.val;
import session.MiscUrlChecker;
import session.SessionStateBase;

import java.util.Map;

public class MiscUrlsChecker {
    /**
     * Runs after every response, before the caller's callback, whatever skipCheck is.
     */
    public static Runnable onDone;
    /**
     * Reset to false at the start of each checkSsl. Setting it true during a check suppresses the
     * callback on the response and completion paths, but not on the cached or exception paths.
     */
    private static boolean skipCheck;

    public static void setSkipCheck(boolean skipCheck) {
        MiscUrlsChecker.skipCheck = skipCheck;
    }

    private static ApplicationSettings getSettings() {
        return ApplicationSettings.instance;
    }

    private static PersistentStorage getStorage() {
        return AppPersistentStorage.getInstance();
    }

    public static void checkSsl(String domain, final boolean ignoreTime, final Runnable callback) {
        logMessage("checkConmanSSL() anotherHostPort=" + domain);
        skipCheck = false;
        final ConnectionParams lookupConnectionParams = Providers.getAppFacade().createConnection(ServerMode.PROD);
        AppLog.warn(" lookupConnectionParams=" + lookupConnectionParams);
        ConnectionParams lookupConnectionParams1 = lookupConnectionParams;
        if (AppLog.isNotBlank(domain)) {
            val newDomain = SessionStateBase.parseHost(domain).getText();
            // Only the host changes: the port comes from the production parameters, and reconnect
            // permission from Control.
            lookupConnectionParams1 = new ConnectionParams(null, newDomain, lookupConnectionParams.getPort(), Control.getInstance().isReconnectAllowed(), false);
            AppLog.warn("  lookupConnectionParams'=" + lookupConnectionParams1);
        }

        final String hostPort = lookupConnectionParams1.getHostPort();

        logSslState("CHECK " + hostPort);

        final ConmanSslStatusStore.SslStatusEntry sslEntry = getStorage().findSslStatus(hostPort);

        val urlsData = getStorage().getAllValues();
        // The cache is consulted only when time is not ignored and the stored URL values are
        // non-empty.
        if (!ignoreTime && urlsData != null && urlsData.size() > 0) {
            // Seven days come to 604,800,000 ms, which fits in an int.
            val oneWeek = 1000 * 60 * 60 * 24 * 7; // milliseconds * second * minute * hour * 7
            // A missing entry falls through to the host test and then to a live check.
            if (sslEntry != null && System.currentTimeMillis() - sslEntry.getTimestamp() < oneWeek) {
                logMessage("MiscUrl check omitted");
                runCallback(callback);
                return;
            } else if (hostPort.startsWith("10.0.2.2")) {
                // don't check on local development
                logMessage("MiscUrl check omitted for local dev");
                runCallback(callback);
                return;
            }
        }

        MiscUrlChecker.Callback checkCallback = new MiscUrlChecker.Callback() {
            @Override
            public void onResponse(Map response) {
                // Only the string "1" gives ON; a missing or different value gives OFF, so a
                // response never yields UNKNOWN.
                val sslStatus = SslStatus.fromBoolean("1".equals(response.get("ssl")));
                logMessage("SSL status:" + sslStatus + " :" + response);
                onSslStatus(hostPort, sslStatus);

                // The whole response map is stored, not only the SSL field.
                getStorage().putAll(response);
                if (onDone != null) {
                    onDone.run();
                }
                if (!skipCheck) {
                    runCallback(callback);
                }
            }

            @Override
            public void onComplete() {
                logSslState("DONE " + hostPort);
                if (!skipCheck) {
                    runCallback(callback);
                }
            }
        };

        try {
            MiscUrlChecker.getInstance().checkSsl(lookupConnectionParams1, checkCallback);
        } catch (Exception e) {
            logError("Exception during MiscUrl check", e);
            runCallback(callback);
        }
    }

    protected static void runCallback(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }

    private static void logMessage(String msg) {
        AppLog.logWithFlag("AMiscUrls: " + msg, true);
    }

    private static void logError(String msg, Exception e) {
        AppLog.logError("AMiscUrls: " + msg, e);
    }


    /**
     * Builds one multi-line log entry holding the description, the serialized SSL store and the
     * non-SSL acceptance flag.
     */
    public static void logSslState(String description) {
        StringBuilder result = new StringBuilder("Conman SSL:\n");

        if (AppLog.isNotBlank(description)) {
            result.append("AMiscUrls: ").append(description).append("\n");
        }
        result.append("AMiscUrls: ").append("Conman SSL:").append(getStorage().getSerialized()).append("\n");
        result.append("AMiscUrls: ").append("Non SSL Accepted:").append(getSettings().isNonSslConnectionAccepted()).append("\n");
        AppLog.logWithFlag(result.toString(), true);
    }

    public static void onSslStatus(String hostAndPort, SslStatus sslStatus) {
        // ON and UNKNOWN both count as enabled and clear the user's earlier acceptance of non-SSL
        // connections; OFF leaves it as it was.
        if (sslStatus.isEnabled()) {
            getSettings().setNonSslConnectionAcceptedByUser(false);
        }
        getStorage().putSslStatus(System.currentTimeMillis(), hostAndPort, sslStatus);
        logSslState("ON STATUS " + hostAndPort + ", status=" + sslStatus);
    }

    /**
     * Instances are compared by identity, so only the three constants are meaningful.
     */
    public static class SslStatus {
        public static final SslStatus ON = new SslStatus("ON");
        public static final SslStatus OFF = new SslStatus("OFF");
        public static final SslStatus UNKNOWN = new SslStatus("UNKNOWN");

        private final String value;

        SslStatus(String name) {
            value = name;
        }

        @Override
        public final String toString() {
            return value;
        }

        /**
         * Null maps to UNKNOWN.
         */
        static SslStatus fromBoolean(Boolean b) {
            return b == null ? UNKNOWN : (b ? ON : OFF);
        }

        public boolean isEnabled() {
            return (this == ON) || (this == UNKNOWN);
        }

        public static SslStatus fromString(String s) {
            // Unrecognised text, including null, maps to UNKNOWN.
            return ON.value.equals(s) ? ON : OFF.value.equals(s) ? OFF : UNKNOWN;
        }
    }
}
