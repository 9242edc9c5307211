/*
 * The output target that AsyncLogger's queued tasks write to. Subclasses implement timestamped
 * message, error and warning writes, plain debug writes, level checks, flush and close.
 */
package app.core;

public abstract class LogSink {

    protected abstract void logMessage(String str, boolean z, long j);

    protected abstract void logDebug(String str);

    protected abstract void logError(String str, Throwable th, long j);

    protected abstract void logWarn(String str);

    protected abstract void logWarnAt(String str, long j);

    protected abstract void flush();

    protected abstract boolean isDebugEnabled();

    protected abstract boolean isInfoEnabled();

    protected abstract void close();

}
