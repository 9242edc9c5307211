package atws.shared.log;

import com.connection.util.LogSink;

/**
 * Log of the connection layer: forwards to the primary sink installed by LogUploader.initialize.
 * Each method is a no-op until a sink is installed.
 */
public class ConnectionLog {
    private static LogSink sink;

    public static void initialize(LogSink s) {
        sink = s;
    }

    public static void logWarning(String message) {
        LogSink log = sink;
        if (log != null) {
            log.logWarning(message);
        }
    }
}
