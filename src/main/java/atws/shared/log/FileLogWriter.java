package atws.shared.log;

import android.content.Context;
import android.util.Log;

import atws.shared.connection.Providers;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Calendar;

/**
 * Base class for sinks that write one timestamped line per message to a private file in the app's
 * files directory. A null stream turns every write into a no-op.
 */
public abstract class FileLogWriter extends ConfigurableLog {

    private final Calendar m_calendar = Calendar.getInstance();

    private FileOutputStream m_stream;

    FileLogWriter() {
        // Runs from the constructor, before subclass field initializers, so overrides must not
        // rely on their own instance fields.
        initLog();
    }

    private static String stackTraceOf(Throwable aError) {
        return Log.getStackTraceString(aError);
    }

    // may be overridden by subclasses to perform additional log initialization
    protected void initLog() {
        openLog(true);
    }

    /**
     * Opens a log stream in the "append" mode or in the "create" mode depending on the
     * provided parameter.
     */
    void openLog(boolean appendToExisting) {
        // On failure openFile returns null, which silently disables writing until the next
        // openLog.
        m_stream = openFile(getFileName(), appendToExisting);
    }

    protected FileOutputStream openFile(String logFileName, boolean shouldAppend) {
        try {
            Context context = Providers.getServiceProvider().getApplication().getApplicationContext();
            Log.i("aTws", "Log file name: " + logFileName + "; append=" + shouldAppend);
            return context.openFileOutput(
                    logFileName,
                    Context.MODE_PRIVATE |
                            (shouldAppend ? Context.MODE_APPEND : 0)
            );
        } catch (FileNotFoundException ex) {
            Log.e("aTws", "Exception when opening internal log file", ex);
        }
        return null;
    }

    private void closeStream() {
        if (m_stream == null) {
            return;
        }
        try {
            m_stream.close();
        } catch (Throwable e) {
            Log.e("aTws", "Exception when closing the log stream", e);
        }
        // Nulled even when close throws, so later writes are skipped rather than retried on a
        // broken stream.
        m_stream = null;
    }

    // LogSink overridden method
    protected void close() {
        closeStream();
    }

    // LogSink overridden method
    protected void flush() {
        // Flushing here closes the stream; no write happens until openLog is called again.
        closeStream();
    }

    protected void logInfo(String message, Throwable throwable, long time) {
        // log the message first
        writeLine(message, time);
        if (throwable != null) {
            // the stack trace is written without a timestamp
            writeLine(stackTraceOf(throwable), -1);
        }

    }

    protected void logInfo(String message, long time) {
        writeLine(message, time);
    }

    // ConfigurableLog overridden method
    protected void logDebug(String message, long time) {
        writeLine(message, time);
    }

    // ConfigurableLog overridden method
    protected void logInfo(String message) {
        writeLine(message, System.currentTimeMillis());
    }

    /**
     * Writes a provided string to the log stream with or without timestamp.
     *
     * @param text string to write to the log
     * @param time time stamp for the line or -1 to log the line without timestamp
     */
    private void writeLine(String text, long time) {
        // This runs after a failed open or a write error, and also after flush.
        if (m_stream == null) {
            return;
        }
        try {
            StringBuilder sb = new StringBuilder();
            if (time != -1) {
                sb.append('[');
                // m_calendar is shared and not synchronized, so callers are expected to serialize
                // writes.
                sb.append(FileLogWriter.this.formatTime(time, m_calendar));
                sb.append("] ");
            }
            sb.append(text).append('\n');
            m_stream.write(sb.toString().getBytes());
            // Flushed on every line so the file stays complete if the process dies.
            m_stream.flush();
        } catch (Throwable e) {
            Log.e("aTws", "Exception when writing to the log stream; further logging to the stream is disabled", e);
            // After one failed write the stream stays closed until openLog reopens it.
            closeStream();
        }
    }

    protected abstract String getFileName();

    protected abstract String formatTime(long time, Calendar calendar);

    protected abstract String getFilePath();

}
