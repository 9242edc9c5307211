/*
 * Sends log calls through the dispatcher's post queue and writes each entry to two or three
 * abstract targets that a subclass supplies. The instance methods use the primary sink, which
 * writes to the primary and secondary targets. The secondary sink also writes to the tertiary
 * target. Each queued task records the calling thread's name and the time it was created, so an
 * entry keeps its caller's context even though it is written later. A subclass publishes itself
 * and starts its thread through setInstance; shutdown interrupts that thread and clears the
 * instance.
 */
package app.core;

import app.control.Control;

public abstract class AsyncLogger extends EventDispatcher {

    /**
     * Stays null until setInstance runs, and becomes null again after shutdown.
     */
    private static AsyncLogger instance;
    /**
     * Static but rebuilt by every constructor call, so these always point at the inner sinks of
     * the most recently constructed logger.
     */
    private static com.connection.util.LogSink primarySink;
    private static com.connection.util.LogSink secondarySink;

    /**
     * Both sinks are inner-class objects bound to this instance, so the static getPrimarySink
     * reaches this logger's targets.
     */
    public AsyncLogger() {
        super(" LogThread");
        primarySink = new TwoTargetLogger();
        secondarySink = new ThreeTargetLogger();
    }

    public static AsyncLogger getInstance() {
        return instance;
    }


    public void logDebug(String msg) {
        primarySink.logDebug(msg);
    }

    /**
     * The force flag is passed unchanged as the isTrash argument of logMessage.
     */
    public void logWithFlag(String msg, boolean force) {
        primarySink.logMessage(msg, force);
    }

    public void logWarn(String msg) {
        primarySink.logWarning(msg);
    }

    /**
     * Goes through the error path with no throwable, so the written line carries the "ERR "
     * prefix.
     */
    public void logFatal(String msg) {
        primarySink.logError(msg);
    }

    public void logError(String msg, Exception e) {
        primarySink.logThrowable(msg, e);
    }

    public static com.connection.util.LogSink getPrimarySink() {
        return primarySink;
    }

    /**
     * Requires a published instance: with none set, instance is null when it is dereferenced.
     */
    public static void shutdown() {
        instance.interruptThread();
        instance = null;
    }


    /**
     * The field is assigned before the thread starts, so getInstance already returns this logger
     * once the thread runs.
     */
    protected static void setInstance(AsyncLogger logger) {
        instance = logger;
        instance.startThread();
    }

    /**
     * For example, formatLine("WARN ", "disk low", "main") gives "WARN [main]: disk low". A null
     * prefix gives "[main]: disk low".
     */
    public static String formatLine(String prefix, String msg, String threadName) {
        StringBuilder sb;
        if (prefix != null) {
            sb = new StringBuilder(prefix);
        } else {
            sb = new StringBuilder();
        }
        sb.append('[').append(threadName).append("]: ").append(msg);
        return sb.toString();
    }


    /**
     * Calls close, not flush, on each of the three targets in turn.
     */
    public void flushAll() {
        getPrimaryTarget().close();
        getSecondaryTarget().close();
        getTertiaryTarget().close();
    }

    /**
     * Joins the throwable's message, ", class: " and its class name through StringUtils.concat.
     */
    public static String describeThrowable(Throwable e) {
        return StringUtils.concat((Object) e.getMessage(), (Object) ", class: ",
                (Object) e.getClass().getName());
    }


    public abstract boolean acceptMessage(TarWriter message);

    protected abstract LogSink getPrimaryTarget();

    protected abstract LogSink getSecondaryTarget();

    protected abstract LogSink getTertiaryTarget();

    /**
     * Takes the queue lock and then the dispatcher lock, the same order used by the other two
     * methods here. runPending then writes the queued entries before the thread name goes to the
     * secondary target, not the primary one.
     */
    public void recordThreadOnPrimary() {
        String threadName = Thread.currentThread().getName();
        synchronized (getQueueLock()) {
            synchronized (getLock()) {
                runPending();
                getSecondaryTarget().logWarn(threadName);
            }
        }
    }

    /**
     * Same locking and draining as above, but the caller's thread name is written to the tertiary
     * target.
     */
    public void recordThreadOnSecondary() {
        String threadName = Thread.currentThread().getName();
        synchronized (getQueueLock()) {
            synchronized (getLock()) {
                runPending();
                getTertiaryTarget().logWarn(threadName);
            }
        }
    }

    /**
     * The queue is drained first, so entries posted before this call are written before the
     * secondary and tertiary targets are flushed.
     */
    public void resetCounters() {
        synchronized (getQueueLock()) {
            synchronized (getLock()) {
                runPending();
                getSecondaryTarget().flush();
                getTertiaryTarget().flush();
            }
        }
    }

    // captures the calling thread and time when the task is created
    private abstract static class LogTask implements Runnable {
        /**
         * Field initializers run on the thread that creates the task, which is the posting caller,
         * not the thread that later runs it.
         */
        final String threadName = Thread.currentThread().getName();
        final long timestamp = System.currentTimeMillis();
    }


    /**
     * The secondary sink: every write method posts one task that writes to all three targets.
     */
    private class ThreeTargetLogger implements com.connection.util.LogSink {

        ThreeTargetLogger() {
        }

        /**
         * The trace and debug checks read the primary target's levels. isVerbose ignores the
         * targets and follows Control.isAuthenticating.
         */
        public boolean isTrace() {
            return AsyncLogger.this.getPrimaryTarget().isInfoEnabled();
        }

        public boolean isDebug() {
            return AsyncLogger.this.getPrimaryTarget().isDebugEnabled();
        }

        public boolean isVerbose() {
            return Control.isAuthenticating();
        }

        @Override
        public void logInfo(final String s) {
            logMessage(s, false);
        }

        /**
         * Formatting happens inside run, on the thread that executes the task, using the captured
         * caller name and timestamp.
         */
        public void logMessage(final String s, final boolean isTrash) {
            AsyncLogger.this.post(new LogTask() {
                public void run() {
                    String prefixed = AsyncLogger.formatLine(null, s, this.threadName);
                    AsyncLogger.this.getPrimaryTarget().logMessage(prefixed, isTrash, this.timestamp);
                    AsyncLogger.this.getSecondaryTarget().logMessage(prefixed, isTrash, this.timestamp);
                    AsyncLogger.this.getTertiaryTarget().logMessage(prefixed, isTrash, this.timestamp);
                }
            });
        }

        @Override
        public void logDebug(final String s) {
            // Debug text is passed through raw, with no thread prefix and no timestamp.
            AsyncLogger.this.post(new LogTask() {
                public void run() {
                    AsyncLogger.this.getPrimaryTarget().logDebug(s);
                    AsyncLogger.this.getSecondaryTarget().logDebug(s);
                    AsyncLogger.this.getTertiaryTarget().logDebug(s);
                }
            });
        }

        @Override
        public void logWarning(final String s) {
            AsyncLogger.this.post(new LogTask() {
                @Override
                public void run() {
                    String prefixed = AsyncLogger.formatLine("WARN ", s, this.threadName);
                    AsyncLogger.this.getPrimaryTarget().logWarnAt(prefixed, this.timestamp);
                    AsyncLogger.this.getSecondaryTarget().logWarnAt(prefixed, this.timestamp);
                    AsyncLogger.this.getTertiaryTarget().logWarnAt(prefixed, this.timestamp);
                }
            });
        }

        @Override
        public void logError(String s) {
            logThrowable(s, null);
        }

        @Override
        public void logException(Exception e) {
            logThrowable(null, e);
        }

        @Override
        public void logThrowable(final String msg, final Throwable e) {
            AsyncLogger.this.post(new LogTask() {
                public void run() {
                    // Uses msg unless msg is null and a throwable is present, in which case
                    // e.getMessage() is used. For example, logException on an exception whose
                    // message is "reset" gives "ERR [caller]: reset". If both are null,
                    // StringBuilder appends the text "null".
                    String line = AsyncLogger.formatLine("ERR ", (e == null || msg != null) ? msg : e.getMessage(), this.threadName);
                    AsyncLogger.this.getPrimaryTarget().logError(line, e, this.timestamp);
                    AsyncLogger.this.getSecondaryTarget().logError(line, e, this.timestamp);
                    AsyncLogger.this.getTertiaryTarget().logError(line, e, this.timestamp);
                }
            });
        }

        @Override
        public String describe(Throwable e) {
            return AsyncLogger.describeThrowable(e);
        }
    }

    /**
     * The primary sink: the same behaviour as ThreeTargetLogger, but it writes only to the primary
     * and secondary targets.
     */
    private class TwoTargetLogger implements com.connection.util.LogSink {

        TwoTargetLogger() {
        }

        public boolean isTrace() {
            return AsyncLogger.this.getPrimaryTarget().isInfoEnabled();
        }

        public boolean isDebug() {
            return AsyncLogger.this.getPrimaryTarget().isDebugEnabled();
        }

        public boolean isVerbose() {
            return Control.isAuthenticating();
        }

        @Override
        public void logInfo(final String s) {
            logMessage(s, false);
        }

        public void logMessage(final String s, final boolean isTrash) {
            AsyncLogger.this.post(new LogTask() {
                @Override
                public void run() {
                    String prefixed = AsyncLogger.formatLine(null, s, this.threadName);
                    AsyncLogger.this.getPrimaryTarget().logMessage(prefixed, isTrash, this.timestamp);
                    AsyncLogger.this.getSecondaryTarget().logMessage(prefixed, isTrash, this.timestamp);
                }
            });
        }

        @Override
        public void logDebug(final String s) {
            AsyncLogger.this.post(new LogTask() {
                @Override
                public void run() {
                    AsyncLogger.this.getPrimaryTarget().logDebug(s);
                    AsyncLogger.this.getSecondaryTarget().logDebug(s);
                }
            });
        }

        @Override
        public void logWarning(final String s) {
            AsyncLogger.this.post(new LogTask() {
                @Override
                public void run() {
                    String prefixed = AsyncLogger.formatLine("WARN ", s, this.threadName);
                    AsyncLogger.this.getPrimaryTarget().logWarnAt(prefixed, this.timestamp);
                    AsyncLogger.this.getSecondaryTarget().logWarnAt(prefixed, this.timestamp);
                }
            });
        }

        @Override
        public void logError(String s) {
            logThrowable(s, null);
        }

        @Override
        public void logException(Exception e) {
            logThrowable(null, e);
        }

        @Override
        public void logThrowable(final String msg, final Throwable e) {
            AsyncLogger.this.post(new LogTask() {
                @Override
                public void run() {
                    // Same message choice as in ThreeTargetLogger: msg wins unless it is null and
                    // e is present.
                    String line = AsyncLogger.formatLine("ERR ", (e == null || msg != null) ? msg : e.getMessage(), this.threadName);
                    AsyncLogger.this.getPrimaryTarget().logError(line, e, this.timestamp);
                    AsyncLogger.this.getSecondaryTarget().logError(line, e, this.timestamp);
                }
            });
        }

        @Override
        public String describe(Throwable e) {
            return AsyncLogger.describeThrowable(e);
        }
    }
}
